/*
 * Asks a remote server for the latest product version, compares it with the fixed running version,
 * and can offer the user a download. The reply is parsed from XML, versions are compared as
 * integers from Util.parseVersion, and any failure is logged and turns into a null result.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;

import java.awt.Desktop;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class AggreGateVersionChecker
{
  public static final String NAME = "version";

  private static final int VERSION_INFO_READ_TIMEOUT = 1000;
  private static final int VERSION_INFO_CONNECTION_TIMEOUT = 2000;

  /**
   * Returns the newest version even when it is not newer than the running one; callers can pass an
   * earlier result back to avoid repeated dialogs.
   */
  public static Integer check(final String product, final boolean allowDialog, final Integer lastNewVersionReported, final boolean firstLaunch)
  {
    try
    {
      // Creating URL connection
      String spec = Cres.get().getString("urlDownloads") + NAME;
      spec += "?product=" + product;
      spec += "&version=" + "4.50.05";
      spec += "&first=" + (firstLaunch ? "1" : "0");

      final URL url = new URL(spec);
      final URLConnection conn = url.openConnection();
      // Short timeouts keep an unreachable server from stalling the caller, and a timeout ends in
      // the catch with a null result.
      conn.setConnectTimeout(VERSION_INFO_CONNECTION_TIMEOUT);
      conn.setReadTimeout(VERSION_INFO_READ_TIMEOUT);

      // Reading most recent version info
      final AggreGateInfo info;
      try (InputStream in = conn.getInputStream())
      {
        info = (AggreGateInfo) AggreGateInfo.XSTREAM.fromXML(in);
      }

      final int running = Util.parseVersion("4.50.05");
      final int current = Util.parseVersion(info.getVersion());
      Logger.getLogger("ag.core").debug("Most recent AggreGate version: " + current);

      if (current > running)
      {
        Logger.getLogger("ag.core").info("New version of AggreGate is available: " + info.getVersion());

        // The dialog appears only when nothing was reported yet or the version is strictly newer
        // than the last one reported.
        final boolean notReported = lastNewVersionReported == null || current > lastNewVersionReported;

        if (allowDialog && notReported)
        {
          final Object[] options = {Cres.get().getString("yes"), Cres.get().getString("no")};

          final int res = JOptionPane.showOptionDialog(null, MessageFormat.format(Cres.get().getString("utDownloadNewVersion"), Cres.get().getString("aggregate"), info.getVersion(), "4.50.05"),
              Cres.get().getString("utNewVersionAvailable"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

          if (res == JOptionPane.YES_OPTION)
          {
            Desktop.getDesktop().browse(new URL(Cres.get().getString("urlDownload")).toURI());
            // Opening the download page is followed by exiting the whole JVM, so the return below
            // is not reached on this path.
            System.exit(0);
          }
        }
      }
      return current;
    } catch (final Exception ex)
    {
      Logger.getLogger("ag.core").warn("Version check error", ex);
      return null;
    }
  }
}
