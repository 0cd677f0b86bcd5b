/*
 * Carries one TemplateComponent through a drag from the palette. It offers the component under a
 * single flavor, and drop targets can fetch that flavor from getTemplateComponentFlavor to test
 * for it.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.widget.TemplateComponent;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * A palette entry being dragged; other flavors give null.
 */
public class TransferableTemplateComponent implements Transferable {

    /**
     * A single flavor is shared by all instances, so an equals check against it recognises any
     * palette drag.
     */
    private static final DataFlavor FLAVOR = TransferableComponentContext.localFlavor(TemplateComponent.class);

    private final TemplateComponent component;

    public TransferableTemplateComponent(TemplateComponent component) {
        this.component = component;
    }

    public static DataFlavor getTemplateComponentFlavor() {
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
        // The stored component object itself is returned on a match.
        return FLAVOR.equals(flavor) ? component : null;
    }
}
