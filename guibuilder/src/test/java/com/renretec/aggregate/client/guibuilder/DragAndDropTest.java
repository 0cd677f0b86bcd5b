/*
 * Tests the builder's drop handling without a native drag. Each test writes a fixed template to a
 * temporary file and opens a GUIBuilder on it on the event thread. It then exports a transferable
 * through a real component's TransferHandler into a private clipboard. dnd feeds that transferable
 * into a target's DropTarget through a proxy peer. Assertions then read the resulting template:
 * parents, grid cells, bindings, properties and, once, the saved file.
 */
package com.renretec.aggregate.client.guibuilder;

import static java.awt.dnd.DnDConstants.ACTION_COPY_OR_MOVE;
import static java.awt.dnd.DnDConstants.ACTION_MOVE;
import static org.junit.Assert.*;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.linkserver.LinkServer;

import java.awt.*;
import java.awt.datatransfer.*;
import java.awt.dnd.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.*;

import javax.swing.*;

import org.junit.*;

import sun.awt.AWTAccessor;

/** Drops real transferables on the drop targets (needs a display). */
public class DragAndDropTest {
    /**
     * Root is a grid holding a and b on row 0. On row 1, box spans two columns and holds ok. Row 2
     * holds c and d, and row 3 holds the empty panel none.
     */
    private static final String TEMPLATE = "<widget><component key='rootPanel' name='root'>"
            + "<component key='label' name='a'><property name='text' value='A'/></component>"
            + "<component key='label' name='b'><constraints gridx='1'/><property name='text' value='Bee'/></component>"
            + "<component key='panel' name='box'><constraints gridy='1' gridwidth='2'/><component key='button' name='ok'><property name='text' value='OK'/></component></component>"
            + "<component key='label' name='c'><constraints gridy='2'/></component><component key='label' name='d'><constraints gridx='1' gridy='2'/></component>"
            + "<component key='panel' name='none'><constraints gridy='3'/></component></component></widget>";

    private File file;
    private GUIBuilder gb;

    @Before
    public void open() throws Exception {
        file = File.createTempFile("form", ".xml");
        Files.write(file.toPath(), TEMPLATE.getBytes());
        gb = edt(() -> new GUIBuilder(file));
        SwingUtilities.invokeAndWait(gb::open);
    }

