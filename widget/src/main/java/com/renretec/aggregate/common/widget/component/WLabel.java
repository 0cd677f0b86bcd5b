package com.renretec.aggregate.common.widget.component;

/**
 * A label ("label") showing its "text".
 */
public class WLabel extends WComponent {
  public WLabel() {
    super("label");
    defineProperty("text", "");
  }
}
