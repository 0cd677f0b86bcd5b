package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.binding.Binding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One component of a widget template: its kind (key), its name (unique in the template), its
 * properties and its bindings. Each kind defines its properties with a default value, whose class
 * (String, Integer or Boolean) is the property's type; every kind has "visible", "enabled" and
 * "toolTip". A binding's target names a property of this component.
 */
public class WComponent {
  private final String key;
  private String name;
  private final Map<String, Object> properties = new LinkedHashMap<>();
  private final List<Binding> bindings = new ArrayList<>();

  protected WComponent(String key) {
    this.key = key;
    defineProperty("visible", Boolean.TRUE);
    defineProperty("enabled", Boolean.TRUE);
    defineProperty("toolTip", "");
  }

  protected final void defineProperty(String property, Object defaultValue) {
    properties.put(property, defaultValue);
  }

  public String getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The properties in the order the kind defines them, read-only.
   */
  public Map<String, Object> getProperties() {
    return Collections.unmodifiableMap(properties);
  }

  public Object getProperty(String property) {
    if (!properties.containsKey(property)) {
      throw new IllegalArgumentException("No property '" + property + "' in " + key + " '" + name + "'");
    }
    return properties.get(property);
  }

  /**
   * The value must be non-null and of the property's type.
   */
  public void setProperty(String property, Object value) {
    Object old = getProperty(property);
    if (value == null || value.getClass() != old.getClass()) {
      throw new IllegalArgumentException("Property '" + property + "' of " + key + " '" + name + "' takes a " + old.getClass().getSimpleName() + ", not " + value);
    }
    properties.put(property, value);
  }

  public List<Binding> getBindings() {
    return bindings;
  }

  public String getHelpId() {
    return "wc_" + key;
  }

  public boolean isContainer() {
    return false;
  }

  /**
   * Headless components (button groups) have no Swing component of their own.
   */
  public boolean isHeadless() {
    return false;
  }

  /**
   * A dependent container (a layer) lives only inside its holder (a layered panel).
   */
  public boolean isDependentContainer() {
    return false;
  }

  public boolean isDependentContainerHolder() {
    return false;
  }

  @Override
  public String toString() {
    return key + " '" + name + "'";
  }
}
