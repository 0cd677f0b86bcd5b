/*
 * Describes one file of module content: its data, a path, an optional platform, and an id and
 * extension derived from them, together with the table format used to edit such entries. The
 * static blocks fill a map of platform codes to localized names and build FORMAT, in which file,
 * path and platform are key fields checked by a TableKeyFieldsValidator. updateId derives the
 * extension and id from the attached file and path. getMavenCoords then joins a group id, that id,
 * the extension, the platform and a version into one colon-separated string. updateId therefore
 * has to run after file and path are set and before getMavenCoords is called.
 */
package com.renretec.aggregate.common.store.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public class Content extends AggreGateBean
{

    public static final String V_CONTENT = "content";

    private static final String VF_CONTENT_FILE = "file";
    private static final String VF_CONTENT_PATH = "path";
    private static final String VF_CONTENT_PLATFORM = "platform";
    private static final String VF_CONTENT_ID = "id";
    private static final String VF_CONTENT_EXTENSION = "extension";

    public static final TableFormat FORMAT = new TableFormat();

    /**
     * Keys are the platform codes stored in the platform field, and values are their localized
     * names; a LinkedHashMap keeps the entries in the order they are put below.
     */
    private static Map<String, String> PLATFORMS = new LinkedHashMap<>();

    static {

        PLATFORMS.put("win32", Cres.get().getString("windows"));
        PLATFORMS.put("win64", Cres.get().getString("windows64"));

        PLATFORMS.put("linux32", Cres.get().getString("linux"));
        PLATFORMS.put("linux64", Cres.get().getString("linux64"));

        PLATFORMS.put("macOs", Cres.get().getString("macOs"));

        PLATFORMS.put("arm32", Cres.get().getString("linuxArm"));
        PLATFORMS.put("arm64", Cres.get().getString("linuxArm64"));
    }

    /**
     * Static blocks run in textual order, so PLATFORMS is already filled when this block passes it
     * to the platform field.
     */
    static
    {
        FieldFormat file = FieldFormat.create(VF_CONTENT_FILE, 'A', Cres.get().getString("file"), null, true);
        file.setKeyField(true);
        FORMAT.addField(file);

        FieldFormat modulePath = FieldFormat.create("<" + VF_CONTENT_PATH + "><S><D=" + Cres.get().getString("filePath") + ">")
                .setExtendableSelectionValues(true);
        modulePath.addSelectionValue("/admin");
        modulePath.addSelectionValue("/plugins/context");
        modulePath.addSelectionValue("/plugins/core");
        modulePath.addSelectionValue("/plugins/device");
        modulePath.addSelectionValue("/plugins/persistence");
        modulePath.addSelectionValue("/jar");
        modulePath.addSelectionValue("/lib");
        modulePath.setKeyField(true);
        FORMAT.addField(modulePath);

        FieldFormat classifier = FieldFormat.create(VF_CONTENT_PLATFORM, 'S', Cres.get().getString("platform"), "", false);
        classifier.setSelectionValues(PLATFORMS);
        // Adds an entry with an empty key, shown as a blank, which matches the field's empty
        // default and stands for no platform.
        classifier.addSelectionValue("", " ");
        // File, path and platform are the three key fields; the table validator added at the end
        // checks rows against them.
        classifier.setKeyField(true);

        FORMAT.addField(classifier);

        FieldFormat id = FieldFormat.create(VF_CONTENT_ID, 'S', Cres.get().getString("id"), "", false);
        // Id and extension are hidden because updateId computes them from the file and path.
        id.setHidden(true);
        FORMAT.addField(id);

        FieldFormat extension = FieldFormat.create(VF_CONTENT_EXTENSION, 'S', Cres.get().getString("extension"), "", false);
        extension.setHidden(true);
        FORMAT.addField(extension);

        FORMAT.addTableValidator(new TableKeyFieldsValidator());
    }

    public Content(TableFormat format)
    {
        super(format);
    }

    public Content(TableFormat format, DataRecord data)
    {
        super(format, data);
    }

    public Content()
    {
        super(FORMAT);
    }

    public Content(DataRecord data)
    {
        super(FORMAT, data);
    }

    /**
     * These constructors set only the bean fields; FORMAT describes the columns, and the values
     * are held in the fields declared below.
     */
    public Content(String id, String extension, String path)
    {
        super(FORMAT);
        this.id = id;
        this.extension = extension;
        this.path = path;
    }

    public Content(String id, String extension, String path, String platform)
    {
        this(id, extension, path);
        this.platform = platform;
    }

    public Content(String id, String extension, String path, String platform, Data file)
    {
        this(id, extension, path, platform);
        this.file = file;
    }

    private String id;
    private Data file;
    private String path;
    private String extension;
    private String platform;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public Data getFile()
    {
        return file;
    }

    public void setFile(Data file)
    {
        this.file = file;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getExtension()
    {
        return extension;
    }

    public void setExtension(String extension)
    {
        this.extension = extension;
    }

    public String getPlatform()
    {
        return platform;
    }

    public void setPlatform(String platform)
    {
        this.platform = platform;
    }

    /**
     * Example: idModule "g", id "_lib_x_jar", extension "jar", empty platform and version "1.0"
     * give "g:_lib_x_jar:jar:1.0". getId must not be null here.
     */
    public String getMavenCoords(String idModule, String moduleVersion)
    {
        String coord = idModule;
        // An id that starts with a dot is appended with no colon, so it extends the group part;
        // for example "g" with id ".x" gives "g.x".
        if(!getId().startsWith("."))
        {
            coord += ":";
        }
        coord += getId();

        // A null or empty extension or platform is left out of the coordinate entirely, with no
        // empty colon-separated slot.
        if(getExtension() != null && !getExtension().isEmpty())
        {
            coord +=  ":" + getExtension();
        }

        if(getPlatform() != null && !getPlatform().isEmpty())
        {
            coord += ":" + getPlatform();
        }

        return coord + ":" + moduleVersion;
    }

    /**
     * Example: file "my lib(1).jar" with path "/lib" gives extension "jar" and id "_lib_my
     * lib(1)_jar", which becomes "_lib_my_libl1r_jar" after the replacements below.
     */
    public void updateId()
    {
        if (getFile() == null)
        {
            throw new IllegalStateException("File cannot be null");
        }
        String extension = FilenameUtils.getExtension(getFile().getName());
        String name = FilenameUtils.getBaseName(getFile().getName());

        // The path must be non-null and must normalize. For instance, it must not climb above the
        // root with "..", because FilenameUtils.normalize returns null in that case and the
        // replace below would then throw NullPointerException.
        String path = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(getPath()));

        // The extension is stored on the bean as well as used in the id, so that getMavenCoords
        // includes it afterwards.
        setExtension(extension);

        path = path.replace("/", "_");

        String id = path + "_" + name + "_" + extension;

        // Spaces become underscores, "(" becomes "l" and ")" becomes "r", so the resulting id
        // holds none of these three characters.
        id = id.replace(" ", "_");
        id = id.replace("(", "l");
        id = id.replace(")", "r");

        setId(id);

    }

    @Override
    public String toString()
    {
        return "Content{" +
                "id='" + id + '\'' +
                ", file=" + file +
                ", path='" + path + '\'' +
                ", extension='" + extension + '\'' +
                ", platform='" + platform + '\'' +
                '}';
    }

    /**
     * All five bean fields take part, including the file data, so two entries with the same id but
     * different file contents are not equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Content content = (Content) o;
        return Objects.equals(id, content.id) &&
                Objects.equals(file, content.file) &&
                Objects.equals(path, content.path) &&
                Objects.equals(extension, content.extension) &&
                Objects.equals(platform, content.platform);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, file, path, extension, platform);
    }
}
