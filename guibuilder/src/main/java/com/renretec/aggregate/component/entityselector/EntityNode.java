package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.expression.Reference;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the entity selector's tree: a context ({@code path:}), a variable ({@code path:name},
 * with its fields {@code path:name$field} as children), a function ({@code path:name()}) or an event
 * ({@code path:name@}), shown by its label.
 */
public class EntityNode extends DefaultMutableTreeNode
{
  private final Reference reference;

  public EntityNode(String label, Reference reference)
  {
    super(label);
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
