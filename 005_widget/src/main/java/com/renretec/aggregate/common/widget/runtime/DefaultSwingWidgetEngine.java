package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;

import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.SwingUtilities;

/**
 * Runs a widget in Swing: start has the viewer (createGEViewer) show the widget's components in
 * the main container; stop removes them and then calls afterEngineStopped. Both run on the event
 * thread (waiting for it when called from another thread); starting a running engine or stopping
 * a stopped one does nothing. A failure while showing goes to showErrorToClient.
 *
 * This engine shows the components with the properties the template holds; the server side of a
 * widget (contexts, caller, input, environment, script prefix, connector, thread pool, action
 * executor, script compiler) is taken for the subclasses and not used here.
 */
public abstract class DefaultSwingWidgetEngine implements WidgetEngine {
  private final String title;
  private final Frame parentFrame;
  private final WidgetTemplate widget;
  private AbstractSwingViewer viewer;

  public DefaultSwingWidgetEngine(String title, Frame parentFrame, ContextManager contextManager, Context defaultContext, CallerController caller,
      WidgetTemplate widget, DataTable input, Map<String, Object> environment, String uniqueScriptPrefix, RemoteConnector connector,
      ExecutorService ioThreadPool, ReferredActionExecutor actionExecutor, ScriptCompiler scriptCompiler) {
    this.title = title;
    this.parentFrame = parentFrame;
    this.widget = widget;
  }

  protected abstract AbstractSwingViewer createGEViewer();

  protected abstract void afterEngineStopped();

  protected abstract void showErrorToClient(String title, String message, Exception ex);

  protected abstract Container getMainContainer();

  public Frame getParentFrame() {
    return parentFrame;
  }

  public WidgetTemplate getWidget() {
    return widget;
  }

  @Override
  public void start() {
    onEventThread(() -> {
      if (viewer != null) {
        return;
      }
      viewer = createGEViewer();
      try {
        viewer.show();
      } catch (RuntimeException ex) {
        viewer.dispose();
        viewer = null;
        showErrorToClient(title, "Cannot show the widget: " + ex.getMessage(), ex);
      }
    });
  }

  @Override
  public void stop() {
    onEventThread(() -> {
      if (viewer == null) {
        return;
      }
      viewer.dispose();
      viewer = null;
      afterEngineStopped();
    });
  }

  private static void onEventThread(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException ex) {
      throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalStateException(ex.getCause());
    }
  }
}
