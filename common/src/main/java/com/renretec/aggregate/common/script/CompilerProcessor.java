/*
 * Produces editor support data for script sources by compiling a script with the Eclipse compiler
 * at Java 7 level and reading its syntax tree. The data covers reported problems, candidate
 * imports for unresolved types, and the script's methods and variables as hints. compile passes
 * the text through getCompilationResult, whose overridden process leaves the last top-level type
 * in the problem reporter, and createResultsDataTable reads that type's methods and fields by
 * reflection. getHintList either builds a catalogue of known class names from rt.jar and the class
 * loaders' loaded classes, cached in a static field shared by all instances, or lists one class's
 * public members. addImport looks unresolved names up in that catalogue, so the first import
 * lookup can trigger the full catalogue scan.
 */
package com.renretec.aggregate.common.script;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.ICompilerRequestor;
import org.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Argument;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.eclipse.jdt.internal.compiler.ast.LocalDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Statement;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;
import org.eclipse.jdt.internal.compiler.problem.ProblemReporter;

public class CompilerProcessor {

    public static final TableFormat FIFT_COMPILE = new TableFormat(1, 1);
    /**
     * Input of getHintList: an optional record naming the class whose public members are wanted;
     * type arguments in the name are tolerated.
     */
    public static final TableFormat FIFT_GET_HINT;
    public static final TableFormat V_IMPORTS;
    /**
     * Row shape shared by every hint; the second column holds a qualified class name, a type name
     * or a file name depending on which method fills it.
     */
    public static final TableFormat FOFT_GET_HINT;
    /**
     * One row per compiler error, with its message and start and end offsets into the compiled
     * text.
     */
    public static final TableFormat V_PROBLEMS;
    /**
     * Output of compile: a single record holding four nested tables, each defaulting to an empty
     * table of its row format.
     */
    public static final TableFormat FOFT_COMPILE;
    /**
     * Class-name catalogue built by getHintList with no parameters; being static, it is shared by
     * every instance and kept until setHintsList replaces it.
     */
    private static DataTable hintsList;

    /**
     * Written after each candidate qualified name in an import row, so a row also ends with it.
     */
    public static final String IMPORT_DEFAULT_SEP = ";";

    static {

        FIFT_COMPILE.addField(FieldFormat.create("sourceText", 'S'));

        FIFT_GET_HINT = new TableFormat();
        FIFT_GET_HINT.addField(FieldFormat.create("class", 'S'));

        V_IMPORTS = new TableFormat();
        V_IMPORTS.addField(FieldFormat.create("importName", 'S'));

        FOFT_GET_HINT = new TableFormat();
        FOFT_GET_HINT.addField(FieldFormat.create("hintName", 'S'));
        FOFT_GET_HINT.addField(FieldFormat.create("hintPass", 'S'));
        FOFT_GET_HINT.addField(FieldFormat.create("hintExpression", 'S'));

        V_PROBLEMS = new TableFormat();
        V_PROBLEMS.addField(FieldFormat.create("problemText", 'S'));
        V_PROBLEMS.addField(FieldFormat.create("problemStartPosition", 'I'));
        V_PROBLEMS.addField(FieldFormat.create("problemEndPosition", 'I'));

        FOFT_COMPILE = new TableFormat();
        FOFT_COMPILE.addField(FieldFormat.create("problems", 'T').setDefault(new SimpleDataTable(V_PROBLEMS)));
        FOFT_COMPILE.addField(FieldFormat.create("imports", 'T').setDefault(new SimpleDataTable(V_IMPORTS)));
        FOFT_COMPILE.addField(FieldFormat.create("localMethods", 'T').setDefault(new SimpleDataTable(FOFT_GET_HINT)));
        FOFT_COMPILE.addField(FieldFormat.create("var", 'T').setDefault(new SimpleDataTable(FOFT_GET_HINT)));
    }

