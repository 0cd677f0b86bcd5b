/*
 * Opens an XML template in a GUIBuilder on the event thread, then drives selection, resizing,
 * inset dragging, property editing and grid editing. It does this by dispatching synthetic mouse
 * events to rendered components and to the work pane, then checking the widget model, the resource
 * tree, the painted pane and the saved file. Each test starts with open, which writes the template
 * into a fresh temporary file and counts saves through an overriding subclass. The After method
 * disposes every window so dialogs and popups do not leak between tests.
 */
package com.renretec.aggregate.client.guibuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the builder's jobs on a template file through dispatched mouse events (needs a display).
 */
public class GUIBuilderTest {

    /**
     * The first %s lands inside nameField as an extra child element, the second after box as an
     * extra child of root. nameLabel and hint share cell 0,0 so clicks can step through a stack,
     * and box fills row 1 across two columns with ok in its only cell.
     */
    private static final String TEMPLATE = "<widget><component key=\"rootPanel\" name=\"root\">"
            + "<component key=\"label\" name=\"nameLabel\"><constraints gridx=\"0\" gridy=\"0\"/><property name=\"text\" value=\"Name\"/></component>"
            + "<component key=\"label\" name=\"hint\"><constraints gridx=\"0\" gridy=\"0\"/><property name=\"text\" value=\"Nick\"/></component>"
            + "<component key=\"textField\" name=\"nameField\"><constraints gridx=\"1\" gridy=\"0\"/>%s</component>"
            + "<component key=\"panel\" name=\"box\"><constraints gridx=\"0\" gridy=\"1\" gridwidth=\"2\" fill=\"1\" weightx=\"1\" weighty=\"1\"/>"
            + "<component key=\"button\" name=\"ok\"><constraints gridx=\"0\" gridy=\"0\"/><property name=\"text\" value=\"OK\"/></component></component>"
            + "%s</component></widget>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file;
    private GUIBuilder gb;
    /**
     * Incremented by the save override in open; tests reset it just before the action whose saves
     * they count.
     */
    private int saves;

