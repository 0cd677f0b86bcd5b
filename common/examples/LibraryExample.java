/*
 * Runs three independent demonstrations in main: a version lookup printed to the console, a script
 * compiled from source and run, and a module turned into a data table, encoded to a string and
 * read back.
 */
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.aggregate.common.util.AggreGateVersionChecker;

import java.util.List;

public class LibraryExample {
  public static void main(String[] args) throws Exception {
    // asks the download server that urlDownloads names: the stand-in on this machine under locale "xx"
    System.out.println("newest version: " + AggreGateVersionChecker.check("aggregate", false, null, false));

    // The cast to Runnable works only because the script source declares that interface; the
    // placeholder sits where the class name goes.
    Runnable script = (Runnable) ScriptCompiler.compile(
        "public class %ScriptClassNamePattern% implements Runnable { public void run() { System.out.println(\"hello from a script\"); } }",
        "Hello", System.getProperty("java.io.tmpdir") + "/");
    script.run();

    Module module = new Module();
    module.setId("example-module");
    DataTable table = Module.toDataTable(List.of(module));
    String encoded = table.encode();
    // Builds a new table from the encoded string and prints the first module's id, which should be
    // the one set above.
    System.out.println(encoded.length() + " characters encoded, module read back: " + Module.fromDataTable(new DataTable(encoded)).get(0).getId());
  }
}