    /**
     * Runs c on the event thread and returns its result. An exception thrown by c comes out of
     * f.get() wrapped in an ExecutionException.
     */
    private static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        SwingUtilities.invokeAndWait(f);
        return f.get();
    }

    @After
    public void close() throws Exception {
        // Called after every test, including those that never started the server.
        LinkServer.stop();
        SwingUtilities.invokeAndWait(() -> gb.getMainFrame().dispose());
    }

    private JComponent prod(String name) {
        return gb.getComponentRenderer(name).getProduction();
    }

    private WComponent comp(String name) {
        return WidgetUtils.getComponentByName(gb.getWidget(), name);
    }

    private String parent(String name) {
        return WidgetUtils.getComponentParent(comp(name), gb.getWidget()).getName();
    }

    private Point cell(String name) {
        // The cast requires the parent to use grid constraints, as all containers of this template
        // do.
        WGridConstraints c = (WGridConstraints) WidgetUtils.getComponentParent(comp(name), gb.getWidget()).getChildConstraints(comp(name));
        return new Point(c.getGridx(), c.getGridy());
    }

    private Transferable drag(String name) {
        return export(prod(name), TransferHandler.MOVE);
    }

    /**
     * exportToClipboard makes the handler build the same transferable a drag would. Reading it
     * back from a private clipboard yields that transferable without a native drag.
     */
    private static Transferable export(JComponent c, int action) {
        Clipboard cb = new Clipboard("dnd");
        c.getTransferHandler().exportToClipboard(c, cb, action);
        return cb.getContents(null);
    }

    /**
     * Rows are expanded one at a time while searching, so a nested node becomes reachable once its
     * ancestors are open. If the id is not in the tree, getPathForRow eventually returns null and
     * the loop ends with an exception.
     */
    private static Point row(JTree tree, String id) {
        for (int i = 0;; i++) {
            tree.expandRow(i);
            if (tree.getPathForRow(i).getLastPathComponent().toString().equals(id)) {
                return tree.getRowBounds(i).getLocation();
            }
        }
    }

    private void dnd(JComponent c, Point p, Transferable t, boolean drop) throws Exception {
        edt(() -> {
            DropTargetContext dtc = c.getDropTarget().getDropTargetContext();
            Class<?> peer = Class.forName("java.awt.dnd.peer.DropTargetContextPeer");
            // The proxy answers the three peer calls needed to reach the transferable and its
            // flavors, and reports the transfer as JVM-local to match the local flavors. Every
            // other call returns null.
            Object proxy = Proxy.newProxyInstance(null, new Class<?>[] {peer}, (o, m, a) -> switch (m.getName()) {
                case "getTransferable" -> t;
                case "getTransferDataFlavors" -> t.getTransferDataFlavors();
                case "isTransferableJVMLocal" -> true;
                default -> null;
            });
            // reset clears state left on the shared context by an earlier dnd call before the new
            // peer is installed.
            AWTAccessor.getDropTargetContextAccessor().reset(dtc);
            AWTAccessor.DropTargetContextAccessor.class.getMethod("setDropTargetContextPeer", DropTargetContext.class, peer)
                    .invoke(AWTAccessor.getDropTargetContextAccessor(), dtc, proxy);
            // With drop false, only dragEnter runs, so the target shows its drop indicator without
            // changing the template.
            c.getDropTarget().dragEnter(new DropTargetDragEvent(dtc, p, ACTION_MOVE, ACTION_COPY_OR_MOVE));
            if (drop) {
                c.getDropTarget().drop(new DropTargetDropEvent(dtc, p, ACTION_MOVE, ACTION_COPY_OR_MOVE));
            }
            return null;
        });
    }

    private Point free() {
        // A point 3 pixels inside box's right edge, near the top. The tests expect a drop there to
        // be added to box after its existing children.
        return new Point(prod("box").getWidth() - 3, 5);
    }

    @Test
    public void moveBesideOntoAndSeveral() throws Exception {
        JComponent b = prod("b");
        Point right = new Point(b.getWidth() - 2, b.getHeight() / 2);
        dnd(b, right, drag("ok"), false);
        BufferedImage img = new BufferedImage(prod("root").getWidth(), prod("root").getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> prod("root").paint(img.getGraphics()));
        // The indicator for a drop beside b is expected in blue just past b's right edge, in root
        // coordinates, on the pointer's row.
        assertEquals(Color.BLUE.getRGB(), img.getRGB(b.getParent().getX() + b.getWidth(), b.getParent().getY() + right.y));
        dnd(b, right, drag("ok"), true);
        // Dropping 2 pixels inside b's right edge puts ok in a new column to the right of b, at
        // cell (2,0) of root.
        assertEquals(new Point(2, 0), cell("ok"));
        assertEquals("root", gb.getDataModel().getResourceByID("ok").getParent().getID());
        // Dropping just right of b's middle lands onto b. b and ok are then wrapped in a new panel
        // named panel1, with ok in its second cell.
        dnd(b, new Point(b.getWidth() / 2 + 1, right.y), drag("ok"), true);
        assertEquals("panel1", parent("b"));
        assertEquals("panel1", parent("ok"));
        assertEquals(new Point(1, 0), cell("ok"));
        gb.setSelectedResourceID("a", false, true, false);
        gb.setSelectedResourceID("panel1", true, true, false);
        // With both a and panel1 selected, dragging a moves both into box, which ok has already
        // left. They end up side by side at (0,0) and (1,0).
        dnd(prod("box"), free(), drag("a"), true);
        assertEquals("box", gb.getDataModel().getResourceByID("a").getParent().getID());
        assertEquals(new Point(0, 0), cell("a"));
        assertEquals(new Point(1, 0), cell("panel1"));
        gb.setSelectedResourceID("c", false, true, false);
        gb.setSelectedResourceID("d", true, true, false);
        // Dropping onto the empty panel none moves both selected components into it, keeping their
        // order: c at (0,0), d at (1,0).
        dnd(prod("none"), new Point(2, 2), drag("c"), true);
        assertEquals("none", parent("d"));
        assertEquals(new Point(0, 0), cell("c"));
        assertEquals(new Point(1, 0), cell("d"));
    }

    @Test
    public void cloneKeepsSource() throws Exception {
        gb.setCloneMode(true);
        // In clone mode the drop copies a: the original stays in root, and the copy, named label1,
        // carries the same text.
        dnd(prod("box"), free(), drag("a"), true);
        assertEquals("root", parent("a"));
        assertEquals("box", parent("label1"));
        assertEquals("A", comp("label1").getProperty("text"));
    }

    @Test
    public void insertFromPalette() throws Exception {
        // The palette is taken as the second child of the main frame's content pane. Inserting
        // "label" lands at (1,0), after ok in box.
        JList<String> kinds = ((ComponentPalette) ((JFrame) gb.getMainFrame()).getContentPane().getComponent(1)).getKinds();
        SwingUtilities.invokeAndWait(() -> kinds.setSelectedValue("label", false));
        dnd(prod("box"), free(), export(kinds, TransferHandler.COPY), true);
        assertEquals("box", parent("label1"));
        assertEquals(new Point(1, 0), cell("label1"));
    }

    @Test
    public void treeMoveAndReplicate() throws Exception {
        JTree tree = gb.getResourcesFrame().getResTree();
        gb.setSelectedResourceID("a", false, true, false);
        // Dropping the tree's export onto box's row moves the selected component a into box.
        dnd(tree, row(tree, "box"), export(tree, TransferHandler.MOVE), true);
        assertEquals("box", parent("a"));
        // This drop shows a DataTableEditorDialog. Since dnd waits for the drop to finish, a Swing
        // timer keeps pressing the dialog's default button; afterwards b's text is "OK", copied
        // from ok.
        Timer closer = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof DataTableEditorDialog && w.isShowing()) {
                    ((JDialog) w).getRootPane().getDefaultButton().doClick();
                }
            }
        });
        closer.start();
        dnd(tree, row(tree, "b"), drag("ok"), true);
        closer.stop();
        assertEquals("OK", comp("b").getProperty("text"));
    }

    @Test
    public void bindFromEntitySelector() throws Exception {
        LinkServer.start(false);
        // connect returns the entity selector for the started server, logged in as admin.
        JTree tree = edt(() -> gb.connect(new RemoteServer(LinkServer.HOST, LinkServer.CLIENT_PORT, "admin", "admin")).getTree());
        Point p = edt(() -> row(tree, "childInfo"));
        tree.setSelectionPath(tree.getClosestPathForLocation(p.x, p.y));
        dnd(prod("a"), new Point(3, 3), export(tree, TransferHandler.MOVE), true);
        // childInfo is a variable, so the drop binds a's "text" to its first field, name.
        assertEquals("[text = {users.admin:childInfo$name}]", comp("a").getBindings().toString());
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("{users.admin:childInfo$name}"));
        // onto the tree: dropped on a node, or pasted on the selected one; a paste with no selection is refused
        JTree res = gb.getResourcesFrame().getResTree();
        // The same transferable is reused for the tree drop and both pastes below.
        Transferable refs = export(tree, TransferHandler.MOVE);
        dnd(res, edt(() -> row(res, "b")), refs, true);
        assertEquals("[text = {users.admin:childInfo$name}]", comp("b").getBindings().toString());
        SwingUtilities.invokeAndWait(res::clearSelection);
        // A TransferSupport built without a drop location acts as a paste onto the selected node.
        // With the selection cleared it is refused; once c is selected it is accepted.
        assertFalse(edt(() -> res.getTransferHandler().importData(new TransferHandler.TransferSupport(res, refs))));
        gb.setSelectedResourceID("c", false, true, false);
        assertTrue(edt(() -> res.getTransferHandler().importData(new TransferHandler.TransferSupport(res, refs))));
        assertEquals("[text = {users.admin:childInfo$name}]", comp("c").getBindings().toString());
    }
}
