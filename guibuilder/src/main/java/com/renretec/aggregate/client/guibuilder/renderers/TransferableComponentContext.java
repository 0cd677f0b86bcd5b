package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * A component of a work form being dragged, with the builder it comes from. The flavor is local to
 * this JVM, since the builder is compared by identity; other flavors give null.
 */
public class TransferableComponentContext implements Transferable {

    private static final DataFlavor FLAVOR = localFlavor(ComponentAndGUIBuilder.class);

    private final ComponentAndGUIBuilder data;

    public TransferableComponentContext(WComponentContext context, GUIBuilder guiBuilder) {
        data = new ComponentAndGUIBuilder(context, guiBuilder);
    }

    /**
     * A flavor that carries objects of the class (an array class too: the name is quoted) within
     * this JVM.
     */
    public static DataFlavor localFlavor(Class<?> cls) {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + cls.getName() + "\"", null, cls.getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static DataFlavor getFormComponentFlavor() {
        return FLAVOR;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) {
        return FLAVOR.equals(flavor) ? data : null;
    }

    public static class ComponentAndGUIBuilder {
        private final WComponentContext compContext;
        private final GUIBuilder guiBuilder;

        public ComponentAndGUIBuilder(WComponentContext compContext, GUIBuilder guiBuilder) {
            this.compContext = compContext;
            this.guiBuilder = guiBuilder;
        }

        public WComponentContext getCompContext() {
            return compContext;
        }

        public GUIBuilder getGuiBuilder() {
            return guiBuilder;
        }
    }
}
