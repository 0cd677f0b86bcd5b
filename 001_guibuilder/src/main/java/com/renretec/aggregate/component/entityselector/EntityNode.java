package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.expression.Reference;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the entity selector's tree: one entity, by its reference.
 */
public class EntityNode extends DefaultMutableTreeNode
{
  private final Reference reference;

  public EntityNode(Reference reference)
  {
    super(reference.getImage());
    this.reference = reference;
  }

  public Reference getReference()
  {
    return reference;
  }

  /**
   * A new reference to the same entity.
   */
  public Reference createReference()
  {
    return new Reference(reference.getImage());
  }
}
