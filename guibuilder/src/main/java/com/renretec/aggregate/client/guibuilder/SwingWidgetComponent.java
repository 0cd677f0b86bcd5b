/*
 * Parses a widget template and runs it in a Swing widget engine, using this component as the
 * engine's main container. start and shutdown forward to the engine's start and stop. When the
 * engine stops, the internal frame passed to setFrame is removed on the event dispatch thread, but
 * only if it is still the frame registered under its key. Errors from the engine are shown
 * relative to its parent frame at warning level.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingViewer;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingWidgetEngine;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;
import com.renretec.aggregate.common.script.ScriptCompiler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Level;

public class SwingWidgetComponent extends DmfComponent
{
  private final WidgetEngine engine;
  
  private InternalFrame internalFrame = null;

  public SwingWidgetComponent(final String title, final Frame parentFrame, ContextManager cm, Context defaultContext, CallerController caller, String template,
                              final DataTable input, Map<String, Object> environment, final String uniqueScriptPrefix, final RemoteConnector connector,
                              final ReferredActionExecutor actionExecutor, ScriptCompiler scriptCompiler)
  {
    // A template that fails to parse is rethrown as IllegalArgumentException with the cause
    // attached, so construction fails before any engine exists.
    WidgetTemplate widgetTemplate;
    try
    {
      widgetTemplate = WidgetExport.importWidget(template);
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException("Failed to parse widget template: " + ex.getMessage(), ex);
    }

    // The anonymous subclass supplies the viewer, the cleanup after stopping, error display and
    // the container the widget renders into.
    engine = new DefaultSwingWidgetEngine(title, parentFrame, cm, defaultContext, caller, widgetTemplate, input, environment, uniqueScriptPrefix, connector,
            ComponentHelper.getIoThreadPool(), actionExecutor, scriptCompiler)
    {
      @Override
      protected AbstractSwingViewer createGEViewer()
      {
        return new DefaultSwingViewer(this);
      }

      
      @Override
      protected void afterEngineStopped() 
      {
        // Posting the removal with invokeLater keeps frame changes on the Swing thread, whichever
        // thread stops the engine.
        SwingUtilities.invokeLater(new Runnable()
        {
          
          @Override
          public void run()
          {
            if (internalFrame != null)
            {
              InternalFrame oldFrame = ClientUtils.findFrame(internalFrame.getKey());
              // The identity check leaves alone a different frame that has since been registered
              // under the same key.
              if(internalFrame == oldFrame)
                ClientUtils.removeFrame(internalFrame.getKey());
            }
          }
        });
        
      }

      
      @Override
      protected void showErrorToClient(String title, String message, Exception ex)
      {
        ClientUtils.showError(getParentFrame(), Level.WARN, title, message, ex);
      }

      @Override
      protected Container getMainContainer()
      {
        // The widget is rendered into this component, whose BorderLayout is set once the engine
        // has been created.
        return SwingWidgetComponent.this;
      }
    };

    setLayout(new BorderLayout());
  }

  @Override
  public void shutdown()
  {
    engine.stop();
  }

  public void start()
  {
    engine.start();
  }

  public WidgetEngine getEngine()
  {
    return engine;
  }

  /**
   * The frame is read only when the engine stops; if none was set, nothing is removed.
   */
  public void setFrame(InternalFrame frame)
  {
    this.internalFrame = frame;
  }
}
