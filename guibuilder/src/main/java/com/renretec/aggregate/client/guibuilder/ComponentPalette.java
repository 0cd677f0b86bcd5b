/*
 * Builds a non-floating toolbar holding a one-row list of four component kinds and a clone mode
 * toggle. Dragging from the list copies a new TemplateComponent of the selected kind, wrapped as a
 * TransferableTemplateComponent. The toggle passes its state to the GUIBuilder on each click.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.widget.TemplateComponent;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;

/**
 * The builder's toolbar: the component kinds, dragged onto the work form or the tree to insert
 * one, and the clone mode switch.
 */
public class ComponentPalette extends JToolBar {

    private final JList<String> kinds = new JList<>(new String[] {"panel", "label", "button", "textField"});

    public ComponentPalette(final GUIBuilder guiBuilder) {
        setFloatable(false);
        kinds.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        kinds.setVisibleRowCount(1);
        kinds.setDragEnabled(true);
        kinds.setTransferHandler(new TransferHandler() {
            @Override
            public int getSourceActions(JComponent c) {
                // Only copying is offered, so a drag never removes a kind from the list.
                return COPY;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                // With nothing selected, no transferable is made, so no drag starts.
                return kinds.getSelectedValue() == null ? null : new TransferableTemplateComponent(new TemplateComponent(kinds.getSelectedValue()));
            }
        });
        add(kinds);
        addSeparator();
        JToggleButton clone = new JToggleButton(Pres.get().getString("gbCloneMode"));
        clone.addActionListener(e -> guiBuilder.setCloneMode(clone.isSelected()));
        add(clone);
    }

    public JList<String> getKinds() {
        return kinds;
    }
}
