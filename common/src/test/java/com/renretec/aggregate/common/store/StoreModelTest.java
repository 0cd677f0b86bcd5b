/*
 * Round-trips the store's modules, solutions and client beans through their data tables. It also
 * checks values derived from content and modules: ids made from file names and paths, Maven
 * coordinates, module paths and version lookup. Last come the validators of module ids and of
 * content keys. The helpers version and module build filled-in objects, so equality after a round
 * trip covers nested content, dependencies, images and version lists.
 */
package com.renretec.aggregate.common.store;

import static org.junit.Assert.*;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.validator.ValidationException;
import com.renretec.aggregate.common.store.client.ClientModule;
import com.renretec.aggregate.common.store.client.ClientSolution;
import com.renretec.aggregate.common.store.server.Content;
import com.renretec.aggregate.common.store.server.Dependency;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.aggregate.common.store.server.Solution;
import com.renretec.aggregate.common.store.server.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StoreModelTest
{
    private static Version version(String number)
    {
        // Each version carries two content items, one with a file and a platform and one without,
        // plus one dependency.
        Version v = new Version(number);
        v.setDescription("release " + number);
        v.setContent(new ArrayList<>(Arrays.asList(new Content("lib_a_jar", "jar", "/lib", "linux64", new Data("a.jar", new byte[] {1, 2})),
                new Content(".b", "xml", "/admin", ""))));
        Dependency d = new Dependency();
        d.setId("core");
        d.setVersion("5.61.21");
        v.setDependencies(new ArrayList<>(Collections.singletonList(d)));
        v.setPreInstallScript("return null;");
        return v;
    }

    private static Module module(String id, boolean remote, String... versions)
    {
        Module m = new Module(id);
        m.setDescription("module " + id);
        m.setImage(new Data("icon.png", new byte[] {9}));
        m.setRemote(remote);
        List<Version> list = new ArrayList<>();
        for (String v : versions)
            list.add(version(v));
        m.setVersions(list);
        return m;
    }

    @Test
    public void modulesAndSolutionsSurviveTheirTables() throws Exception
    {
        List<Module> modules = Arrays.asList(module("store", false, "5.61.21", "5.50.02"), module("device.snmp", true, "5.61.21"));
        DataTable table = Module.toDataTable(modules);
        assertEquals(2, table.getRecordCount());
        // The first module's two versions come back as a nested table inside its record.
        assertEquals(2, table.rec().getDataTable("versions").getRecordCount());
        // assertEquals compares the lists element by element, so their order must survive as well.
        assertEquals(modules, Module.fromDataTable(table));

        Solution s = new Solution("monitoring", null);
        DataTable ids = new SimpleDataTable(Solution.VFT_SOLUTIONS_MODULE_IDS);
        ids.addRecord("store");
        ids.addRecord("device.snmp");
        s.setModuleIds(ids);
        List<Solution> back = Solution.fromDataTable(Solution.toDataTable(Collections.singletonList(s)));
        assertEquals(Collections.singletonList(s), back);
        // The module ids keep their order: the second record holds the second id added.
        assertEquals("device.snmp", back.get(0).getModuleIds().getRecord(1).getString("id"));
    }

    @Test
    public void clientBeansCarrySelectionAndReadOnlyFields() throws Exception
    {
        ClientModule cm = new ClientModule();
        cm.setId("store");
        cm.setSelected(true);
        cm.setVersions(Collections.singletonList(version("5.61.21")));
        DataTable table = DataTableConversion.beansToTable(Collections.singletonList(cm), ClientModule.FORMAT);
        // In the client format, id cannot be edited while versions can.
        assertTrue(table.getFormat().getField("id").isReadonly());
        assertFalse(table.getFormat().getField("versions").isReadonly());
        // ClientModule can also be built straight from a table record, and that must restore the
        // selection flag.
        ClientModule back = new ClientModule(table.rec());
        assertTrue(back.isSelected());
        assertEquals("store", back.getId());
        assertEquals(cm.getVersions(), back.getVersions());

        ClientSolution cs = new ClientSolution();
        cs.setName("monitoring");
        cs.setSelected(true);
        cs.setModuleIds(new SimpleDataTable(Solution.VFT_SOLUTIONS_MODULE_IDS));
        DataTable st = DataTableConversion.beansToTable(Collections.singletonList(cs), ClientSolution.FORMAT);
        assertTrue(st.getFormat().getField("name").isReadonly());
        assertEquals(cs, DataTableConversion.beansFromTable(st, ClientSolution.class, ClientSolution.FORMAT).get(0));
    }

    @Test
    public void coordinatesAndPaths()
    {
        Content c = new Content();
        c.setFile(new Data("my lib (1).jar", new byte[0]));
        c.setPath("/plugins//core/");
        // updateId derives the id from path and file name. In the expected value, the doubled
        // slash gives one underscore, the space and the dot become underscores, and the
        // parentheses become l and r.
        c.updateId();
        assertEquals("jar", c.getExtension());
        assertEquals("_plugins_core__my_lib_l1r_jar", c.getId());
        // Coordinates are group:id:extension:version, with the platform inserted before the
        // version once it is set.
        assertEquals("grp:_plugins_core__my_lib_l1r_jar:jar:1.0", c.getMavenCoords("grp", "1.0"));
        c.setPlatform("win64");
        assertEquals("grp:_plugins_core__my_lib_l1r_jar:jar:win64:1.0", c.getMavenCoords("grp", "1.0"));
        try
        {
            // With neither file nor path set, updateId throws.
            new Content().updateId();
            fail();
        }
        catch (IllegalStateException expected)
        {
        }

        Module local = module("tools", false, "5.50.02", "5.61.07");
        assertEquals("5.61.07", local.getLastVersion().getVersion());
        assertEquals("5.50.02", local.getVersion("5.50.02").getVersion());
        // An unknown version gives null rather than an exception.
        assertNull(local.getVersion("9.99.99"));
        assertEquals("tools", local.getModulePath());
        // A local module's placeholder coordinates use its id as both group and artifact, xml as
        // the type and its last version.
        assertEquals("tools:tools:xml:5.61.07", local.getDummyMavenCoords());
        // One coordinate per content item of the requested version, in content order.
        assertEquals(Arrays.asList("tools:lib_a_jar:jar:linux64:5.50.02", "tools.b:xml:5.50.02"), local.getContentMavenCoords("5.50.02"));
        assertEquals("5.50.02", module("old", false, "5.50.02").getLastVersion().getVersion());

        Module remote = module("snmp", true, "5.61.21");
        // A remote module's path puts its id under the com/renretec/aggregate folder, and such a
        // module has no placeholder coordinates.
        assertEquals("com/renretec/aggregate/snmp", remote.getModulePath());
        try
        {
            remote.getDummyMavenCoords();
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void validatorsReportBadIdsAndDuplicateKeys() throws Exception
    {
        DataTable modules = Module.toDataTable(Collections.singletonList(module("good-id_1.0", false, "5.61.21")));
        modules.validate();
        try
        {
            // An invalid id is refused as soon as it is set, not later at validate.
            modules.rec().setValue("id", "bad id!");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        modules.addRecord(); // a new record's id is empty
        assertInvalid(modules);

        DataTable content = new SimpleDataTable(Content.FORMAT);
        content.addRecord(new Data("a.jar", new byte[0]), "/lib", "win32");
        // The same file and platform under another path form a different key, so this row passes.
        content.addRecord(new Data("a.jar", new byte[0]), "/jar", "win32");
        content.validate();
        // This row repeats the first in file, path and platform, which validate reports as a
        // duplicate key.
        content.addRecord(new Data("a.jar", new byte[0]), "/lib", "win32");
        assertInvalid(content);
    }

    private static void assertInvalid(DataTable table)
    {
        try
        {
            table.validate();
            fail();
        }
        catch (ValidationException expected)
        {
        }
    }
}
