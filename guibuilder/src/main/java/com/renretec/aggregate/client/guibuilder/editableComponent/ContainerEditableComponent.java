/*
 * Takes dropped components into a non-grid container as one change run by the target builder's
 * changes manager. The view refresh and the save therefore happen once, after all elements are
 * handled. Each element is either cloned into this container or moved. A move shifts its tree node
 * from the source model to the target model, takes the component out of its parent in the source
 * template, and adds it here.
 */
package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.Change;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.List;

/**
 * The editable component of a container whose children all sit alike (a layered panel's layers):
 * imported components get the default constraints of its layout, and there is nothing to tidy.
 */
public class ContainerEditableComponent extends AbstractContainerEditableComponent {

    public ContainerEditableComponent(AbstractEditorRenderer renderer) {
        super(renderer);
    }

    protected WContainer getContainer() {
        return (WContainer) getRenderer().getComponent();
    }

    @Override
    public void importElements(final List<WComponentContext> els, final WComponentContext dragged, final GUIBuilder sourceGuiBuilder, final GUIBuilder targetGuiBuilder) {
        targetGuiBuilder.getTemplateChangesManager().doSingleChange(new Change() {
            @Override
            public String invoke() {
                for (WComponentContext el : els) {
                    // Constraints are worked out for each element from its own kind and this
                    // container's layout, with no hint.
                    WConstraints cs = getChildDefaultConstraints(el.getComponent().getKey(), null);
                    if (targetGuiBuilder.isCloneMode()) {
                        // In clone mode the original stays where it is, and continue skips the
                        // move steps.
                        targetGuiBuilder.cloneWithChildren(el, sourceGuiBuilder, getContainer(), cs, true);
                        continue;
                    }
                    // The node is found by name in the source model, and the new parent by this
                    // container's name in the target model.
                    targetGuiBuilder.getResourcesFrame().getResTree().getTreeModel().moveChildResource(el.getName(), getContainer().getName(),
                            sourceGuiBuilder.getResourcesFrame().getResTree().getTreeModel());
                    // The component leaves its old parent before being added, so it sits in only
                    // one container even when source and target are the same builder.
                    WidgetUtils.getComponentParent(el.getComponent(), sourceGuiBuilder.getWidget()).remove(el.getComponent());
                    getContainer().add(el.getComponent(), cs);
                }
                // doSingleChange logs this text, and dragged is shown by its toString.
                return Pres.get().getString(targetGuiBuilder.isCloneMode() ? "gbCloneComponents" : "gbMoveComponent") + ": '" + dragged + "'";
            }
        });
    }

    @Override
    public void cleanContainer() {
    }

    @Override
    public WConstraints getChildDefaultConstraints(String key, Object hint) {
        return WidgetUtils.getComponentDefaultConstraints(key, getContainer().getLayout());
    }
}
