package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.component.WComponent;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runs the edits of one builder's template: each change is made, the work form is brought up to
 * date with the template, and the template is saved, unless saves are stopped.
 */
public class TemplateChangesManager {

    private final GUIBuilder guiBuilder;
    private final Set<WComponent> deferred = new LinkedHashSet<>();
    private boolean stopSaves;

    public TemplateChangesManager(GUIBuilder guiBuilder) {
        this.guiBuilder = guiBuilder;
    }

    /**
     * A RuntimeException from the change is logged and shown; what it changed before failing is
     * still shown and saved.
     */
    public void doSingleChange(Change change) {
        try {
            Log.GUIBUILDER.debug("Change: " + change.invoke());
        } catch (RuntimeException ex) {
            guiBuilder.showError(Pres.get().getString("gbChangeError"), ex);
        }
        guiBuilder.getViewer().refresh();
        if (!stopSaves) {
            guiBuilder.save();
        }
        for (WComponent c : deferred) {
            if (guiBuilder.getComponentRenderer(c.getName()) != null) {
                guiBuilder.getComponentRenderer(c.getName()).getEditableComponent().revalidate();
            }
        }
        deferred.clear();
        guiBuilder.getWorkPane().repaint();
    }

    /**
     * The component's size is revalidated once the running change is done.
     */
    public void deferComponentSizeRevalidation(WComponent component) {
        deferred.add(component);
    }

    public void setStopSaves(boolean stopSaves) {
        this.stopSaves = stopSaves;
    }
}
