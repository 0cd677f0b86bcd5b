/*
 * Registers each component kind once, when the class loads, and hands out fresh instances by key
 * or by class. The static block calls kind for each class, which builds one instance to learn its
 * key and fills both maps. get by class maps the class to its key and then goes through get by
 * key, so both paths share the same suppliers.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WLayer;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WTextField;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The component kinds, by key and by class. Each get returns a new, unnamed component of the kind
 * with its default properties, or null for an unknown kind.
 */
public class WidgetComponentFactory {
  /**
   * LinkedHashMap keeps the registration order of the static block; a later kind with the same key
   * replaces the earlier supplier.
   */
  private static final Map<String, Supplier<WComponent>> KINDS = new LinkedHashMap<>();
  private static final Map<Class<?>, String> KEYS = new LinkedHashMap<>();

  static {
    kind(WRootPanel.class, WRootPanel::new);
    kind(WPanel.class, WPanel::new);
    kind(WLayeredPanel.class, WLayeredPanel::new);
    kind(WLayer.class, WLayer::new);
    kind(WButtonGroup.class, WButtonGroup::new);
    kind(WLabel.class, WLabel::new);
    kind(WButton.class, WButton::new);
    kind(WTextField.class, WTextField::new);
  }

  private static void kind(Class<?> cls, Supplier<WComponent> supplier) {
    // The key comes from a built instance, not from the class, so each kind is filed under
    // whatever key its constructor passes to super.
    String key = supplier.get().getKey();
    KINDS.put(key, supplier);
    KEYS.put(cls, key);
  }

  public static WComponent get(String key) {
    Supplier<WComponent> s = KINDS.get(key);
    // A new instance on every call, so callers can name and change it without touching any other
    // component.
    return s == null ? null : s.get();
  }

  public static WComponent get(Class<? extends WComponent> cls) {
    // An unregistered class maps to a null key, and KINDS.get(null) returns null, so the result is
    // null as for an unknown key.
    return get(KEYS.get(cls));
  }
}
