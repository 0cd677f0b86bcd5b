/*
 * Describes one module version as a bean: its version string, description, content and dependency
 * lists, four install and uninstall script sources, and a remote flag. A static TableFormat lays
 * out the matching fields. Content and dependencies are nested tables in the Content and
 * Dependency formats. Each script field starts from a generated Java class template. Bindings
 * disable both nested tables while remote is true, and the format asks for at least one record.
 * Equality, hashing and toString cover all nine bean fields.
 */
package com.renretec.aggregate.common.store.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.StringUtils;

import java.util.List;
import java.util.Objects;

/**
 * Describes a module version
 */
public class Version extends AggreGateBean {

    public static final String VF_VERSIONS = "versions";

    public static final String VF_VERSION = "version";

    private static final String VF_PRE_INSTALL_SCRIPT = "preInstallScript";

    private static final String VF_POST_INSTALL_SCRIPT = "postInstallScript";

    private static final String VF_PRE_UNINSTALL_SCRIPT = "preUninstallScript";

    private static final String VF_POST_UNINSTALL_SCRIPT = "postUninstallScript";

    public static final String VF_PRE_INSTALL_SCRIPT_ID = "pre-install-script";

    public static final String VF_POST_INSTALL_SCRIPT_ID = "post-install-script";

    public static final String VF_PRE_UNINSTALL_SCRIPT_ID = "pre-uninstall-script";

    public static final String VF_POST_UNINSTALL_SCRIPT_ID = "post-uninstall-script";

    private static final String VF_REMOTE = "remote";

    /**
     * Filled by the static block below, which runs after this initializer because it comes later
     * in the class.
     */
    public static final TableFormat FORMAT = new TableFormat();

    private String version;
    private String description;
    private List<Content> content;
    private List<Dependency> dependencies;
    private String preInstallScript;
    private String postInstallScript;
    private String preUninstallScript;
    private String postUninstallScript;
    private boolean remote; // when set, content and dependencies are not editable

    static {
        // "5.61.21" is the field's default value; extendable selection values are switched on for
        // it, as for the module id in Solution.
        FieldFormat version = FieldFormat.create(VF_VERSION, FieldFormat.STRING_FIELD, Cres.get().getString("version"), "5.61.21", false);
        version.setExtendableSelectionValues(true);
        FORMAT.addField(version);
        // The field names "description", "content" and "dependencies" are plain literals that
        // match the bean's property names, not constants.
        FieldFormat description = FieldFormat.create("description", FieldFormat.STRING_FIELD, Cres.get().getString("description"), null, true);
        FORMAT.addField(description);
        // Referencing Content.FORMAT and Dependency.FORMAT here causes those classes to be
        // initialized first, so their formats must be complete before this table is built.
        FieldFormat content = FieldFormat.create("content", 'T', Cres.get().getString("content"), new SimpleDataTable(Content.FORMAT), false);
        FORMAT.addField(content);
        FieldFormat dependency = FieldFormat.create("dependencies", 'T', Cres.get().getString("dependencies"), new SimpleDataTable(Dependency.FORMAT), false);
        FORMAT.addField(dependency);
        // Each of the four script fields gets the same default, since every call passes null and
        // so gets a method body of only "return null;". It opens in the "code" editor with option
        // "java" and is marked advanced.
        FieldFormat preInstall = FieldFormat.create(VF_PRE_INSTALL_SCRIPT, FieldFormat.STRING_FIELD, Cres.get().getString("preInstaller"), getDefaultImplementationText(null), true);
        preInstall.setEditor("code");
        preInstall.setEditorOptions("java"); // script code
        preInstall.setAdvanced(true);
        FORMAT.addField(preInstall);
        FieldFormat postInstall = FieldFormat.create(VF_POST_INSTALL_SCRIPT, FieldFormat.STRING_FIELD, Cres.get().getString("postInstaller"), getDefaultImplementationText(null), true);
        postInstall.setEditor("code");
        postInstall.setEditorOptions("java"); // script code
        postInstall.setAdvanced(true);
        FORMAT.addField(postInstall);
        FieldFormat preUninstall = FieldFormat.create(VF_PRE_UNINSTALL_SCRIPT, FieldFormat.STRING_FIELD, Cres.get().getString("preUninstaller"), getDefaultImplementationText(null), true);
        preUninstall.setEditor("code");
        preUninstall.setEditorOptions("java"); // script code
        preUninstall.setAdvanced(true);
        FORMAT.addField(preUninstall);
        FieldFormat postUninstall = FieldFormat.create(VF_POST_UNINSTALL_SCRIPT, FieldFormat.STRING_FIELD, Cres.get().getString("postUninstaller"), getDefaultImplementationText(null), true);
        postUninstall.setEditor("code");
        postUninstall.setEditorOptions("java"); // script code
        postUninstall.setAdvanced(true);
        FORMAT.addField(postUninstall);
        // Boolean, hidden, defaulting to false, so a new version starts editable.
        FieldFormat remote = FieldFormat.create(VF_REMOTE, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("remote"), false, false);
        remote.setHidden(true);
        FORMAT.addField(remote);
        // Both bindings evaluate {remote} != true. With remote false or unset the nested tables
        // stay enabled; with true they are disabled.
        Binding b = new Binding("content#enabled", "{" + VF_REMOTE + "} != true");
        FORMAT.addBinding(b);
        b = new Binding("dependencies#enabled", "{" + VF_REMOTE + "} != true");
        FORMAT.addBinding(b);
        // Makes the format require at least one record.
        FORMAT.setMinRecords(1);
    }

