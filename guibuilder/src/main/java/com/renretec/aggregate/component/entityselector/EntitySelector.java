/*
 * Builds a JTree of a server's entities once, in the constructor, by listing contexts through the
 * controller recursively. A ContextException from any listing aborts construction. Each listed
 * record gives a kind and a name: kind "c" descends into a child context. Any other kind becomes
 * an entity node, with its comma-separated fields as children. Drag is enabled on the tree, and
 * getTreeDropLocationNode maps a tree drop location back to its EntityNode.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.RemoteServerController;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;

/**
 * The tree of a server's contexts with their variables (and fields), functions and events, read
 * once through the connection, to drag entities onto other components.
 */
public class EntitySelector extends JPanel
{
  private final RemoteServerController controller;
  private final JTree tree;

  public EntitySelector(RemoteServerController controller) throws ContextException
  {
    super(new BorderLayout());
    this.controller = controller;
    // The root node has the empty path, the label "/" and the reference ":".
    tree = new JTree(load("", "/"));
    tree.setDragEnabled(true);
    add(new JScrollPane(tree));
  }

  private EntityNode load(String path, String label) throws ContextException
  {
    EntityNode node = new EntityNode(label, new Reference(path + ":"));
    for (DataRecord r : controller.list(path))
    {
      String kind = r.getString("kind");
      String name = r.getString("name");
      if (kind.equals("c"))
      {
        // A child context's path is joined with a dot except directly under the root. For example,
        // "admin" under "users" becomes "users.admin", while "users" under the root stays "users".
        node.add(load(path.isEmpty() ? name : path + "." + name, name));
        continue;
      }
      // For example, a function "f1" in "users.admin" gets the reference "users.admin:f1()" and an
      // event gets "@". Any kind other than "f" or "e" gets no suffix.
      String suffix = kind.equals("f") ? "()" : kind.equals("e") ? "@" : "";
      EntityNode entity = new EntityNode(name + suffix, new Reference(path + ":" + name + suffix));
      // Field references are built from the bare name without its suffix. Splitting an empty
      // "fields" string yields one empty string, which the isEmpty check skips, so such an entity
      // has no children.
      for (String field : r.getString("fields").split(","))
      {
        if (!field.isEmpty())
        {
          entity.add(new EntityNode(field, new Reference(path + ":" + name + "$" + field)));
        }
      }
      node.add(entity);
    }
    return node;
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
      // The cast holds for the tree built by load, where every node is an EntityNode.
      return (EntityNode) ((JTree.DropLocation) location).getPath().getLastPathComponent();
    }
    return null;
  }
}
