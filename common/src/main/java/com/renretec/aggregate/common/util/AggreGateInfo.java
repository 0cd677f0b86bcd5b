package com.renretec.aggregate.common.util;

import com.thoughtworks.xstream.XStream;

/**
 * The newest version as the download server sends it, e.g.
 * {@code <aggregateInfo><version>5.61.21</version></aggregateInfo>} (read and written by XSTREAM).
 */
public class AggreGateInfo
{
  public static final XStream XSTREAM = new XStream();

  static
  {
    XSTREAM.alias("aggregateInfo", AggreGateInfo.class);
    XSTREAM.allowTypes(new Class[] {AggreGateInfo.class});
  }

  private String version;

  public AggreGateInfo(String version)
  {
    this.version = version;
  }

  public String getVersion()
  {
    return version;
  }
}
