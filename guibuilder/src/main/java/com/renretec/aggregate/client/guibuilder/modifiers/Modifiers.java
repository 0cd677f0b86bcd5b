package com.renretec.aggregate.client.guibuilder.modifiers;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.text.MessageFormat;
import java.util.List;

/**
 * How the builder adapts its windows to the kind of the selected component.
 */
public class Modifiers {

    private static final ButtonsAndMenusModifier DEFAULT = new ButtonsAndMenusModifier();

    /**
     * Every kind has the default modifier.
     */
    public static ButtonsAndMenusModifier buttonsAndMenus(WComponent component) {
        return DEFAULT;
    }

    /**
     * Fits the properties editor to the components it shows: each edit made there becomes a change
     * of the builder's template.
     */
    public static class ButtonsAndMenusModifier {

        public void customizeButtonsAndMenus(final GUIBuilder guiBuilder, final WComponentContext main, List<Context> slaves, PropertiesEditor editor) {
            editor.setChangeListener(e -> guiBuilder.getTemplateChangesManager().doSingleChange(
                    () -> MessageFormat.format(Pres.get().getString("gbEditProperties"), main.toString())));
        }
    }
}
