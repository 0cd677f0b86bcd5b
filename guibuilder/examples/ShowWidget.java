/*
 * Shows a widget template, read from the file named by the first argument, in a window. With
 * exactly five arguments it first connects and logs in to the server given by arguments two to
 * five; otherwise the widget runs with no context manager and no root context. The frame holding
 * the widget is built and registered first. The window is then made visible on the event thread,
 * and only after that is the widget started.
 */
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.guibuilder.SwingWidgetComponent;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import java.nio.file.*;
import javax.swing.*;

public class ShowWidget {
  public static void main(String[] args) throws Exception {
    ContextManager cm = null;
    if (args.length == 5) {
      RemoteServerController controller = new RemoteServerController(new RemoteServer(args[1], Integer.parseInt(args[2]), args[3], args[4]), false);
      controller.connect();
      controller.login();
      cm = controller.getContextManager();
    }
    SwingWidgetComponent widget = new SwingWidgetComponent("Example", null, cm, cm != null ? cm.getRoot() : null, null,
        Files.readString(Path.of(args[0])), null, null, "example", null, null, null);
    InternalFrame frame = new InternalFrame("example", "Example", null, null, true, false, null);
    frame.setTitleAndMainComponent("Example", widget);
    ClientUtils.addFrame(frame);
    widget.setFrame(frame);
    // invokeAndWait blocks until the window is shown, so start runs afterwards.
    SwingUtilities.invokeAndWait(() -> {
      JFrame window = new JFrame("Widget example");
      window.add(frame);
      window.setSize(320, 140);
      window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      window.setVisible(true);
    });
    widget.start();
  }
}
