package com.renretec.aggregate.common.widget;

/**
 * A palette entry: the kind of component (its WidgetComponentFactory key) that dropping it creates.
 */
public class TemplateComponent {
  private final String key;

  public TemplateComponent(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
