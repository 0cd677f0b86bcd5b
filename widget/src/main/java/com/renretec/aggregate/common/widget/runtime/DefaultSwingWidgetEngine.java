package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;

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
 * Once the components are shown, start evaluates each shown component's bindings (the target is a
 * property of that component) with an Evaluator over the context manager, default context and
 * caller, the input table as its default table and the environment under the "env" schema. The
 * evaluations run on the thread pool (in the calling thread when it is null); each result is set
 * on the component's property and on its Swing component on the event thread. A binding that
 * fails goes to showErrorToClient; the others still apply. Results that arrive after stop are
 * discarded. The script prefix, connector, action executor and script compiler are not used.
 */
public abstract class DefaultSwingWidgetEngine implements WidgetEngine {
  private final String title;
  private final Frame parentFrame;
  private final WidgetTemplate widget;
  private final ContextManager contextManager;
  private final Context defaultContext;
  private final CallerController caller;
  private final DataTable input;
  private final Map<String, Object> environment;
  private final ExecutorService ioThreadPool;
  private AbstractSwingViewer viewer;

  public DefaultSwingWidgetEngine(String title, Frame parentFrame, ContextManager contextManager, Context defaultContext, CallerController caller,
      WidgetTemplate widget, DataTable input, Map<String, Object> environment, String uniqueScriptPrefix, RemoteConnector connector,
      ExecutorService ioThreadPool, ReferredActionExecutor actionExecutor, ScriptCompiler scriptCompiler) {
    this.title = title;
    this.parentFrame = parentFrame;
    this.widget = widget;
    this.contextManager = contextManager;
    this.defaultContext = defaultContext;
    this.caller = caller;
    this.input = input;
    this.environment = environment;
    this.ioThreadPool = ioThreadPool;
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
    AbstractSwingViewer[] shown = new AbstractSwingViewer[1];
    onEventThread(() -> {
      if (viewer != null) {
        return;
      }
      viewer = createGEViewer();
      try {
        viewer.show();
        shown[0] = viewer;
      } catch (RuntimeException ex) {
        viewer.dispose();
        viewer = null;
        showErrorToClient(title, "Cannot show the widget: " + ex.getMessage(), ex);
      }
    });
    if (shown[0] != null) {
      evaluateBindings(shown[0]);
    }
  }

  private void evaluateBindings(AbstractSwingViewer shown) {
    Evaluator evaluator = new Evaluator(contextManager, defaultContext, input, caller);
    EvaluationEnvironment env = new EvaluationEnvironment();
    if (environment != null) {
      environment.forEach(env::setVariable);
    }
    for (Map.Entry<WComponent, WidgetComponentRenderer> entry : shown.getRenderers().entrySet()) {
      for (Binding binding : entry.getKey().getBindings()) {
        Runnable task = () -> evaluate(shown, entry.getKey(), entry.getValue(), binding, evaluator, env);
        if (ioThreadPool != null) {
          ioThreadPool.execute(task);
        } else {
          task.run();
        }
      }
    }
  }

  private void evaluate(AbstractSwingViewer shown, WComponent component, WidgetComponentRenderer renderer, Binding binding, Evaluator evaluator,
      EvaluationEnvironment env) {
    Object value;
    try {
      value = evaluator.evaluate(new Expression(binding.getExpression()), env);
    } catch (Exception ex) {
      showBindingError(shown, component, binding, ex);
      return;
    }
    SwingUtilities.invokeLater(() -> {
      if (viewer != shown) {
        return;
      }
      try {
        component.setProperty(binding.getTarget(), value);
        renderer.update();
      } catch (RuntimeException ex) {
        showBindingError(shown, component, binding, ex);
      }
    });
  }

  private void showBindingError(AbstractSwingViewer shown, WComponent component, Binding binding, Exception ex) {
    SwingUtilities.invokeLater(() -> {
      if (viewer == shown) {
        showErrorToClient(title, "Cannot apply binding " + binding + " of " + component + ": " + ex.getMessage(), ex);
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
