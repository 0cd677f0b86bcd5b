/*
 * Offers the same dragged entities under two JVM-local flavors, one carrying references and one
 * carrying tree nodes, and a receiver asks for whichever it needs. The arrays are kept and handed
 * out exactly as the constructor received them.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.expression.Reference;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Entities dragged from the entity selector: their references and nodes, as arrays of the same
 * order. The flavors are local to this JVM; other flavors give null.
 */
public class TransferableReference implements Transferable
{
  /**
   * Both flavors are built once and compared with equals, so a receiver should ask with the
   * flavors returned by the two getters below.
   */
  private static final DataFlavor REFERENCE_FLAVOR = TransferableComponentContext.localFlavor(Reference[].class);
  private static final DataFlavor ENTITY_NODE_FLAVOR = TransferableComponentContext.localFlavor(EntityNode[].class);

  private final Reference[] references;
  private final EntityNode[] nodes;

  public TransferableReference(Reference[] references, EntityNode[] nodes)
  {
    this.references = references;
    this.nodes = nodes;
  }

  public static DataFlavor getReferenceFlavor()
  {
    return REFERENCE_FLAVOR;
  }

  public static DataFlavor getEntityNodeFlavor()
  {
    return ENTITY_NODE_FLAVOR;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors()
  {
    // The reference flavor is listed first, so a receiver that takes the first flavor gets the
    // references.
    return new DataFlavor[] { REFERENCE_FLAVOR, ENTITY_NODE_FLAVOR };
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    return REFERENCE_FLAVOR.equals(flavor) || ENTITY_NODE_FLAVOR.equals(flavor);
  }

  @Override
  public Object getTransferData(DataFlavor flavor)
  {
    // Gives back the constructor's own arrays, not copies; any other flavor yields null.
    return REFERENCE_FLAVOR.equals(flavor) ? references : ENTITY_NODE_FLAVOR.equals(flavor) ? nodes : null;
  }
}
