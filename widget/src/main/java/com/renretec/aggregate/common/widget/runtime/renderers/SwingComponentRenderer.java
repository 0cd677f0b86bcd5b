package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WComponent;

import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.OverlayLayout;

/**
 * The run-time renderer of every kind: a JPanel with a GridBagLayout for grid containers, a
 * JLayeredPane whose layers cover it for a layered panel, a JLabel, JButton or JTextField for the
 * controls, nothing for a button group. The Swing component is named after the component and shows
 * its properties as they are when it is made and at each update.
 */
public class SwingComponentRenderer implements WidgetComponentRenderer {
  private final WComponent component;
  private final JComponent production;

  public SwingComponentRenderer(WComponent component) {
    this.component = component;
    production = create(component.getKey());
    if (production != null) {
      production.setName(component.getName());
      update();
    }
  }

  @Override
  public void update() {
    if (production == null) {
      return;
    }
    production.setVisible((Boolean) component.getProperty("visible"));
    production.setEnabled((Boolean) component.getProperty("enabled"));
    String tip = (String) component.getProperty("toolTip");
    production.setToolTipText(tip.isEmpty() ? null : tip);
    if (production instanceof JLabel) {
      ((JLabel) production).setText((String) component.getProperty("text"));
    } else if (production instanceof AbstractButton) {
      ((AbstractButton) production).setText((String) component.getProperty("text"));
    } else if (production instanceof JTextField) {
      ((JTextField) production).setText((String) component.getProperty("text"));
      ((JTextField) production).setColumns((Integer) component.getProperty("columns"));
    }
  }

  private static JComponent create(String key) {
    switch (key) {
      case "layeredPanel":
        JLayeredPane pane = new JLayeredPane();
        pane.setLayout(new OverlayLayout(pane));
        return pane;
      case "label":
        return new JLabel();
      case "button":
        return new JButton();
      case "textField":
        return new JTextField();
      case "buttonGroup":
        return null;
      default:
        return new JPanel(new GridBagLayout());
    }
  }

  @Override
  public JComponent getProduction() {
    return production;
  }
}
