/*
 * Turns expression text into a tree of Node lambdas and then runs it. Each evaluate call builds a
 * new Parser whose methods follow the grammar one precedence level at a time, each calling the
 * next tighter level, and parse returns the root. Evaluating the root walks the tree with one
 * EvaluationEnvironment, reading references through the resolvers map and calls through the
 * functions map, both looked up only when a node runs. The default resolver is shared: it answers
 * schema-less references and also supplies the context lookup and caller for callFunction, so
 * settings made through getDefaultResolver affect both.
 */
package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Evaluates expressions against a context manager, a default context, a default table and a
 * caller.
 * <p>
 * Grammar (whitespace between tokens is free):
 * <pre>
 * expr       := or [ '?' expr ':' expr ]
 * or         := and { '||' and }
 * and        := equality { '&amp;&amp;' equality }
 * equality   := relational { ('==' | '!=') relational }
 * relational := additive { ('&lt;=' | '&gt;=' | '&lt;' | '&gt;') additive }
 * additive   := term { ('+' | '-') term }
 * term       := unary { ('*' | '/') unary }
 * unary      := ('!' | '-') unary | primary
 * primary    := number | string | 'true' | 'false' | 'null' | '{' reference '}'
 *             | name '(' [ expr { ',' expr } ] ')' | '(' expr ')'
 * number     := digits [ '.' digits ]          (Integer, Long if too big, Double with '.')
 * string     := '"' chars '"' | "'" chars "'"   (backslash escapes the next character)
 * </pre>
 * Values: {@code +} joins when either side is a String, else adds numbers; arithmetic on two
 * Integers gives an Integer, on Integer/Long a Long, with a Double a Double. {@code ==} and
 * {@code !=} compare numbers by value and other values with equals; {@code < <= > >=} compare
 * numbers, or two values of one Comparable class. {@code && || ! ?:} take Booleans (null counts as
 * false) and short-circuit.
 * <p>
 * A reference {@code {[schema/]text}} goes to the resolver registered for its schema: none means
 * the default resolver (DefaultReferenceResolver), "env" reads the EvaluationEnvironment
 * ({@code {env/name}}); others are set with setResolver.
 * <p>
 * Functions: {@code callFunction(context, function, values...)} calls a context function with the
 * values as its input (see Context.callFunction) and gives its table; more are added with
 * registerCustomFunction. Syntax errors throw SyntaxErrorException before anything is evaluated;
 * failures while evaluating throw EvaluationException.
 */
public class Evaluator
{
    /**
     * Schema under which the constructor registers the resolver that reads the environment's
     * variables.
     */
    public static final String ENVIRONMENT_SCHEMA = "env";

    /**
     * One parsed subexpression; nothing is evaluated until eval is called, which happens only
     * after the whole text has parsed.
     */
    private interface Node
    {
        Object eval(EvaluationEnvironment env) throws EvaluationException;
    }

    /**
     * A binary operation on two operands that are already evaluated; binary() always evaluates
     * both sides, so the short-circuit operators are built without it.
     */
    private interface Operator
    {
        Object apply(Object a, Object b) throws EvaluationException;
    }

    private final DefaultReferenceResolver defaultResolver = new DefaultReferenceResolver();
    /**
     * Keyed by schema; the null key holds the default resolver, which HashMap permits, and a
     * Reference without '/' has a null schema.
     */
    private final Map<String, ReferenceResolver> resolvers = new HashMap<String, ReferenceResolver>();
    /**
     * Keyed by name; registering an existing name, callFunction included, replaces the earlier
     * function.
     */
    private final Map<String, Function> functions = new HashMap<String, Function>();

    public Evaluator(ContextManager contextManager, Context defaultContext, DataTable defaultTable, CallerController caller)
    {
        defaultResolver.setContextManager(contextManager);
        defaultResolver.setDefaultContext(defaultContext);
        defaultResolver.setDefaultTable(defaultTable);
        defaultResolver.setCallerController(caller);
        resolvers.put(null, defaultResolver);
        // Reads the reference's field part: for {env/level}, Reference finds no ':' and sets field
        // to "level".
        resolvers.put(ENVIRONMENT_SCHEMA, (ref, env) -> env.getVariable(ref.getField()));
        functions.put("callFunction", (evaluator, env, params) -> {
            // For example, callFunction(".", "f", 1, "x") calls f on the default context with
            // input [1, "x"]; a call with fewer than two arguments fails here.
            if (params.length < 2)
            {
                throw new EvaluationException("callFunction needs a context and a function");
            }
            // String.valueOf turns a null first argument into the path "null"; getContext throws
            // EvaluationException when no context is found.
            Context con = defaultResolver.getContext(String.valueOf(params[0]));
            try
            {
                // With exactly two arguments, copyOfRange(params, 2, 2) passes an empty input
                // array.
                return con.callFunction(String.valueOf(params[1]), defaultResolver.getCallerController(), Arrays.copyOfRange(params, 2, params.length));
            }
            catch (ContextException ex)
            {
                throw new EvaluationException(ex.getMessage(), ex);
            }
        });
    }