    public DataTable compile(DataTable parameters) {
        String sourseText = parameters.rec().getString("sourceText");
        // The placeholder becomes currentClass so the public class matches the unit name
        // currentClass.java. The appended "err" is a stray token after the last type, so the
        // compile reports an error at the end of the text; this keeps the error branch in
        // createResultsDataTable running, and addErrorsAndImports drops the last problem row to
        // match.
        sourseText = sourseText.replace("%ScriptClassNamePattern%", "currentClass").concat("err");
        ClassLoader baseClassLoader = ClassLoader.getSystemClassLoader();
        // Names in the script resolve against the system class loader, not a caller-supplied one.
        ClasspathNameEnv env = new ClasspathNameEnv(baseClassLoader);

        Collection<CompilationUnit> compilationUnits = new ArrayList<>();
        compilationUnits.add(new CompilationUnit(sourseText.toCharArray(), "currentClass.java", "UTF-8"));

        return createResultsDataTable(getCompilationResult(compilationUnits, env));
    }

    private DataTable createResultsDataTable(ProblemReporter reporter) {
        DataTable dataTableResults = new SimpleDataTable(FOFT_COMPILE);
        DataTable dataTableFields = new SimpleDataTable(FOFT_GET_HINT);
        DataTable dataTableMethods = new SimpleDataTable(FOFT_GET_HINT);
        DataTable dataTableProblems = new SimpleDataTable(V_PROBLEMS);
        DataTable dataTableImports = new SimpleDataTable(V_IMPORTS);
        // With no reference context, for example source without a type declaration, all four
        // tables stay empty but one result record is still added.
        if (reporter.referenceContext != null) {
            addMethodsAndFieldsToHint(reporter, dataTableMethods, dataTableFields);
            // Global fields are appended after the method locals in the same var table, so both
            // kinds of variable appear in one list.
            addGlobalFields(reporter, dataTableFields);
            // Problems and imports are read only when errors exist, which the appended token makes
            // the usual case.
            if (reporter.referenceContext.compilationResult().hasErrors()) {
                addErrorsAndImports(reporter, dataTableImports, dataTableProblems);
            }
        }

        DataRecord newDataRecord = dataTableResults.addRecord();
        newDataRecord.setValue("imports", dataTableImports);
        newDataRecord.setValue("localMethods", dataTableMethods);
        newDataRecord.setValue("problems", dataTableProblems);
        newDataRecord.setValue("var", dataTableFields);
        return dataTableResults;
    }

    private void addErrorsAndImports(ProblemReporter reporter, DataTable dataTableImports, DataTable dataTableProblems) {
        List<String> imports = new ArrayList<>();
        String className = "";
        for (CategorizedProblem currentProblem : reporter.referenceContext.compilationResult().getErrors()) {
            DataRecord newDataRecord = dataTableProblems.addRecord();
            newDataRecord.setValue("problemText", currentProblem.getMessage());
            newDataRecord.setValue("problemStartPosition", currentProblem.getSourceStart());
            newDataRecord.setValue("problemEndPosition", currentProblem.getSourceEnd());
            // Example: the message "ArrayList cannot be resolved to a type" gives className
            // "ArrayList"; the imports list stops a type that is unresolved at several places from
            // being looked up twice.
            if (currentProblem.getMessage().contains("cannot be resolved to a type")) {
                className = currentProblem.getMessage().split(" ")[0];
                if (!imports.contains(className)) {
                    addImport(dataTableImports, className);
                    imports.add(className);
                }
            }
        }
        // The caller runs this only when errors exist, so at least one row is present and the
        // index is never -1.
        dataTableProblems.removeRecord(dataTableProblems.getRecordCount() - 1);
    }

