/*
 * Bean for a store module: its id, description, image, list of versions and remote flag, together
 * with the VFT_MODULES table format that describes it. The static block builds that format, checks
 * ids against a pattern, and ties whether the id can be edited to the remote flag. Helper methods
 * look up versions by their string, and derive a group id, a slash-separated path and coordinate
 * strings from the id and remote flag. The per-content coordinates are built through
 * Content.getMavenCoords. Most helpers read getVersions, so they need the version list to be set.
 */
package com.renretec.aggregate.common.store.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.RegexValidator;
import com.renretec.aggregate.common.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class Module extends AggreGateBean implements Cloneable
{
    public static final String V_MODULES = "modules";
    public static final String VF_MODULES_ID = "id";
    public static final String VF_MODULES_DESCRIPTION = "description";
    public static final String VF_MODULES_IMAGE = "image";
    public static final String VF_REMOTE = "remote";

    public static final TableFormat VFT_MODULES = new TableFormat();

    static
    {

        FieldFormat id = FieldFormat.create(VF_MODULES_ID, 'S', Cres.get().getString("id"), "", false);
        VFT_MODULES.addField(id);

        // IDs must be one or more letters, digits, hyphens, underscores or dots; anything else
        // fails with "Incorrect ID".
        id.addValidator(new RegexValidator("[a-zA-Z0-9-_\\.]+", "Incorrect ID"));

        FieldFormat description = FieldFormat.create(VF_MODULES_DESCRIPTION, 'S', Cres.get().getString("description"), null, true);
        VFT_MODULES.addField(description);

        FieldFormat picture = FieldFormat.create(VF_MODULES_IMAGE, 'A', Cres.get().getString("image"), null, true);
        VFT_MODULES.addField(picture);

        // The versions field is a nested table in Version.FORMAT, with an empty table as its
        // default.
        FieldFormat versions = FieldFormat.create(Version.VF_VERSIONS, 'T', Cres.get().getString("versions"), new SimpleDataTable(Version.FORMAT), false);
        VFT_MODULES.addField(versions);

        FieldFormat remote = FieldFormat.create(VF_REMOTE, 'B', Cres.get().getString("remote"), false, false);
        // The remote flag is hidden from editing and defaults to false; it feeds the binding
        // below.
        remote.setHidden(true);
        VFT_MODULES.addField(remote);

        // Enables the id field only when remote is not true, so the id of a remote module cannot
        // be edited in the table.
        Binding b = new Binding(VF_MODULES_ID + "#enabled", "{" + VF_REMOTE + "} != true");
        VFT_MODULES.addBinding(b);
    }

    private String id;
    private String description;
    private Data image;
    private List<Version> versions;
    private boolean remote;

    public Module()
    {
        super(VFT_MODULES);
    }

    public Module(TableFormat format)
    {
        super(format);
    }

    /**
     * Creates a module holding one blank version with empty dependency and content lists, so
     * getVersions is non-null and getLastVersion has a first entry to fall back on.
     */
    public Module(String id)
    {
        super(VFT_MODULES);

        this.id = id;
        Version version = new Version();
        version.setDependencies(new ArrayList<>());
        version.setContent(new ArrayList<>());

        List<Version> list = new ArrayList<>();
        list.add(version);
        setVersions(list);
    }

    public Module(TableFormat format, DataRecord data)
    {
        super(format, data);
    }

    public Module(DataRecord data)
    {
        super(VFT_MODULES, data);
    }

    public String getId()
    {
        return id;
    }

    public String getGroupId()
    {
        // Remote modules get a fixed prefix; for example, id "foo" gives
        // "com.renretec.aggregate.foo" when remote and "foo" otherwise.
        return isRemote() ? "com.renretec.aggregate." + id : id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Data getImage()
    {
        return image;
    }

    public void setImage(Data image)
    {
        this.image = image;
    }

    public boolean isRemote()
    {
        return remote;
    }

    public void setRemote(boolean remote)
    {
        this.remote = remote;
    }

    /**
     * Conversion always uses VFT_MODULES and Module.class, so subclass fields such as a selected
     * column are not read here.
     */
    public static List<Module> fromDataTable(DataTable modules) throws DataTableException
    {
        return DataTableConversion.beansFromTable(modules, Module.class, VFT_MODULES);
    }

    public static DataTable toDataTable(List<Module> modules) throws DataTableException
    {
        return DataTableConversion.beansToTable(modules, VFT_MODULES);
    }

    public List<String> getContentMavenCoords(String version)
    {
        // Each content entry of the given version yields one coordinate, all sharing this module's
        // group id and the same version string.
        return getContents(version).stream().map(content -> content.getMavenCoords(getGroupId(), version)).collect(Collectors.toList());
    }

    public List<Content> getContents(String version)
    {
        // Takes the first version whose string equals the argument; if there is none, an
        // IllegalStateException is thrown rather than an empty list returned.
        Optional<Version> optionalVersion = getVersions().stream().filter(v -> v.getVersion().equals(version)).findFirst();
        if(!optionalVersion.isPresent())
        {
            throw new IllegalStateException("Version " + version + "is not found for module " + getId());
        }

        return optionalVersion.get().getContent();
    }

    public String getModulePath()
    {
        String res = "";
        if(isRemote())
        {
            // Turns into "com/renretec/aggregate/". For id "a.b", a remote module gives
            // "com/renretec/aggregate/a/b" and a local one gives "a/b".
            res = "com.renretec.aggregate".replace(".", "/") + "/";
        }

        return res + getId().replace(".", "/");
    }

    private int parseAndGetVersionWithoutRelease(String version)
    {
        // Only strings of the shape one digit, two digits, two digits, such as "5.61.21", are
        // parsed with Util.parseVersion, and that value is divided by 100 and floored; any other
        // shape gives 0.
        return version.matches("\\d.\\d\\d.\\d\\d") ? (int) Math.floor(Util.parseVersion(version)/100) : 0;
    }

    public Version getLastVersion()
    {
        // Every stored version is reduced the same way as the fixed reference "5.61.21", and the
        // first one with an equal result wins. Otherwise the first list entry is returned, and an
        // empty list makes get(0) throw IndexOutOfBoundsException.
        int version = parseAndGetVersionWithoutRelease("5.61.21");

        Optional<Version> opt = getVersions().stream().filter(ver -> parseAndGetVersionWithoutRelease(ver.getVersion()) == version).findFirst();

        return opt.orElseGet(() -> getVersions().get(0));
    }

    public Version getVersion(String version)
    {
        Optional<Version> opt = getVersions().stream().filter(ver -> ver.getVersion().equals(version)).findFirst();

        // Unlike getContents, an unknown version yields null here instead of an exception.
        return opt.orElse(null);
    }

    public String getDummyMavenCoords()
    {
        return getDummyMavenCoords(getLastVersion().getVersion());
    }

    @Override
    public Module clone()
    {
        try
        {
            // Only super.clone is called; nothing here copies the versions list or image, so
            // unless a superclass clone does, the copy shares them with the original.
            Module clone = (Module) super.clone();
            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            // Module implements Cloneable, so Object.clone does not raise this; it is rethrown
            // unchecked so callers need no catch block.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public String getDummyMavenCoords(String version)
    {
        if(isRemote())
        {
            // Only local modules have this coordinate form, so a remote module fails fast.
            throw new IllegalStateException("This dummy cannot be a remote module: " + getId());
        }

        // Example: id "x" and version "1.0" give "x:x:xml:1.0".
        return getId() + ":" + getId() + ":xml:" + version;
    }


    @Override
    public String toString()
    {
        return "Module{" +
                "id='" + id + '\'' +
                ", description='" + description + '\'' +
                ", image=" + image +
                ", versions=" + versions +
                ", remote=" + remote +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Module module = (Module) o;
        // The version list is compared by content, and the getClass check above keeps a Module and
        // a subclass instance from ever comparing equal.
        return remote == module.remote &&
                Objects.equals(id, module.id) &&
                Objects.equals(description, module.description) &&
                Objects.equals(image, module.image) &&
                Objects.equals(versions, module.versions);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, description, image, versions, remote);
    }

    public List<Version> getVersions()
    {
        return versions;
    }

    public void setVersions(List<Version> versions)
    {
        this.versions = versions;
    }
}
