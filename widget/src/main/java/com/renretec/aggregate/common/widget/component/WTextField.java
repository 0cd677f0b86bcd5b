package com.renretec.aggregate.common.widget.component;

/**
 * A one-line text field ("textField") holding its "text", "columns" wide (0: as wide as its cell
 * makes it).
 */
public class WTextField extends WComponent {
  public WTextField() {
    super("textField");
    defineProperty("text", "");
    defineProperty("columns", 0);
  }
}
