package com.renretec.aggregate.client.guibuilder;

import java.awt.datatransfer.Transferable;

/**
 * A renderer's own handling of a drop onto its component.
 */
public interface CustomTransferHandler {

    boolean canImport(Transferable t);

    void doImport(Transferable t);
}