    public DefaultReferenceResolver getDefaultResolver()
    {
        return defaultResolver;
    }

    /** The resolver of the schema (null: the default one), or null if none. */
    public ReferenceResolver getResolver(String schema)
    {
        return resolvers.get(schema);
    }

    public void setResolver(String schema, ReferenceResolver resolver)
    {
        // Replacing the null or "env" schema changes how those references resolve, but
        // callFunction keeps using the defaultResolver field.
        resolvers.put(schema, resolver);
    }

    public void registerCustomFunction(String name, Function function)
    {
        functions.put(name, function);
    }

    public Object evaluate(Expression expression) throws SyntaxErrorException, EvaluationException
    {
        // Uses a fresh, empty environment, so every {env/name} reference gives null.
        return evaluate(expression, new EvaluationEnvironment());
    }

    public Object evaluate(Expression expression, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
    {
        // Parsing finishes before eval starts, so a syntax error anywhere in the text throws
        // before any reference or function runs; a null environment becomes an empty one.
        return new Parser(expression.getText()).parse().eval(environment != null ? environment : new EvaluationEnvironment());
    }

    /** The result's text, or null for null. */
    public String evaluateToString(Expression expression) throws SyntaxErrorException, EvaluationException
    {
        Object result = evaluate(expression);
        return result != null ? result.toString() : null;
    }

    public boolean evaluateToBoolean(Expression expression, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
    {
        // A null result counts as false; any other non-Boolean result throws EvaluationException.
        return toBoolean(evaluate(expression, environment));
    }

    /** The result, which must be a DataTable or null. */
    public DataTable evaluateToDataTable(Expression expression) throws SyntaxErrorException, EvaluationException
    {
        Object result = evaluate(expression);
        if (result != null && !(result instanceof DataTable))
        {
            throw new EvaluationException("Not a data table: " + result);
        }
        return (DataTable) result;
    }

    private static boolean toBoolean(Object value) throws EvaluationException
    {
        // Null is false here, which is how &&, ||, ! and ?: treat missing values.
        if (value == null)
        {
            return false;
        }
        if (!(value instanceof Boolean))
        {
            throw new EvaluationException("Not a boolean: " + value);
        }
        return (Boolean) value;
    }

    private static boolean isIntegral(Object value)
    {
        return value instanceof Integer || value instanceof Long;
    }

    /**
     * Traced examples: "a" + 1 gives "a1"; 7 / 2 gives Integer 3 by long division; 7 / 2.0 gives
     * 3.5; 5 - 1L gives Long 4.
     */
    private static Object arithmetic(char op, Object a, Object b) throws EvaluationException
    {
        if (op == '+' && (a instanceof String || b instanceof String))
        {
            // String.valueOf makes a null left side "null", so null + "x" gives "nullx"; the right
            // side joins the same way.
            return String.valueOf(a) + b;
        }
        if (!(a instanceof Number) || !(b instanceof Number))
        {
            throw new EvaluationException("Operator " + op + " needs numbers: " + a + ", " + b);
        }
        // If either operand is not an Integer or Long, for example a Double, both go through
        // double arithmetic, where dividing by zero gives Infinity or NaN rather than an
        // exception.
        if (!isIntegral(a) || !isIntegral(b))
        {
            double x = ((Number) a).doubleValue();
            double y = ((Number) b).doubleValue();
            return op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y;
        }
        long x = ((Number) a).longValue();
        long y = ((Number) b).longValue();
        if (op == '/' && y == 0)
        {
            throw new EvaluationException("Division by zero");
        }
        // Integral operations run in long, so the sum of two Integers cannot overflow at this
        // step.
        long r = op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y;
        // The result is narrowed back to int unless an operand was a Long; 2147483647 + 1 computes
        // 2147483648 in long and the cast turns it into -2147483648.
        return a instanceof Long || b instanceof Long ? (Object) r : (Object) (int) r;
    }

    private static boolean equal(Object a, Object b)
    {
        if (a instanceof Number && b instanceof Number)
        {
            // Integral pairs compare as long and other number pairs as double, so 1 == 1L and 1 ==
            // 1.0 are both true; "1" == 1 falls through to equals and is false, and null == null
            // is true.
            return isIntegral(a) && isIntegral(b) ? ((Number) a).longValue() == ((Number) b).longValue() : ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) throws EvaluationException
    {
        if (a instanceof Number && b instanceof Number)
        {
            return isIntegral(a) && isIntegral(b) ? Long.compare(((Number) a).longValue(), ((Number) b).longValue()) : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Same-class Comparables, such as two Strings, compare by compareTo; mixed classes or a
        // null operand throw, so null < 1 fails.
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass())
        {
            return ((Comparable) a).compareTo(b);
        }
        throw new EvaluationException("Cannot compare " + a + " and " + b);
    }

    /** Recursive-descent parser that turns the text into a tree of nodes. */
    private class Parser
    {
        private final String text;
        /**
         * Index of the next unread character; every parse method advances it past what it
         * consumed.
         */
        private int pos;

        Parser(String text)
        {
            this.text = text;
        }

        Node parse() throws SyntaxErrorException
        {
            // Trailing text is rejected: for "1 2", expr stops after 1 and the check throws at
            // position 2.
            Node node = expr();
            skipSpaces();
            if (pos < text.length())
            {
                throw error("Unexpected '" + text.charAt(pos) + "'");
            }
            return node;
        }

        private SyntaxErrorException error(String message)
        {
            return new SyntaxErrorException(message + " at " + pos + " in: " + text);
        }

        private void skipSpaces()
        {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            {
                pos++;
            }
        }

        private boolean eat(String token)
        {
            // Whitespace before each token is skipped, and matching is literal with no word
            // boundary, so callers must try longer tokens first.
            skipSpaces();
            if (text.startsWith(token, pos))
            {
                pos += token.length();
                return true;
            }
            return false;
        }

        private void expect(String token) throws SyntaxErrorException
        {
            if (!eat(token))
            {
                throw error("Expected '" + token + "'");
            }
        }

        private Node expr() throws SyntaxErrorException
        {
            Node cond = or();
            if (!eat("?"))
            {
                return cond;
            }
            // The else branch calls expr again, so a ? b : c ? d : e groups as a ? b : (c ? d :
            // e); only the chosen branch is evaluated.
            Node yes = expr();
            expect(":");
            Node no = expr();
            return env -> toBoolean(cond.eval(env)) ? yes.eval(env) : no.eval(env);
        }

        private Node or() throws SyntaxErrorException
        {
            Node node = and();
            // This loop groups from the left; || evaluates its right side only when the left is
            // false and always yields a Boolean.
            while (eat("||"))
            {
                Node left = node;
                Node right = and();
                node = env -> toBoolean(left.eval(env)) || toBoolean(right.eval(env));
            }
            return node;
        }

        private Node and() throws SyntaxErrorException
        {
            Node node = equality();
            // Same shape as or(), except that the right side runs only when the left is true.
            while (eat("&&"))
            {
                Node left = node;
                Node right = equality();
                node = env -> toBoolean(left.eval(env)) && toBoolean(right.eval(env));
            }
            return node;
        }

        private Node binary(Node left, Node right, Operator op)
        {
            // The left side is evaluated before the right, and both always run.
            return env -> op.apply(left.eval(env), right.eval(env));
        }

        private Node equality() throws SyntaxErrorException
        {
            Node node = relational();
            while (true)
            {
                if (eat("=="))
                {
                    // A lone '=' matches neither token, so parse() later rejects it as unexpected.
                    node = binary(node, relational(), (a, b) -> equal(a, b));
                }
                else if (eat("!="))
                {
                    node = binary(node, relational(), (a, b) -> !equal(a, b));
                }
                else
                {
                    return node;
                }
            }
        }

        private Node relational() throws SyntaxErrorException
        {
            Node node = additive();
            while (true)
            {
                // "<=" and ">=" are tried before "<" and ">"; in the other order, a<=b would be
                // read as a < followed by =b.
                if (eat("<="))
                {
                    node = binary(node, additive(), (a, b) -> compare(a, b) <= 0);
                }
                else if (eat(">="))
                {
                    node = binary(node, additive(), (a, b) -> compare(a, b) >= 0);
                }
                else if (eat("<"))
                {
                    node = binary(node, additive(), (a, b) -> compare(a, b) < 0);
                }
                else if (eat(">"))
                {
                    node = binary(node, additive(), (a, b) -> compare(a, b) > 0);
                }
                else
                {
                    return node;
                }
            }
        }

        private Node additive() throws SyntaxErrorException
        {
            Node node = term();
            while (true)
            {
                // Each iteration captures its own op; 1 - 2 - 3 builds (1 - 2) - 3 and gives -4.
                char op = eat("+") ? '+' : eat("-") ? '-' : 0;
                if (op == 0)
                {
                    return node;
                }
                node = binary(node, term(), (a, b) -> arithmetic(op, a, b));
            }
        }

        private Node term() throws SyntaxErrorException
        {
            Node node = unary();
            while (true)
            {
                // Same left-to-right grouping as additive but one level tighter, so 2 + 3 * 4
                // gives 14.
                char op = eat("*") ? '*' : eat("/") ? '/' : 0;
                if (op == 0)
                {
                    return node;
                }
                node = binary(node, unary(), (a, b) -> arithmetic(op, a, b));
            }
        }

        private Node unary() throws SyntaxErrorException
        {
            if (eat("!"))
            {
                Node operand = unary();
                return env -> !toBoolean(operand.eval(env));
            }
            if (eat("-"))
            {
                Node operand = unary();
                // Negation is computed as 0 - x, so it keeps arithmetic's typing: -2.5 is a Double
                // and -"a" throws. Numbers are read unsigned, so -2147483648 parses 2147483648 as
                // a Long and yields Long -2147483648.
                return env -> arithmetic('-', 0, operand.eval(env));
            }
            return primary();
        }

        private Node primary() throws SyntaxErrorException
        {
            skipSpaces();
            if (pos >= text.length())
            {
                throw error("Unexpected end");
            }
            char c = text.charAt(pos);
            if (eat("("))
            {
                Node node = expr();
                expect(")");
                return node;
            }
            if (c == '"' || c == '\'')
            {
                String value = string(c);
                return env -> value;
            }
            if (Character.isDigit(c))
            {
                Object value = number();
                return env -> value;
            }
            if (c == '{')
            {
                // The reference ends at the first '}', so reference text cannot contain '}' and
                // braces do not nest; the Reference is built once here and resolved on each eval.
                int end = text.indexOf('}', pos);
                if (end < 0)
                {
                    throw error("Unclosed reference");
                }
                Reference ref = new Reference(text.substring(pos + 1, end));
                pos = end + 1;
                return env -> resolve(ref, env);
            }
            if (Character.isJavaIdentifierStart(c))
            {
                int start = pos;
                while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos)))
                {
                    pos++;
                }
                String name = text.substring(start, pos);
                // true, false and null are keywords; any other name must be a call, so a bare name
                // such as abc fails with Expected '('.
                switch (name)
                {
                    case "true":
                        return env -> Boolean.TRUE;
                    case "false":
                        return env -> Boolean.FALSE;
                    case "null":
                        return env -> null;
                    default:
                        return call(name);
                }
            }
            throw error("Unexpected '" + c + "'");
        }

        private String string(char quote) throws SyntaxErrorException
        {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < text.length() && text.charAt(pos) != quote)
            {
                // A backslash takes the next character as it is, so \" gives a quote and \n gives
                // n; a backslash as the last character is kept, and the string then counts as
                // unclosed.
                if (text.charAt(pos) == '\\' && pos + 1 < text.length())
                {
                    pos++;
                }
                sb.append(text.charAt(pos++));
            }
            if (pos >= text.length())
            {
                throw error("Unclosed string");
            }
            pos++;
            return sb.toString();
        }

