/*
 * Compiles script source into a loaded class. The class-name placeholder is replaced and a leading
 * package declaration removed, then the text is written to a .java file under the home directory's
 * scripts folder. It is compiled in memory by the Eclipse compiler at Java 7 level, and the class
 * files are defined through a ByteClassLoader. A compile error becomes a ScriptException carrying
 * every error message of the failing unit. The static compile methods also create an instance of
 * the result.
 */
package com.renretec.aggregate.common.script;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.ICompilerRequestor;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;

public class ScriptCompiler {
    /**
     * Joined directly with "scripts/", so it must end with a path separator for the folder to land
     * inside it.
     */
    private final String homeDirectory;

    public static Object compile(String code, String className, String directory) throws IOException, ScriptException,
            InstantiationException, IllegalAccessException {
        return compile(code, className, directory, null);
    }

    public static Object compile(String code, String className, String directory, ClassLoader baseClassLoader)
            throws IOException, ScriptException, InstantiationException, IllegalAccessException {
        code = code.replace(SCRIPT_CLASS_NAME_PATTERN, className);
        final ScriptCompiler compiler = new ScriptCompiler(directory);
        final Class compiledImplementation = compiler.compile(className, code, baseClassLoader);
        // newInstance needs an accessible no-argument constructor on the script class.
        return compiledImplementation.newInstance();
    }



    private static final String JAVA_FILE_EXTENSION = ".java";

    /**
     * Without a multiline flag, ^ matches only at the start of the text; removing the declaration
     * puts the class in the default package, which loadClass by simple name and the first
     * compound-name part in compile depend on.
     */
    public static final String PACKAGE_PATTERN = "^\\s*package\\s+[a-zA_Z_][\\.\\w]*;";
    public static final String SCRIPT_CLASS_NAME_PATTERN = "%ScriptClassNamePattern%";

    public ScriptCompiler(String homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    public Class compile(final String scriptClassName, String text) throws java.io.IOException, ScriptException {
        return compile(scriptClassName, text, (ClassLoader) null);
    }

    public Class compile(String scriptClassName, String text, ClassLoader baseClassLoader) throws IOException, ScriptException {
        final Collection<ClassFile> compiledUnits = compileToUnits(scriptClassName, text, baseClassLoader);
        // The loader gets baseClassLoader as the caller passed it, which can be null here even
        // though compileToUnits substitutes the context loader for its own resolution.
        final ByteClassLoader byteClassLoader = new ByteClassLoader(baseClassLoader);
        try {
            for (final ClassFile classFile : compiledUnits) {
                final byte[] bytes = classFile.getBytes();
                // Every class file, including nested classes, is added under its first
                // compound-name part, which for default-package classes is the full binary name
                // such as Script$1.
                byteClassLoader.addClass(new String(classFile.getCompoundName()[0]), bytes);
            }
            return byteClassLoader.loadClass(scriptClassName);
        } catch (final ClassNotFoundException e) {
            throw new ScriptException(Cres.get().getString("scrScriptCompilationFailed") + ": " + e.getMessage(), e);
        }
    }

    public Collection<ClassFile> compileToUnits(String scriptClassName, String text, ClassLoader baseClassLoader)
            throws IOException, ScriptException {
        text = text.replace(SCRIPT_CLASS_NAME_PATTERN, scriptClassName);
        text = text.replaceAll(PACKAGE_PATTERN, "");

        String scriptsDirectory = homeDirectory + "scripts/";
        File scriptsDir = new File(scriptsDirectory);
        scriptsDir.mkdirs();

        File javaFile = new File(scriptsDirectory + scriptClassName + JAVA_FILE_EXTENSION);
        String scriptsPath = scriptsDir.getCanonicalPath() + File.separator;
        // Rejects names that resolve outside the scripts folder; for example "../Other" throws
        // before anything is written.
        if (!javaFile.getCanonicalPath().startsWith(scriptsPath)) {
            throw new IOException("Invalid script class name: " + scriptClassName);
        }
        // Any earlier file of the same name is overwritten.
        FileWriter writer = new FileWriter(javaFile, false);
        writer.append(text);
        writer.close();

        // A null loader falls back to the current thread's context loader for resolving referenced
        // types.
        baseClassLoader = baseClassLoader == null ? Thread.currentThread().getContextClassLoader() : baseClassLoader;
        ClasspathNameEnv env = new ClasspathNameEnv(baseClassLoader);
        
        CompilationUnit compilationUnit = new CompilationUnit(text.toCharArray(), javaFile.getAbsolutePath(), "UTF-8");
        Collection<CompilationUnit> units = Arrays.asList(compilationUnit);
        
        return getCompiledUnits(units, env);
    }

    public static Collection<ClassFile> getCompiledUnits(final Collection<CompilationUnit> units, INameEnvironment enviroment) throws ScriptException {        
        final CompilationResult[] compilationResultFinal = new CompilationResult[units.size()];

        ICompilerRequestor requestor = new ICompilerRequestor() {
            int index = 0;

            public void acceptResult(final CompilationResult result) {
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
                enviroment, DefaultErrorHandlingPolicies.exitAfterAllProblems(), compilerOptions, requestor,
                new DefaultProblemFactory());
        compiler.compile(units.toArray(new CompilationUnit[units.size()]));
        final Collection<ClassFile> classes = new ArrayList();
        for (CompilationResult compilationResult : compilationResultFinal) {
            // With exitAfterAllProblems every problem is collected first; the first result with
            // errors aborts the whole call, so no class files are returned for any unit.
            if (compilationResult.getErrors() != null && compilationResult.getErrors().length != 0) {
                throw new ScriptException(Cres.get().getString("scrScriptCompilationFailed") + "\n"
                                + StringUtils.print(compilationResult.getErrors(), "\n"));
            }
            classes.addAll(Arrays.asList(compilationResult.getClassFiles()));
        }
        return classes;
    }

}
