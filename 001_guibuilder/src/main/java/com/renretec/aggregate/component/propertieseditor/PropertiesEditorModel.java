package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.util.RemoteConnector;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a properties editor edits: the main context, the slave contexts edited with it (never null
 * here: none is an empty list), and the settings of the editor.
 */
public class PropertiesEditorModel
{
  private Context context;
  private List<Context> slaves = Collections.emptyList();
  private ContextManager contextManager;
  private Context defaultContext;
  private RemoteConnector connector;
  private Map<String, ReferenceResolver> referenceResolvers;
  private boolean statusesShown;
  private boolean instantTableSaving;
  private String helpId;

  public Context getContext()
  {
    return context;
  }

  public void setContext(Context context)
  {
    this.context = context;
  }

  public List<Context> getSlaves()
  {
    return slaves;
  }

  public void setSlaves(List<Context> slaves)
  {
    this.slaves = slaves != null ? slaves : Collections.<Context>emptyList();
  }

  public void setContextManager(ContextManager contextManager)
  {
    this.contextManager = contextManager;
  }

  public void setDefaultContext(Context defaultContext)
  {
    this.defaultContext = defaultContext;
  }

  public void setConnector(RemoteConnector connector)
  {
    this.connector = connector;
  }

  public void setReferenceResolvers(Map<String, ReferenceResolver> referenceResolvers)
  {
    this.referenceResolvers = referenceResolvers;
  }

  public void setStatusesShown(boolean statusesShown)
  {
    this.statusesShown = statusesShown;
  }

  /**
   * The editor writes each edit to the contexts at once either way.
   */
  public void setInstantTableSaving(boolean instantTableSaving)
  {
    this.instantTableSaving = instantTableSaving;
  }

  public String getHelpId()
  {
    return helpId;
  }

  public void setHelpId(String helpId)
  {
    this.helpId = helpId;
  }
}
