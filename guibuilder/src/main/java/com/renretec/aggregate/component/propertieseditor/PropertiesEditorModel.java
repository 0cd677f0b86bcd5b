package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.common.component.datatableeditor.DataTableEditorModel;
import com.renretec.aggregate.common.context.Context;

import java.util.Collections;
import java.util.List;

/**
 * A table editor model whose main context is edited together with slave contexts (never null
 * here: none is an empty list).
 */
public class PropertiesEditorModel extends DataTableEditorModel
{
  private List<Context> slaves = Collections.emptyList();

  public List<Context> getSlaves()
  {
    return slaves;
  }

  public void setSlaves(List<Context> slaves)
  {
    this.slaves = slaves != null ? slaves : Collections.<Context>emptyList();
  }

  /**
   * This editor evaluates no expressions and shows no statuses: the next two change nothing.
   */
  public void setDefaultContext(Context defaultContext)
  {
  }

  public void setStatusesShown(boolean statusesShown)
  {
  }
}
