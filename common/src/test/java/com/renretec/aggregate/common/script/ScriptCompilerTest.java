/*
 * Compiles script sources into a temporary folder with ScriptCompiler.compile, which puts the
 * given class name in place of the %ScriptClassNamePattern% marker. The tests check three results:
 * a working instance, a ScriptException whose message lists all three errors of a faulty source,
 * and an IOException for a class name that leaves the scripts folder.
 */
package com.renretec.aggregate.common.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptCompilerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String dir() {
        // The trailing separator lets paths be built by plain concatenation, as in the file check
        // below.
        return folder.getRoot().getPath() + File.separator;
    }

    @Test
    public void compileGivesInstanceOfScript() throws Exception {
        String code = "package scripts;\nimport java.util.*;\nimport com.renretec.aggregate.common.util.Util;\n"
                + "public class %ScriptClassNamePattern% implements java.util.concurrent.Callable<Object> {\n"
                + "  public Object call() { List<String> l = new ArrayList<String>(); l.add(\"v\"); return l.get(0) + Util.parseVersion(\"1.2.3\"); }\n}";
        Callable<?> script = (Callable<?>) ScriptCompiler.compile(code, "GoodScript", dir());
        // Util.parseVersion gives 10203 for 1.2.3, which is appended to the list's single element.
        assertEquals("v10203", script.call());
        // The source is kept on disk under a folder named after its package.
        assertTrue(new File(dir() + "scripts/GoodScript.java").isFile());
    }

    @Test
    public void errorsAreListedInScriptException() throws Exception {
        try {
            ScriptCompiler.compile("public class %ScriptClassNamePattern% { void f() { Foo x = null; int y = \"s\"; Runnable r = () -> {}; } }", "BadScript", dir());
            fail();
        } catch (ScriptException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Foo cannot be resolved to a type"));
            assertTrue(ex.getMessage(), ex.getMessage().contains("cannot convert from String to int"));
            assertTrue(ex.getMessage(), ex.getMessage().contains("only at source level 1.8")); // Java 7 level
        }
    }

    @Test(expected = IOException.class)
    public void classNameOutsideScriptsFolderIsRejected() throws Exception {
        // This relative name would place the file one level above the scripts folder.
        ScriptCompiler.compile("public class %ScriptClassNamePattern% { }", "../Escaped", dir());
    }
}
