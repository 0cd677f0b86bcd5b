/*
 * Builds SwingWidgetComponent from an inline template and places it in an InternalFrame registered
 * with ClientUtils under a key. That frame is shown inside a real JFrame before start and shutdown
 * are called. Tests cover rendering into a GridBagLayout, and shutdown removing the frame unless a
 * newer one took its key. They also cover bindings resolved from a context tree, an input table
 * and an environment map, with an error dialog for a failing expression, and rejection of
 * malformed XML by the constructor.
 */
package com.renretec.aggregate.client.guibuilder;

import static com.renretec.aggregate.common.event.EventLogHelperTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.WindowLocation;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Opens windows: run under Xvfb. */
public class SwingWidgetComponentTest {
  /**
   * nameLabel and name share row 0, and ok sits under name in column 1. The binding test splices
   * bindings in by string replace, so the property fragments must stay exactly as written.
   */
  private static final String TEMPLATE = "<widget><component key='rootPanel' name='root'>"
      + "<component key='label' name='nameLabel'><constraints gridx='0' gridy='0'/><property name='text' value='Name:'/></component>"
      + "<component key='textField' name='name'><constraints gridx='1' gridy='0'/><property name='text' value='Ann'/></component>"
      + "<component key='button' name='ok'><constraints gridx='1' gridy='1'/><property name='text' value='OK'/></component>"
      + "</component></widget>";

  /**
   * Set by open and disposed after each test; each test opens at most one window.
   */
  private JFrame window;

  @After
  public void closeWindow() throws Exception {
    if (window != null) {
      SwingUtilities.invokeAndWait(() -> window.dispose());
    }
  }

  private SwingWidgetComponent open(String key, String template) throws Exception {
    // Only the title, the template and the name test are given; every other constructor argument
    // is null.
    return open(key, new SwingWidgetComponent("Test", null, null, null, null, template, null, null, "test", null, null, null));
  }

  private SwingWidgetComponent open(String key, SwingWidgetComponent swc) throws Exception {
    InternalFrame frame = new InternalFrame(key, "Test", WindowLocation.CENTER, null, true, false, null);
    frame.setTitleAndMainComponent("Test", swc);
    // Registers the frame under key before the window exists, so tests can look it up with
    // ClientUtils.findFrame.
    ClientUtils.addFrame(frame);
    swc.setFrame(frame);
    SwingUtilities.invokeAndWait(() -> {
      window = new JFrame("Test");
      window.add(frame);
      window.setSize(300, 200);
      window.setVisible(true);
    });
    return swc;
  }

  /**
   * Depth-first lookup by component name; the rendered components carry the names from the
   * template.
   */
  private static Component find(Container c, String name) {
    for (Component child : c.getComponents()) {
      Component found = name.equals(child.getName()) ? child : child instanceof Container ? find((Container) child, name) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Two empty tasks: the second also waits for events that tasks run by the first queued.
   */
  private static void flushEvents() throws Exception {
    SwingUtilities.invokeAndWait(() -> { });
    SwingUtilities.invokeAndWait(() -> { });
  }

  @Test
  public void showsTheTemplateAndShutdownRemovesTheFrame() throws Exception {
    File file = File.createTempFile("widget", ".xml");
    file.deleteOnExit();
    Files.write(file.toPath(), TEMPLATE.getBytes("UTF-8"));
    // The template makes a UTF-8 round trip through a temporary file before it is parsed.
    SwingWidgetComponent swc = open("w1", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    InternalFrame frame = ClientUtils.findFrame("w1");
    swc.start();
    flushEvents();

    JLabel label = (JLabel) find(swc, "nameLabel");
    JTextField name = (JTextField) find(swc, "name");
    JButton ok = (JButton) find(swc, "ok");
    assertEquals("Name:", label.getText());
    assertEquals("Ann", name.getText());
    assertTrue(ok.isShowing());
    // All three components share this grid panel, so its layout holds their constraints.
    GridBagLayout grid = (GridBagLayout) label.getParent().getLayout();
    assertEquals(1, grid.getConstraints(name).gridx);
    assertEquals(1, grid.getConstraints(ok).gridy);
    assertTrue(label.getLocationOnScreen().x < name.getLocationOnScreen().x);

    // After shutdown the component is emptied, its key is free in ClientUtils and the frame is
    // detached from the window.
    swc.shutdown();
    flushEvents();
    assertEquals(0, swc.getComponentCount());
    assertNull(ClientUtils.findFrame("w1"));
    assertNull(frame.getParent());
  }

  @Test
  public void aNewerFrameUnderTheSameKeySurvives() throws Exception {
    SwingWidgetComponent swc = open("w2", TEMPLATE);
    swc.start();
    // A newer frame registered under the same key must survive the old component's shutdown; the
    // test removes it afterwards because the ClientUtils registry outlives the test.
    InternalFrame newer = new InternalFrame("w2", "Newer", WindowLocation.CENTER, null, true, false, null);
    ClientUtils.addFrame(newer);
    swc.shutdown();
    flushEvents();
    assertSame(newer, ClientUtils.findFrame("w2"));
    ClientUtils.removeFrame("w2");
  }

  @Test
  public void bindingsShowContextInputAndEnvironmentValuesAndReportFailures() throws Exception {
    // A root context with child users, whose info variable is a one-row table with string field
    // name holding Bob.
    AbstractContext root = new AbstractContext("") {};
    AbstractContext users = new AbstractContext("users") {};
    root.addChild(users);
    DataTable info = table("<name><S>", "Bob");
    users.addVariableDefinition(new VariableDefinition("info", info.getFormat(), true, false), info);
    // The bindings read a context variable, the input table, the environment map and an unparsable
    // expression in turn.
    String template = TEMPLATE.replace("'Name:'/>", "'Name:'/><binding target='text' expression='{users:info$name}'/>")
        .replace("'Ann'/>", "'Ann'/><binding target='enabled' expression='{editable}'/><binding target='toolTip' expression='{env/tip}'/>")
        .replace("'OK'/>", "'OK'/><binding target='text' expression='1 +'/>");
    SwingWidgetComponent swc = open("w3", new SwingWidgetComponent("Test", null, new DefaultContextManager(root), users, null, template,
        table("<editable><B>", false), Map.of("tip", "Your name"), "test", null, null, null));
    swc.start();
    JLabel label = (JLabel) find(swc, "nameLabel");
    JTextField name = (JTextField) find(swc, "name");
    JOptionPane error = null;
    // the bindings are evaluated on the I/O pool
    for (int i = 0; i < 100 && (error == null || name.getToolTipText() == null || name.isEnabled() || !label.getText().equals("Bob")); i++) {
      Thread.sleep(50);
      flushEvents();
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          // Assumes the option pane is the first child of the dialog's content pane.
          error = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
        }
      }
    }
    SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(error)::dispose);
    // The message names the failing component and the binding with its expression.
    assertTrue(error.getMessage().toString().contains("button 'ok'") && error.getMessage().toString().contains("text = 1 +"));
    assertEquals("Bob", label.getText());
    assertFalse(name.isEnabled());
    assertEquals("Your name", name.getToolTipText());
    // The failing binding leaves the button's template text in place.
    assertEquals("OK", ((JButton) find(swc, "ok")).getText());
    swc.shutdown();
  }

  @Test(expected = IllegalArgumentException.class)
  public void unparsableTemplate() {
    // Truncated XML makes the constructor throw IllegalArgumentException.
    new SwingWidgetComponent("Test", null, null, null, null, "<widget><component", null, null, "test", null, null, null);
  }
}