    /**
     * Builds Java source text line by line: the imports, then a class implementing ModuleScript
     * with one execute method. A null body gives "return null;", and any other body is inserted as
     * given.
     */
    private static String getDefaultImplementationText(String body) {
        StringBuilder sb = new StringBuilder();
        StringUtils.appendLine(sb, "import com.renretec.aggregate.common.context.*;");
        StringUtils.appendLine(sb, "import com.renretec.aggregate.common.datatable.*;");
        StringUtils.appendLine(sb, "import com.renretec.aggregate.common.script.*;");
        StringUtils.appendLine(sb, "import com.renretec.aggregate.common.server.*;");
        StringUtils.appendLine(sb, "");
        StringUtils.appendLine(sb, "import com.renretec.linkserver.*;");
        StringUtils.appendLine(sb, "import com.renretec.linkserver.context.*;");
        StringUtils.appendLine(sb, "import com.renretec.linkserver.script.*;");
        StringUtils.appendLine(sb, "import com.renretec.linkserver.module.*;");
        StringUtils.appendLine(sb, "");
        // The class name is left as the literal token %ScriptClassNamePattern%; nothing in this
        // method replaces it.
        StringUtils.appendLine(sb, "public class %ScriptClassNamePattern% implements ModuleScript");
        StringUtils.appendLine(sb, "{");
        StringUtils.appendLine(sb, "  public DataTable execute(ModuleScriptParameters parameters) throws ScriptException");
        StringUtils.appendLine(sb, "  {");
        if (body != null) {
            StringUtils.appendLine(sb, body);
        } else {
            StringUtils.appendLine(sb, "    return null;");
        }
        StringUtils.appendLine(sb, "  }");
        StringUtils.appendLine(sb, "}");
        return sb.toString();
    }

    public Version() {
        super(FORMAT);
    }

    /**
     * All other fields stay at their Java defaults: null references and remote false.
     */
    public Version(String version) {
        super(FORMAT);
        this.version = version;
    }

    public Version(TableFormat format) {
        super(format);
    }

    public Version(TableFormat format, DataRecord data) {
        super(format, data);
    }

    /**
     * The record is handed to AggreGateBean together with FORMAT; no field is assigned in this
     * class.
     */
    public Version(DataRecord data) {
        super(FORMAT, data);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Content> getContent() {
        return content;
    }

    public void setContent(List<Content> content) {
        // Stores the given list reference without copying, and the same holds for the other list
        // setter.
        this.content = content;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }

    public String getPreInstallScript() {
        return preInstallScript;
    }

    public void setPreInstallScript(String preInstallScript) {
        this.preInstallScript = preInstallScript;
    }

    public String getPostInstallScript() {
        return postInstallScript;
    }

    public void setPostInstallScript(String postInstallScript) {
        this.postInstallScript = postInstallScript;
    }

    public String getPreUninstallScript() {
        return preUninstallScript;
    }

    public void setPreUninstallScript(String preUninstallScript) {
        this.preUninstallScript = preUninstallScript;
    }

    public String getPostUninstallScript() {
        return postUninstallScript;
    }

    public void setPostUninstallScript(String postUninstallScript) {
        this.postUninstallScript = postUninstallScript;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain Version.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Version version1 = (Version) o;
        // The lists are compared with List.equals, so element order and each Content's and
        // Dependency's own equals decide the result.
        return remote == version1.remote && Objects.equals(version, version1.version) && Objects.equals(description, version1.description) && Objects.equals(content, version1.content) && Objects.equals(dependencies, version1.dependencies) && Objects.equals(preInstallScript, version1.preInstallScript) && Objects.equals(postInstallScript, version1.postInstallScript) && Objects.equals(preUninstallScript, version1.preUninstallScript) && Objects.equals(postUninstallScript, version1.postUninstallScript);
    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals, so equal versions always hash alike.
        return Objects.hash(version, description, content, dependencies, preInstallScript, postInstallScript, preUninstallScript, postUninstallScript, remote);
    }

    @Override
    public String toString() {
        return "Version{" + "version='" + version + '\'' + ", description='" + description + '\'' + ", content=" + content + ", dependencies=" + dependencies + ", preInstallScript='" + preInstallScript + '\'' + ", postInstallScript='" + postInstallScript + '\'' + ", preUninstallScript='" + preUninstallScript + '\'' + ", postUninstallScript='" + postUninstallScript + '\'' + ", remote=" + remote + '}';
    }
}