    private void addGlobalFields(ProblemReporter reporter, DataTable dataTableFields) {
        try {
            // getDeclaredField looks only at the context's own runtime class; if it declares no
            // fields member, the exception is logged and no global field hints are added.
            Field fieldsField = reporter.referenceContext.getClass().getDeclaredField("fields");
            if (fieldsField.get(reporter.referenceContext) != null) {
                for (FieldDeclaration fieldDeclaration : (FieldDeclaration[]) fieldsField.get(reporter.referenceContext)) {
                    // The exact-class test skips FieldDeclaration subclasses such as initializer
                    // blocks.
                    if (fieldDeclaration.getClass().equals(FieldDeclaration.class)) {
                        DataRecord dataRecord = dataTableFields.addRecord();
                        dataRecord.setValue("hintName", String.valueOf(fieldDeclaration.name));
                        // hintPass gets the resolved type's debug name, or the unresolved type
                        // reference object itself.
                        dataRecord.setValue("hintPass", (fieldDeclaration.type.resolvedType != null ? fieldDeclaration.type.resolvedType.debugName() : fieldDeclaration.type));
                        dataRecord.setValue("hintExpression", String.valueOf(fieldDeclaration.name));
                    }
                }
            }
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            Log.SCRIPTS.error(ex.getMessage(), ex);
        }
    }

    private void addMethodsAndFieldsToHint(ProblemReporter reporter, DataTable dataTableMethods, DataTable dataTableFields) {
        try {
            // Reads the context's methods array by reflection, making one method hint per
            // declaration plus variable hints for its top-level locals.
            Field methodsField = reporter.referenceContext.getClass().getDeclaredField("methods");
            if (methodsField.get(reporter.referenceContext) != null) {
                for (AbstractMethodDeclaration current : (AbstractMethodDeclaration[]) methodsField.get(reporter.referenceContext)) {
                    DataRecord dataRecord = dataTableMethods.addRecord();
                    // Example: selector sum with arguments a and b gives "sum (a  b  )", with two
                    // spaces after each argument; without arguments it gives "sum ()".
                    String name = String.valueOf(current.selector).concat(" (");
                    if (current.arguments != null && current.arguments.length != 0) {
                        for (Argument curArg : current.arguments) {
                            name = name.concat(String.valueOf(curArg.name).concat("  "));
                        }
                    }
                    name = name.concat(")");
                    dataRecord.setValue("hintName", name);
                    // For units built by compile this is currentClass.java.
                    dataRecord.setValue("hintPass", String.valueOf(current.compilationResult.fileName));
                    dataRecord.setValue("hintExpression", name);
                    if (current.statements != null) {
                        for (Statement statement : current.statements) {
                            try {
                                // The failed cast is the filter. Only local variable declarations
                                // at the top level of the method body become hints, with the
                                // resolved type's name, or the type as written when it is unresolved.
                                LocalDeclaration declaration = (LocalDeclaration) statement;
                                DataRecord dataFieldRecord = dataTableFields.addRecord();
                                dataFieldRecord.setValue("hintName", String.valueOf(declaration.name));
                                dataFieldRecord.setValue("hintPass", declaration.type.resolvedType != null ? String.valueOf(declaration.type.resolvedType.readableName()) : declaration.type.toString());
                                dataFieldRecord.setValue("hintExpression", String.valueOf(declaration.name));
                            } catch (ClassCastException ex) {
                                //not a local declaration, skipped
                            }
                        }
                    }
                }
            }
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            Log.SCRIPTS.error(ex.getMessage(), ex);
        }
    }

    private void addImport(DataTable dataTableImports, String className) {
        String imports = "";
        // Scans the whole catalogue for rows whose simple name equals className and joins their
        // qualified names. Example: "List" matching java.util.List and java.awt.List gives
        // "java.util.List;java.awt.List;". A name with no match adds no row.
        for (DataRecord currentHint : getHintsList()) {
            if (currentHint.getValueAsString("hintName").equals(className)) {
                imports = imports.concat(currentHint.getValueAsString("hintPass")).concat(IMPORT_DEFAULT_SEP);
            }
        }
        if (!imports.equals("")) {
            DataRecord newDataRecord = dataTableImports.addRecord();
            newDataRecord.setValue("importName", imports);
        }
    }

