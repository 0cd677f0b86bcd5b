/*
 * Shows a properties editor for the components selected in the GUI builder, inside an internal
 * frame whose docking key is "properties". showPropertiesForComponents splits the selection into
 * one main context and a list of slave contexts. runPropertiesEditor then either builds the editor
 * on first use or reloads the existing one with the new contexts, and titles the frame from the
 * resources tree's selected nodes. The editor is kept across selections, and once it exists
 * canShutdown and shutdown delegate to it.
 */
package com.renretec.aggregate.client.guibuilder;

import com.jidesoft.docking.DockingManager;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.guibuilder.modifiers.Modifiers;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PropertiesWindow extends InternalFrame
{

    private final GUIBuilder guiBuilder;
    private PropertiesEditor propertiesEditor;
	
	public PropertiesWindow(GUIBuilder guiBuilder, WindowLocation location)
	{
		super("properties", Pres.get().getString("gbProperties"), location, null, false, false, "cl_gui_builder_component_properties");
		this.guiBuilder = guiBuilder;
	}
	
	public void showPropertiesForComponents(Set<WComponentContext> components)
	{
	    // The first element the set's iterator returns becomes main, and the later ones become
	    // slaves, so which component is main follows the set's iteration order.
	    WComponentContext main = null;
	    List<Context> slaves = null;
	    
	    for (WComponentContext cCtx : components)
	    {
	        // A null entry ends the scan and discards any slaves gathered so far, but main keeps
	        // its value: for an order of A, B, null, main is A and there are no slaves.
	        if (cCtx == null)
	        {
	            slaves = null;
	            break;
	        }
	        if (main == null)
	        {
	            main = cCtx;
	        }
	        else
	        {
	            // The list is created lazily, so a single selection passes null slaves to the
	            // editor rather than an empty list.
	            if (slaves == null)
	                slaves = new LinkedList<>();
        	    slaves.add(cCtx);
	        }
	    }
	    
		// An empty selection, or a null first entry, clears the frame's content but still
		// refreshes its title.
		if (main == null)
		{
			setTitleAndMainComponent(getSelectedElementsPropsTitle(), null);			
		}
		else
		{
		    runPropertiesEditor(main, slaves);
		}
	}
	
	private void runPropertiesEditor(WComponentContext main, List<Context> slaves)
	{
	    // Only the first call constructs the editor and configures its model before run(). Later
	    // calls just swap the context and slaves and reload, so the settings made here carry over
	    // to every later selection.
	    if (propertiesEditor == null)
		{
	        
	        UserSettings userSettings = new UserSettings();
			propertiesEditor = new PropertiesEditor(guiBuilder.getDockableHolder(), main, slaves, userSettings, false, false, true, true, "default");
			propertiesEditor.getModel().setStatusesShown(true);
			propertiesEditor.getModel().setContextManager(guiBuilder.getServerContextManager());
			propertiesEditor.getModel().setDefaultContext(guiBuilder.getDefaultServerContext());
			propertiesEditor.getModel().setInstantTableSaving(true);
			propertiesEditor.getModel().setConnector(guiBuilder.getConnector());
			propertiesEditor.run();
		} else {
		    propertiesEditor.getModel().setContext(main);
		    propertiesEditor.getModel().setSlaves(slaves);
		    propertiesEditor.load();
		}
		
		// The steps from here on run on both paths, so the help id, reference resolvers and
		// buttons follow the current main component each time.
		setTitleAndMainComponent(getSelectedElementsPropsTitle(), propertiesEditor);
		propertiesEditor.getModel().setReferenceResolvers(guiBuilder.createReferenceResolvers());
		propertiesEditor.getModel().setHelpId(main.getComponent().getHelpId());
		Modifiers.buttonsAndMenus(main.getComponent()).customizeButtonsAndMenus(guiBuilder, main, slaves, propertiesEditor);
		
		// The dockable frame is brought up only when the work form frame is not maximized, this
		// frame is hidden or not showing, and the docking frame is not already displayable.
		if (!guiBuilder.getWorkFormFrame().isMaximized() && (this.isHidden() || !this.isShowing()))
		{
		    DockingManager dm = guiBuilder.getDockableHolder().getDockingManager();
		    
		    if (!dm.getFrame("properties").isDisplayable())
		    	dm.showFrame("properties", false);
		}
	    
	}
	
	/**
	 * Once the editor exists, its answer replaces the frame's own check.
	 */
	@Override
	  public boolean canShutdown()
	  {
	    if (propertiesEditor != null)
	    {
	    	return propertiesEditor.canShutdown();
	    }
	    
	    return super.canShutdown();
	  }

	  /**
	   * The editor is shut down before the frame itself.
	   */
	  @Override
	  public void shutdown()
	  {
	    if (propertiesEditor != null)
	    {
	    	propertiesEditor.shutdown();
	    }
	    
	    super.shutdown();
	  } 

    /**
     * The title is the localized prefix, ": ", and the printed set of selected resource nodes.
     */
    private String getSelectedElementsPropsTitle()
    {
        return Pres.get().getString("gbPropertiesFor") + ": " + StringUtils.print(guiBuilder.getResourcesFrame().getResTree().getSelectedResourceNodes());
    }

}
