/*
 * Checks the XML form of a widget. Exporting what was imported must be stable and must keep
 * constraints, properties, bindings and nesting. Faulty XML must either fail or report each error
 * to a LoadErrorProcessor, and a widget must start with a root panel.
 */
package com.renretec.aggregate.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WidgetExportTest {
  /**
   * A root panel holds a grid panel "form" (with a label and a text field) and a layered panel
   * whose one layer holds a button in group "choice"; that button group is declared after the root
   * panel.
   */
  private static final String XML = "<widget><component key='rootPanel' name='root'>"
      + "<component key='panel' name='form'><constraints gridx='0' gridy='1' gridwidth='2' fill='1' weightx='3' insets='1,2,3,4'/>"
      + "<component key='label' name='nameLabel'><constraints gridx='0' gridy='0'/><property name='text' value='Name'/></component>"
      + "<component key='textField' name='name'><constraints gridx='1' gridy='0' ipadx='5'/><property name='columns' value='12'/>"
      + "<property name='enabled' value='false'/><binding target='enabled' expression='{editable}'/></component></component>"
      + "<component key='layeredPanel' name='cards'><constraints gridx='0' gridy='2'/>"
      + "<component key='layer' name='card1'><constraints/><component key='button' name='ok'>"
      + "<property name='buttonGroup' value='choice'/></component></component></component>"
      + "</component><component key='buttonGroup' name='choice'/></widget>";

  @Test
  public void writesBackWhatItReads() throws Exception {
    WidgetTemplate w = WidgetExport.importWidget(XML);
    // The second and third exports are compared rather than the source XML, so the check is that
    // one round trip reaches a fixed form.
    String written = WidgetExport.exportWidget(w);
    assertEquals(written, WidgetExport.exportWidget(WidgetExport.importWidget(written)));

    WidgetTemplate back = WidgetExport.importWidget(written);
    WComponent name = WidgetUtils.getComponentByName(back, "name");
    WContainer form = WidgetUtils.getComponentParent(name, back);
    assertEquals("panel", form.getKey());
    WGridConstraints c = (WGridConstraints) form.getChildConstraints(name);
    assertEquals(1, c.getGridx());
    assertEquals(5, c.getIpadx());
    assertEquals(GridBagConstraints.HORIZONTAL, c.getFill()); // the text field's default, kept
    assertEquals(12, name.getProperty("columns"));
    assertEquals(Boolean.FALSE, name.getProperty("enabled"));
    assertEquals(new Binding("enabled", "{editable}"), name.getBindings().get(0));
    WGridConstraints fc = (WGridConstraints) back.getRootPanel().getChildConstraints(form);
    assertEquals(2, fc.getGridwidth());
    assertEquals(3, fc.getWeightx());
    assertEquals(new Insets(1, 2, 3, 4), fc.getInsets());
    assertEquals("Name", WidgetUtils.getComponentByName(back, "nameLabel").getProperty("text"));
    assertEquals("layer", WidgetUtils.getComponentParent(WidgetUtils.getComponentByName(back, "ok"), back).getKey());
    assertEquals("choice", back.getButtonGroups().get(0).getName());
  }

  @Test
  public void loadErrorsGoToTheProcessor() throws Exception {
    // Adds three separate faults: an unknown component key, an unknown property name, and insets
    // with two numbers instead of four.
    String bad = XML.replace("key='label'", "key='slider'").replace("name='columns'", "name='rows'").replace("insets='1,2,3,4'", "insets='1,2'");
    try {
      WidgetExport.importWidget(bad);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    // Errors are keyed by component name, with a null property for an error that affects the whole
    // component.
    final Map<EntityReference, Exception> errors = new HashMap<>();
    WidgetTemplate w = WidgetExport.importWidget(bad, new LoadErrorProcessor() {
      public boolean processComponentLoadError(Exception e, String component) {
        errors.put(new EntityReference(component, null), e);
        return true;
      }

      public boolean processPropertyLoadError(Exception e, String property, String component) {
        errors.put(new EntityReference(component, property), e);
        return true;
      }

      public Map<EntityReference, Exception> getErrors() {
        return errors;
      }
    });
    // Each fault is reported against its own component, and the bad insets come under the property
    // name "constraints".
    assertTrue(errors.containsKey(new EntityReference("nameLabel", null)));
    assertTrue(errors.containsKey(new EntityReference("name", "rows")));
    assertTrue(errors.containsKey(new EntityReference("form", "constraints")));
    // The rest of the widget still loads. The form's insets fall back to zero, the label is left
    // out, and the text field's columns, no longer set, read 0.
    assertEquals(new Insets(0, 0, 0, 0), ((WGridConstraints) w.getRootPanel().getChildConstraints(WidgetUtils.getComponentByName(w, "form"))).getInsets());
    assertNull(WidgetUtils.getComponentByName(w, "nameLabel"));
    assertEquals(0, WidgetUtils.getComponentByName(w, "name").getProperty("columns"));
  }

  /**
   * A widget whose first component is a plain panel instead of a root panel is rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void templateStartsWithRootPanel() throws Exception {
    WidgetExport.importWidget("<widget><component key='panel' name='p'/></widget>");
  }
}
