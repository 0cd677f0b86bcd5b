package com.renretec.aggregate.common.widget.component;

/**
 * A button ("button") showing its "text"; "buttonGroup" names the button group it belongs to, if
 * any.
 */
public class WButton extends WComponent {
  public WButton() {
    super("button");
    defineProperty("text", "");
    defineProperty("buttonGroup", "");
  }
}
