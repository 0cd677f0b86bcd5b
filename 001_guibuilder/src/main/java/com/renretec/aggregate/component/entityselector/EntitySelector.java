package com.renretec.aggregate.component.entityselector;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;

/**
 * A tree of entities (EntityNodes) to drag onto other components.
 */
public class EntitySelector extends JPanel
{
  private final JTree tree;

  public EntitySelector(EntityNode root)
  {
    super(new BorderLayout());
    tree = new JTree(root);
    tree.setDragEnabled(true);
    add(new JScrollPane(tree));
  }

  public JTree getTree()
  {
    return tree;
  }

  /**
   * The node a drop onto the tree lands on; null if none.
   */
  public EntityNode getTreeDropLocationNode(TransferHandler.DropLocation location)
  {
    if (location instanceof JTree.DropLocation && ((JTree.DropLocation) location).getPath() != null)
    {
      return (EntityNode) ((JTree.DropLocation) location).getPath().getLastPathComponent();
    }
    return null;
  }
}
