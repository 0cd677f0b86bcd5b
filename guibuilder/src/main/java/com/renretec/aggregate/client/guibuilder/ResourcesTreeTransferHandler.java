/*
 * Handles drag-and-drop and paste for the GUI builder's resources tree. On export, the first
 * selected node's component context is wrapped in a TransferableComponentContext. On import, the
 * target node comes from the drop location or from the current tree selection. The data is then
 * tried in this order: entity references, template components, and dragged form components. A
 * renderer's custom handler may take over a form component; otherwise a container target imports
 * the elements and any other target copies properties. canImport follows a similar order to decide
 * acceptance and may change the drop action on the way.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.TransferableReference;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class ResourcesTreeTransferHandler extends TransferHandler
{

  private final GUIBuilder guiBuilder;

  public ResourcesTreeTransferHandler(GUIBuilder guiBuilder)
  {
    this.guiBuilder = guiBuilder;
  }

  @Override
  protected Transferable createTransferable(JComponent c)
  {
    // A null result means nothing on the tree can be exported, so no transfer starts.
    WComponentContext ctx = exportComponentContext(guiBuilder, c);
    if (ctx != null)
    {
      return new TransferableComponentContext(ctx, guiBuilder);
    }
    
    return null;
  }
  
  @Override
  public int getSourceActions(JComponent c)
  {
    // Both actions are offered; canImport may force COPY while clone mode is on.
    return COPY_OR_MOVE;
  }
  
  @Override
  public boolean importData(TransferHandler.TransferSupport info)
  {
    if (canImport(info))
    {
    	TemplateResourcesTreeModel.TemplateResourceNode node;
        
        try
        {
        	// A paste (non-drop) targets the current tree selection, as in canImport.
        	node = info.isDrop() ? getTreeDropLocationNode(info.getDropLocation()) : (TemplateResourcesTreeModel.TemplateResourceNode) guiBuilder.getResourcesFrame().getResTree().getLastSelectedPathComponent();
        	
        	// The viewer finds the target component by the node's resource ID, the same key the
        	// tree uses.
        	WComponentContext compContext = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());
        	
        	/*Entity reference transfer*/
        	Reference[] refs = (Reference[]) info.getTransferable().getTransferData(TransferableReference.getReferenceFlavor());
        	// References take priority; when present, the matching entity nodes are read from
        	// their own flavor, and nothing else in the transfer is imported.
        	if (refs != null && refs.length > 0)
        	{
        		GUIEngineUtilities.importEntityReference(compContext, refs, guiBuilder, 
        			(EntityNode[])info.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor()));
        		return true;
        	}
      
        	// The template import runs first. If the transfer carries no form component, the
        	// import ends here and reports success.
        	ComponentTransferHelper.importTemplateComponent(guiBuilder, info, node);
      
        	TransferableComponentContext.ComponentAndGUIBuilder  compAndGUI = (TransferableComponentContext.ComponentAndGUIBuilder)info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
        	if(compAndGUI == null)
        		return true;

        	AbstractEditorRenderer thisRenderer = guiBuilder.getViewer().getComponentRenderer(compContext);
        	// Only the transfer's first flavor is used to look up the renderer's custom handler.
        	CustomTransferHandler cHandler = thisRenderer.getCustomTransferHandler(info.getTransferable().getTransferDataFlavors()[0]);
        	if(cHandler == null)
        	{
        		WComponentContext importedEl = compAndGUI.getCompContext();
        		GUIBuilder sourceGuiBuilder = compAndGUI.getGuiBuilder();
               
        		// Container
        		if(compContext.getComponent().isContainer() && !compContext.getComponent().isDependentContainerHolder())
        		{
        			ContainerEditorRenderer rend = (ContainerEditorRenderer)thisRenderer;
        			List<WComponentContext> els = new LinkedList<>();
        			for(TemplateResourcesTreeModel.TemplateResourceNode nextImported : sourceGuiBuilder.getWorkPane().getSelectedNodes())
        			{
        				WComponentContext el = sourceGuiBuilder.getViewer().getComponentContextByName(nextImported.getResource().getID());
        				els.add(el);
        			}
        			((AbstractContainerEditableComponent)rend.getEditableComponent()).importElements(els, importedEl, sourceGuiBuilder, guiBuilder);
        			return true;
        		}
        		else
        		{
        			// A non-container target takes the dragged component's properties instead of
        			// receiving it as a child.
        			ComponentTransferHelper.replicateProperties(compContext, importedEl, guiBuilder);
        			return true;
        		}
        	}
            
        	cHandler.doImport(info.getTransferable());
        	return true;
        } catch (UnsupportedFlavorException ex)
        {
        	return false;
        } catch(IOException ex)
        {
        	return false;
        }
    }
    
    return false;
  }

  @Override
  public boolean canImport(TransferHandler.TransferSupport info)
  {
    // For a paste there is no drop location, so the target is the last component of the tree's
    // selection path.
    TemplateResourcesTreeModel.TemplateResourceNode node;
    TreePath dropPath;
    if (info.isDrop())
    {
      node = getTreeDropLocationNode(info.getDropLocation());
      dropPath = ((JTree.DropLocation) info.getDropLocation()).getPath();
    }
    else
    {
      dropPath = guiBuilder.getResourcesFrame().getResTree().getSelectionPath();
      node = dropPath == null ? null : (TemplateResourcesTreeModel.TemplateResourceNode) dropPath.getLastPathComponent();
    }
    
    // A transfer that offers no flavors is rejected before any target checks.
    if ((info.getTransferable() == null) || (info.getTransferable().getTransferDataFlavors().length <= 0))
    {
      return false;
    }
    
    // The drop action may change here even if the transfer is rejected below.
    GUIEngineUtilities.changeDropAction(info, guiBuilder);
    
    if ((node != null) && (dropPath != null))
    {
        
	try
	{
	  // Form component data is checked first. Any exception while reading it, or while checking
	  // it, rejects the transfer outright.
	  TransferableComponentContext.ComponentAndGUIBuilder  transferData = (TransferableComponentContext.ComponentAndGUIBuilder)info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());	
	  if(transferData != null)
	  {
	  	AbstractEditorRenderer rend = guiBuilder.getViewer().getComponentRenderer(node.getResource().getID());
	  	CustomTransferHandler cHandler = rend.getCustomTransferHandler(info.getTransferable().getTransferDataFlavors()[0]);
	  	if(cHandler != null)
	  		return cHandler.canImport(info.getTransferable());
	          
	  	// Clone mode forces COPY, and the check below limits cloning to container targets.
	  	if(guiBuilder.isCloneMode())
	  		info.setDropAction(COPY);
	          
	  	WComponentContext thisElement = rend.getComponentContext();
	  	WComponentContext importedEl = transferData.getCompContext();
	  	// The general rule for moving or copying an element is shared with grid cell transfers and
	  	// gets both the source and target builders.
	  	boolean answer = GridContainerCellTransferHandler.canImportElement(importedEl, thisElement, transferData.getGuiBuilder(), guiBuilder);

          	if(!thisElement.getComponent().isContainer() && guiBuilder.isCloneMode())
            	answer = false;
	  	return answer;
	      }
          } catch(Exception e) {
          	return false;
          }
          
          // Each flavor is tried as references (the first one). The first non-null one decides: it is
          // accepted only if it would create at least one binding. Read failures are swallowed, so
          // the loop falls through to the key checks.
          DataFlavor[] df = info.getDataFlavors();
          for (int i=0; i< df.length; i++)
          {
          	try
          	{
          		Reference ref = ((Reference[])info.getTransferable().getTransferData(df[i]))[0];
          		if(ref != null)
          		{
          			EntityNode en = ((EntityNode[])info.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor()))[0];
          			WComponent comp = WidgetUtils.getComponentByName(guiBuilder.getWidget(), node.getResource().getID());
          			AbstractEditorRenderer<?, ?, ?, ?> rend = guiBuilder.getViewer().getComponentRenderer(comp.getName());
                    		
          			// Bindings are joined with "<br>", so an empty string means the reference
          			// would create no binding.
          			String bindingsList = guiBuilder.printBindingsAsList(((EditorRendererSupport)rend.getRendererSupport()).getCreatedBindings(ref, en), "<br>");
          			if(bindingsList.length() != 0)
          				return true;
          			else
          				return false;
              		}
          	} catch(Exception e){
          	}


          	// Button group nodes and dependent container holders reject the transfer at the first
          	// flavor that reaches this check.
          	String key = node.getKey();
          	if (key.equals(TemplateResourcesTreeModel.BUTTON_GROUPS) || (WidgetComponentFactory.get(key).isDependentContainerHolder()))
          	{
          		return false;
          	}
          
          	// A template component dropped on a container is accepted unless the container's
          	// custom handler decides otherwise.
          	if (df[i].equals(TransferableTemplateComponent.getTemplateComponentFlavor()) && WidgetComponentFactory.get(key).isContainer())
          	{
          		String container = node.getResource().getID();
          		
          		AbstractEditorRenderer rend = guiBuilder.getViewer().getComponentRenderer(container);
          		CustomTransferHandler cHandler = rend.getCustomTransferHandler(info.getTransferable().getTransferDataFlavors()[0]);
          		if(cHandler != null)
          			return cHandler.canImport(info.getTransferable());
              
          		return true;
          	}
          }
    	}
    
      	// Reached when no target node is known or no flavor was accepted.
      	return false;
  }

  /**
   * Only the first selected node is exported, even when several are selected.
   */
  public static WComponentContext exportComponentContext(GUIBuilder guiBuilder, JComponent c)
  {
    ResourcesTree resTree = (ResourcesTree) c;
    LinkedHashSet<TemplateResourcesTreeModel.TemplateResourceNode> nodes = resTree.getSelectedResourceNodes();
    TemplateResourcesTreeModel.TemplateResourceNode firstNode = null;
    
    for (Iterator it = nodes.iterator(); it.hasNext();)
    {
      TemplateResourcesTreeModel.TemplateResourceNode node = (TemplateResourcesTreeModel.TemplateResourceNode) it.next();
      firstNode = node;
      break;
    }
    
    if (firstNode == null)
      return null;

    String id = firstNode.getResource().getID();
    
    WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(id);
    
    // A component that is not headless is returned at once. A headless one is exported only if it
    // is not a dependent container, its id is not empty and the viewer has a renderer for it.
    if (ctx != null && !ctx.getComponent().isHeadless())
      return ctx;
    
    if ((ctx == null) || (ctx.getComponent() == null) || ctx.getComponent().isDependentContainer() || "".equals(id))
      return null;

    AbstractEditorRenderer renderer = guiBuilder.getViewer().getComponentRenderer(id);
    if (renderer == null)
      return null;
    
    return ctx;
  }

  /**
   * Returns null for a non-tree drop location or for a drop that is not over any path.
   */
  private TemplateResourcesTreeModel.TemplateResourceNode getTreeDropLocationNode(TransferHandler.DropLocation dl)
  {
    if ((dl instanceof JTree.DropLocation) && (((JTree.DropLocation) dl).getPath() != null))
    {
      return (TemplateResourcesTreeModel.TemplateResourceNode) ((JTree.DropLocation) dl).getPath().getLastPathComponent();
    }
    return null;
  }
    
}
