// Stand-in for the server's query class (the server the web service runs inside is not part of this code):
// the format of the input of a queries context's "create" function.
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class Query
{
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    FORMAT.addField(FieldFormat.create("<name><S>"));
    FORMAT.addField(FieldFormat.create("<description><S><F=N>"));
  }
}