    /**
     * Call once per test: TemporaryFolder.newFile fails when form.xml already exists. A checked
     * exception from building or opening is rethrown unchecked so invokeAndWait surfaces it and
     * the test fails.
     */
    private void open(String property, String component) throws Exception {
        file = folder.newFile("form.xml");
        Files.write(file.toPath(), String.format(TEMPLATE, property, component).getBytes(StandardCharsets.UTF_8));
        SwingUtilities.invokeAndWait(() -> {
            try {
                gb = new GUIBuilder(file) {
                    @Override
                    public void save() {
                        saves++;
                        super.save();
                    }
                };
                gb.open();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // An empty task queued behind open waits until events already queued on the event thread
        // have run, so layout and any dialog are in place before the test looks.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @After
    public void close() throws Exception {
        // Window.getWindows also returns option panes and popup windows left by a test, so all of
        // them are disposed here.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    private JComponent production(String name) {
        return gb.getComponentRenderer(name).getProduction();
    }

    /**
     * Builds and dispatches the event synchronously on the event thread with a click count of 1;
     * popup marks the event as a popup trigger.
     */
    private void mouse(Component c, int id, int x, int y, int button, int mods, boolean popup) throws Exception {
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, popup, button)));
    }

    private void click(Component c, int x, int y, int mods) throws Exception {
        // The press carries BUTTON1_DOWN_MASK as a real press would, while the release drops it
        // and keeps only the caller's modifiers, such as CTRL_DOWN_MASK.
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1, mods | InputEvent.BUTTON1_DOWN_MASK, false);
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON1, mods, false);
    }

    private void clickCenter(String name, int mods) throws Exception {
        JComponent p = production(name);
        // Coordinates are local to the component, so the center still hits it after its bounds
        // move.
        click(p, p.getWidth() / 2, p.getHeight() / 2, mods);
    }

    /**
     * Returns the IDs of the tree's selected nodes in the tree's order, which the selection
     * assertions compare as lists.
     */
    private List<String> selected() {
        List<String> ids = new ArrayList<>();
        for (TemplateResourceNode n : gb.getResourcesFrame().getResTree().getSelectedResourceNodes()) {
            ids.add(n.getID());
        }
        return ids;
    }

    /** Drags from a point of the pane to another, in pane coordinates. */
    private void drag(Point from, Point to) throws Exception {
        GBWorkPane pane = gb.getWorkPane();
        mouse(pane, MouseEvent.MOUSE_PRESSED, from.x, from.y, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, false);
        // The drag carries no button, only the held mask; the release is left to release so a test
        // can inspect the handler while the drag is live.
        mouse(pane, MouseEvent.MOUSE_DRAGGED, to.x, to.y, 0, InputEvent.BUTTON1_DOWN_MASK, false);
    }

    private void release(Point to) throws Exception {
        mouse(gb.getWorkPane(), MouseEvent.MOUSE_RELEASED, to.x, to.y, MouseEvent.BUTTON1, 0, false);
    }

    /**
     * Converts the editable component's bounds from its parent into work-pane coordinates, where
     * drags and handles are measured.
     */
    private Rectangle paneBounds(String name) {
        JComponent e = gb.getComponentRenderer(name).getEditableComponent();
        return SwingUtilities.convertRectangle(e.getParent(), e.getBounds(), gb.getWorkPane());
    }

    private WGridConstraints constraints(String name) {
        WComponent c = WidgetUtils.getComponentByName(gb.getWidget(), name);
        // Reads constraints from the widget model rather than from Swing layout, so assertions see
        // what the builder stores and saves; the cast assumes a grid parent.
        return (WGridConstraints) WidgetUtils.getComponentParent(c, gb.getWidget()).getChildConstraints(c);
    }

    private String saved() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Depth-first search returning the first showing match; a hidden match is skipped but its
     * children are still searched.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && child.isShowing()) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void opensTemplateAndCollectsLoadErrors() throws Exception {
        // The test expects the invalid columns value and the unknown component kind to yield a
        // two-line error message while the rest of the template loads.
        open("<property name=\"columns\" value=\"wide\"/>", "<component key=\"noSuchKind\" name=\"broken\"/>");
        JOptionPane shown = null;
        for (Window w : Window.getWindows()) {
            // Keeps the first option pane found; if none is showing, shown stays null and the next
            // line fails.
            shown = shown != null ? shown : find(w, JOptionPane.class);
        }
        assertEquals(2, shown.getMessage().toString().split("\n").length);
        assertTrue(production("nameLabel").isShowing());
        assertTrue(SwingUtilities.isDescendingFrom(production("ok"), production("box")));
        TemplateResourcesTreeModel model = gb.getDataModel();
        assertEquals("box", model.searchNodeByResource(null, "ok").getParent().getID());
        assertNull(model.searchNodeByResource(null, "broken"));
        // The button-groups node is expected even though the template declares no groups.
        assertNotNull(model.searchNodeByResource(null, TemplateResourcesTreeModel.BUTTON_GROUPS));
    }

    @Test
    public void selectsByClickCtrlAndStepsThroughStackedComponents() throws Exception {
        open("", "");
        // nameLabel and hint share a cell: repeated clicks step through them
        for (String expected : new String[] {"nameLabel", "hint", "nameLabel"}) {
            // Always clicks nameLabel's center, which is also inside hint, so the second click
            // selects hint and the third wraps back to nameLabel.
            clickCenter("nameLabel", 0);
            assertEquals(List.of(expected), selected());
        }
        assertEquals(1, gb.getWorkPane().getSelectedNodes().size());
        clickCenter("nameField", InputEvent.CTRL_DOWN_MASK);
        assertEquals(List.of("nameLabel", "nameField"), selected());
        // the selection's frames and handles are drawn on the pane
        Rectangle r = paneBounds("nameField");
        // The image extends 4 pixels past nameField's bottom-right corner so the handle painted
        // there falls inside it.
        BufferedImage img = new BufferedImage(r.x + r.width + 4, r.y + r.height + 4, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> gb.getWorkPane().paint(img.getGraphics()));
        assertEquals(Color.BLUE.getRGB(), img.getRGB(r.x + r.width, r.y + r.height));
        // a container is selected where none of its children is
        JComponent box = production("box");
        // A point 10 pixels inside box's bottom-right corner misses the ok button, so box itself
        // is selected.
        click(box, box.getWidth() - 10, box.getHeight() - 10, 0);
        assertEquals(List.of("box"), selected());
        // the tree selects in the pane too
        SwingUtilities.invokeAndWait(() -> gb.setSelectedResourceID("ok", false, true, false));
        assertEquals("ok", gb.getWorkPane().getSelectedNodes().iterator().next().getID());
        JComponent ok = production("ok");
        // A right press marked as a popup trigger on the selected ok button opens a popup menu,
        // which the test expects to have two entries.
        mouse(ok, MouseEvent.MOUSE_PRESSED, ok.getWidth() / 2, ok.getHeight() / 2, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, true);
        JPopupMenu menu = null;
        for (Window w : Window.getWindows()) {
            menu = menu != null ? menu : find(w, JPopupMenu.class);
        }
        assertNotNull(menu);
        assertEquals(2, menu.getSubElements().length);
        // a right click outside the selection selects what it hits
        JComponent field = production("nameField");
        // A right release on nameField, outside the current selection, replaces the selection with
        // nameField.
        mouse(field, MouseEvent.MOUSE_RELEASED, field.getWidth() / 2, field.getHeight() / 2, MouseEvent.BUTTON3, 0, false);
        assertEquals(List.of("nameField"), selected());
    }

    @Test
    public void resizesAllSelectedAsOneSavedChange() throws Exception {
        open("", "");
        clickCenter("nameLabel", 0);
        clickCenter("nameField", InputEvent.CTRL_DOWN_MASK);
        Rectangle r = paneBounds("nameLabel");
        Rectangle box = paneBounds("box");
        saves = 0;
        // Drags nameLabel's bottom edge down into box's row, grid row 1, so the live title shows
        // cell 0,0 spanning 1 column by 2 rows.
        drag(new Point(r.x + r.width / 2, r.y + r.height), new Point(box.x + 5, box.y + box.height / 2));
        assertEquals("<html>Cell: 0, 0<br>Span: 1 x 2", gb.getWorkPane().getHandler().getResizeTitle());
        release(new Point(box.x + 5, box.y + box.height / 2));
        assertEquals(2, constraints("nameLabel").getGridheight());
        assertEquals(2, constraints("nameField").getGridheight());
        // Both selected components change in one step: one save, and the file holds gridheight="2"
        // twice, since split yields one more piece than matches.
        assertEquals(1, saves);
        assertEquals(2, saved().split("gridheight=\"2\"").length - 1);
        assertNull(gb.getWorkPane().getHandler());
    }

    @Test
    public void insetsHandleChangesInsetsNeverBelowZero() throws Exception {
        open("", "");
        clickCenter("nameField", 0);
        Rectangle r = paneBounds("nameField");
        // A point on the right edge, three quarters down; dragging it 12 pixels right is expected
        // to set a right inset of 12.
        Point right = new Point(r.x + r.width, r.y + r.height * 3 / 4);
        drag(right, new Point(right.x + 12, right.y));
        release(new Point(right.x + 12, right.y));
        assertEquals(12, constraints("nameField").getInsets().right);
        // Lets the relayout from the new inset run before nameField's bounds are read again.
        SwingUtilities.invokeAndWait(() -> { });
        r = paneBounds("nameField");
        Point top = new Point(r.x + r.width / 4, r.y);
        drag(top, new Point(top.x, top.y + 30));
        release(new Point(top.x, top.y + 30));
        // The test expects the 30-pixel drag of the top edge to leave the top inset at its floor
        // of 0.
        assertEquals(0, constraints("nameField").getInsets().top);
    }

    @Test
    public void propertiesWindowEditsAllSelectedComponents() throws Exception {
        open("", "");
        clickCenter("nameLabel", 0);
        clickCenter("ok", InputEvent.CTRL_DOWN_MASK);
        // The property table is looked up inside the docked frame with key properties.
        JTable table = find(gb.getDockableHolder().getDockingManager().getFrame("properties"), JTable.class);
        int row = -1;
        // Keeps the last row whose name column reads text.
        for (int i = 0; i < table.getRowCount(); i++) {
            if ("text".equals(table.getValueAt(i, 0))) {
                row = i;
            }
        }
        assertEquals("Name", table.getValueAt(row, 1));
        final int textRow = row;
        // With nameLabel and ok both selected, one edit is expected to reach the rendered label,
        // ok's model property and the saved file, replacing OK.
        SwingUtilities.invokeAndWait(() -> table.setValueAt("Full name", textRow, 1));
        assertEquals("Full name", ((JLabel) production("nameLabel")).getText());
        assertEquals("Full name", WidgetUtils.getComponentByName(gb.getWidget(), "ok").getProperty("text"));
        assertTrue(saved().contains("value=\"Full name\""));
        assertFalse(saved().contains("value=\"OK\""));
    }

    @Test
    public void gridContainerFindsFreeCellsInsertsAndDropsEmptyRows() throws Exception {
        open("", "");
        // Exercises root's grid editor directly, without mouse events.
        ContainerGridEditableComponent grid = (ContainerGridEditableComponent) gb.getComponentRenderer("root").getEditableComponent();
        WGridConstraints free = grid.getFreeCellConstraints("label");
        // Row 0 holds the labels and nameField, and box fills row 1 across both columns, so the
        // first free cell is column 0, row 2.
        assertEquals(new Point(0, 2), new Point(free.getGridx(), free.getGridy()));
        // After this call nameField is expected to move from column 1 to 2, and box from row 1 to
        // 2, widening from 2 to 3 columns because its span crosses the inserted column.
        grid.addColsRows(1, 1, 1, 1);
        assertEquals(2, constraints("nameField").getGridx());
        assertEquals(3, constraints("box").getGridwidth());
        assertEquals(2, constraints("box").getGridy());
        // Column 1 stays because box spans it, so nameField keeps column 2; the empty row 1 is
        // dropped and box returns to row 1.
        grid.cleanContainer();
        assertEquals(2, constraints("nameField").getGridx());
        assertEquals(1, constraints("box").getGridy());
    }
}