        private Object number()
        {
            int start = pos;
            while (pos < text.length() && Character.isDigit(text.charAt(pos)))
            {
                pos++;
            }
            // A '.' counts only when a digit follows it, so "1." leaves the '.' unread and parse()
            // then rejects it, while "3.25" gives a Double.
            if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1)))
            {
                pos++;
                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                {
                    pos++;
                }
                return Double.valueOf(text.substring(start, pos));
            }
            // More digits than a long can hold make Long.parseLong throw NumberFormatException.
            long value = Long.parseLong(text.substring(start, pos));
            // Values that survive the int round trip become Integer: 123 is an Integer, while
            // 3000000000 stays a Long.
            return value == (int) value ? (Object) (int) value : (Object) value;
        }

        private Node call(String name) throws SyntaxErrorException
        {
            expect("(");
            List<Node> args = new ArrayList<Node>();
            // A call such as f() yields an empty argument array.
            if (!eat(")"))
            {
                do
                {
                    args.add(expr());
                }
                while (eat(","));
                expect(")");
            }
            return env -> {
                // The function is looked up when the node runs, so an unknown name is an
                // EvaluationException rather than a syntax error.
                Function function = functions.get(name);
                if (function == null)
                {
                    throw new EvaluationException("Unknown function: " + name);
                }
                Object[] values = new Object[args.size()];
                // All arguments are evaluated left to right before the function is called; none
                // are passed lazily.
                for (int i = 0; i < values.length; i++)
                {
                    values[i] = args.get(i).eval(env);
                }
                return function.execute(Evaluator.this, env, values);
            };
        }
    }

    private Object resolve(Reference ref, EvaluationEnvironment env) throws EvaluationException
    {
        // A reference without a schema looks up the null key, which the constructor fills with the
        // default resolver; an unregistered schema throws.
        ReferenceResolver resolver = resolvers.get(ref.getSchema());
        if (resolver == null)
        {
            throw new EvaluationException("No resolver for " + ref);
        }
        return resolver.resolveReference(ref, env);
    }
}