    public DataTable getHintList(DataTable parameters) {
        DataTable newHintsList = new SimpleDataTable(FOFT_GET_HINT);
        try {
            // No parameters or no records builds the full catalogue and caches it; otherwise the
            // named class's members are returned without caching.
            if (parameters == null || parameters.getRecordCount() == 0) {
                addStandardJavaClasses(newHintsList);
                ClassLoader baseClassLoader = ClassLoader.getSystemClassLoader();
                while (baseClassLoader != null) {
                    // Reads the loader's private list of classes it has already loaded, walking up
                    // the parent chain. Only classes loaded so far appear.
                    // getDeclaredField does not see ClassLoader's fields; the raw list from getDeclaredFields0 has them.
                    Method fields0 = Class.class.getDeclaredMethod("getDeclaredFields0", boolean.class);
                    fields0.setAccessible(true);
                    // If no field named classes is found, get() throws and the catch below returns
                    // what was gathered so far.
                    Field classesField = java.util.Arrays.stream((Field[]) fields0.invoke(ClassLoader.class, false)).filter(f -> f.getName().equals("classes")).findFirst().get();
                    classesField.setAccessible(true);
                    // The loader's list is copied before iteration, so classes loaded meanwhile by
                    // other threads do not disturb the loop.
                    Collection<Class> classes = new ArrayList<>((Collection) classesField.get(baseClassLoader));
                    for (Class currentClass : classes) {
                        // Nested and anonymous classes are skipped by the $ test;
                        // java.util.HashMap gives hintName HashMap and hintPass java.util.HashMap.
                        // A class found both here and in rt.jar appears twice in the catalogue.
                        if (!currentClass.getName().contains("$")) {
                            String[] parts = currentClass.getName().split("\\.");
                            DataRecord newDataRecord = newHintsList.addRecord();
                            newDataRecord.setValue("hintName", parts[parts.length - 1]);
                            newDataRecord.setValue("hintExpression", newDataRecord.getValue("hintName"));
                            newDataRecord.setValue("hintPass", currentClass.getName());
                        }
                    }
                    baseClassLoader = baseClassLoader.getParent();
                }
            } else {
                Class currentClass = null;
                try {
                    // Type arguments are cut off, so "java.util.Map<String, Integer>" becomes
                    // "java.util.Map"; a class that cannot be found falls back to Object's
                    // members.
                    currentClass = Class.forName(parameters.rec().getValueAsString("class").split("<")[0]);

                } catch (ClassNotFoundException e) {
                    currentClass = Object.class;
                }
                // Only members declared by the class itself are listed, not inherited ones.
                // Example: HashMap.put gives "put( java.lang.Object java.lang.Object)" with
                // hintPass java.util.HashMap.
                for (Method curMetod : currentClass.getDeclaredMethods()) {
                    if (Modifier.isPublic(curMetod.getModifiers())) {
                        String method = curMetod.getName().concat("(");
                        for (Class curParam : curMetod.getParameterTypes()) {
                            method = method.concat(" ").concat(curParam.getName());
                        }
                        method = method.concat(")");
                        DataRecord newDataRecord = newHintsList.addRecord();
                        newDataRecord.setValue("hintName", method);
                        newDataRecord.setValue("hintExpression", method);
                        newDataRecord.setValue("hintPass", curMetod.getDeclaringClass().getName());
                    }
                }
                for (Field currentField : currentClass.getDeclaredFields()) {
                    if (Modifier.isPublic(currentField.getModifiers())) {
                        DataRecord newDataRecord = newHintsList.addRecord();
                        newDataRecord.setValue("hintName", currentField.getName());
                        newDataRecord.setValue("hintExpression", currentField.getName());
                        // For fields, hintPass is the field's type name rather than its declaring
                        // class.
                        newDataRecord.setValue("hintPass", currentField.getType().getName());
                    }
                }
                return newHintsList;
            }

        } catch (Exception e) {
            Log.SCRIPTS.error(e.getMessage(), e);
            // A partial list is returned but not cached.
            return newHintsList;
        }
        setHintsList(newHintsList);
        return newHintsList;
    }

    private void addStandardJavaClasses(DataTable newHintsList) throws IOException {
        ZipInputStream zip = null;
        try {
            // Only runtimes shipping lib/rt.jar under java.home contribute here; otherwise nothing
            // is added and the loader scan alone fills the catalogue.
            File javaRtJar = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "rt.jar");
            if (javaRtJar.exists()) {
                zip = new ZipInputStream(new FileInputStream(javaRtJar));
                ZipEntry ze = zip.getNextEntry();
                while (ze != null) {
                    if (!ze.isDirectory() && ze.getName().endsWith(".class") && !ze.getName().contains("$")) {
                        String[] parts = ze.getName().split("/");
                        DataRecord newDataRecord = newHintsList.addRecord();
                        // Example: the entry java/util/List.class gives hintName List and hintPass
                        // java.util.List.
                        newDataRecord.setValue("hintName", parts[parts.length - 1].split("\\.")[0]);
                        newDataRecord.setValue("hintExpression", newDataRecord.getValue("hintName"));
                        newDataRecord.setValue("hintPass", ze.getName().replace('/', '.').replace(".class", ""));
                    }
                    ze = zip.getNextEntry();
                }
            }
        } catch (IOException ex) {
            Log.SCRIPTS.error(ex.getMessage(), ex);
        } finally {
            if (zip != null) {
                // Read errors are logged above, but an error while closing propagates to
                // getHintList, which logs it and skips caching.
                zip.close();
            }
        }
    }

    public DataTable getHintsList() {
        // Returns the static cache or builds it on first use; a build that failed was not cached,
        // so later calls try again.
        if (hintsList != null) {
            return hintsList;
        } else {
            return getHintList(null);
        }
    }

    public void setHintsList(DataTable hintsList) {
        // Writes the static field, replacing the catalogue for every instance.
        CompilerProcessor.hintsList = hintsList;
    }

    private ProblemReporter getCompilationResult(final Collection<CompilationUnit> compilationUnits, final ClasspathNameEnv env) {
        final CompilationResult[] compilationResultFinal = new CompilationResult[compilationUnits.size()];

        ICompilerRequestor requestor = new ICompilerRequestor() {
            int index = 0;

            @Override
            public void acceptResult(CompilationResult result) {
                // Each unit's result is stored in arrival order; the caller uses the returned
                // reporter, not these results.
                compilationResultFinal[index++] = result;
            }
        };

        // Java 7 level (class file version 51)
        CompilerOptions compilerOptions = new CompilerOptions();
        compilerOptions.sourceLevel = ClassFileConstants.JDK1_7;
        compilerOptions.targetJDK = ClassFileConstants.JDK1_7;
        compilerOptions.originalComplianceLevel = ClassFileConstants.JDK1_7;
        compilerOptions.originalSourceLevel = ClassFileConstants.JDK1_7;

        final org.eclipse.jdt.internal.compiler.Compiler compiler = new org.eclipse.jdt.internal.compiler.Compiler(
            env, DefaultErrorHandlingPolicies.exitAfterAllProblems(), compilerOptions, requestor,
            new DefaultProblemFactory()) {
            // ECJ 3.36 clears the reporter's context after each problem: leave the unit's last type there.
            @Override
            public void process(CompilationUnitDeclaration unit, int i) {
                super.process(unit, i);
                if (unit.types != null) {
                    // After each unit, the reporter's context becomes that unit's last top-level
                    // type; with several units the last one processed wins, and a unit without
                    // types leaves the context unchanged.
                    problemReporter.referenceContext = unit.types[unit.types.length - 1];
                }
            }
        };
        compiler.compile(compilationUnits.toArray(new CompilationUnit[compilationUnits.size()]));
        return compiler.problemReporter;
    }

}
