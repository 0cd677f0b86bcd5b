/*
 * Loads a widget template from a UTF-8 file, lets the user edit it in one window and writes it
 * back on save. The constructor imports the template first, then builds the work pane, viewer,
 * resources tree and properties window, and builds the main frame last because it reads the
 * others. Selection runs one way: a click on the work form goes through selectElementAction into
 * the tree, and the tree's listener pushes the selection to the work pane and the properties
 * window. The clone-mode flag is read by the drop handlers, and the optional server controller is
 * set only by connect.
 */
package com.renretec.aggregate.client.guibuilder;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolder;
import com.jidesoft.docking.DockingManager;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.entityselector.EntitySelector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.apache.log4j.Level;

/**
 * The GUI builder: edits the widget template of one file and saves each change back to it. Its
 * main window docks the resources frame (the tree of components), the work form frame (the
 * GBWorkPane) and the properties window. The tree's selection is the selection: the work pane and
 * the properties window follow it.
 */
public class GUIBuilder {

    /**
     * Read once by the constructor and written by save; its name also goes into the window title.
     */
    private final File file;
    /**
     * Filled by the template import instead of aborting it; open reads it after the window is
     * shown.
     */
    private final DefaultLoadErrorProcessor loadErrorProcessor = new DefaultLoadErrorProcessor();
    private final WidgetTemplate widget;
    /**
     * Field initializers run before the constructor body, so this manager is built while widget
     * and the views are still null.
     */
    private final TemplateChangesManager templateChangesManager = new TemplateChangesManager(this);
    private final GBWorkPane workPane;
    private final WorkFormViewer viewer;
    private final ResourcesFrame resourcesFrame;
    private final DockableFrame workFormFrame = new DockableFrame("workForm");
    private final PropertiesWindow propertiesWindow;
    private final MainFrame mainFrame;
    /**
     * False until setCloneMode; decides whether drops copy or move and which cursor the drop
     * suggestions show.
     */
    private boolean cloneMode;
    /**
     * Null until connect; getServerContextManager answers null while it is.
     */
    private RemoteServerController controller;

    /**
     * Drag source for components of the work form; drops onto them use the inherited
     * GridContainerCellTransferHandler logic.
     */
    private final TransferHandler widgetComponentContextTransferHandler = new GridContainerCellTransferHandler(this) {
        @Override
        public int getSourceActions(JComponent c) {
            // Both actions are offered so GUIEngineUtilities.changeDropAction can pick copy or
            // move from the clone mode at drop time.
            return COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // Maps the Swing component back to its renderer; with no renderer the null
            // Transferable means Swing starts no drag.
            AbstractEditorRenderer r = viewer.getCorrespondingRenderer(c);
            return r == null ? null : new TransferableComponentContext(r.getComponentContext(), GUIBuilder.this);
        }
    };

    /**
     * Loads the template; load errors are collected, and shown by open.
     */
    public GUIBuilder(File file) throws Exception {
        this.file = file;
        // Reads the whole file as UTF-8, as save writes it; a read failure throws out of the
        // constructor, while errors inside the template go to loadErrorProcessor.
        widget = WidgetExport.importWidget(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), loadErrorProcessor);
        workPane = new GBWorkPane(this);
        viewer = new WorkFormViewer(this);
        // Builds the renderers for the imported template, so viewer lookups by name work before
        // the first selection event.
        viewer.refresh();
        ResourcesTree tree = new ResourcesTree(new TemplateResourcesTreeModel(this));
        tree.setTransferHandler(new ResourcesTreeTransferHandler(this));
        // Every selection change of the tree, including those made by setSelectedResourceID, goes
        // through selectionChanged.
        tree.addTreeSelectionListener(e -> selectionChanged());
        resourcesFrame = new ResourcesFrame(tree);
        workFormFrame.add(new JScrollPane(workPane));
        propertiesWindow = new PropertiesWindow(this, WindowLocation.RIGHT);
        // Must come after resourcesFrame, workFormFrame and propertiesWindow are set: MainFrame's
        // constructor calls getKey on each of them and would fail on a null.
        mainFrame = new MainFrame();
        workPane.initView();
    }

    /**
     * Shows the main window, and the load errors if there were any.
     */
    public void open() {
        mainFrame.setVisible(true);
        if (!loadErrorProcessor.getErrors().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<EntityReference, Exception> e : loadErrorProcessor.getErrors().entrySet()) {
                // One line per failed entity: its reference, a colon and the exception's message.
                sb.append(e.getKey()).append(": ").append(e.getValue().getMessage()).append('\n');
            }
            JDialog dialog = new JOptionPane(sb.toString(), JOptionPane.WARNING_MESSAGE).createDialog(mainFrame, Pres.get().getString("gbLoadErrors"));
            // Non-modal, so the main window stays usable while the warnings are open.
            dialog.setModal(false);
            dialog.setVisible(true);
        }
    }

    /**
     * Writes the template back to its file.
     */
    public void save() {
        try {
            // Exports the whole template and overwrites the file with it, in the same UTF-8 the
            // constructor read.
            Files.write(file.toPath(), WidgetExport.exportWidget(widget).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Failures are shown in a dialog, not thrown, so the caller cannot tell whether the
            // write succeeded.
            showError(Pres.get().getString("gbSaveError"), ex);
        }
    }

    void showError(String title, Exception ex) {
        // String.valueOf turns a null message into the text null rather than passing null on.
        ClientUtils.showError(mainFrame, Level.WARN, title, String.valueOf(ex.getMessage()), ex);
    }

    private void selectionChanged() {
        // Linked sets keep the tree's selection order and drop duplicates.
        Set<TemplateResourceNode> nodes = new LinkedHashSet<>();
        Set<WComponentContext> contexts = new LinkedHashSet<>();
        for (TemplateResourceNode node : resourcesFrame.getResTree().getSelectedResourceNodes()) {
            // Only nodes the work form draws get a selection mark there; the properties window
            // gets a context lookup for every selected node.
            if (viewer.getComponentRenderer(node.getID()) != null) {
                nodes.add(node);
            }
            contexts.add(viewer.getComponentContextByName(node.getID()));
        }
        workPane.setSelectedNodes(nodes);
        // Repainted so the work form's marks follow the new selection.
        workPane.repaint();
        propertiesWindow.showPropertiesForComponents(contexts);
    }

    /**
     * Selects the component named id in the tree (and so everywhere); add keeps the selection
     * there was. makeVisible expands the node's parents, scroll scrolls the tree to it.
     */
    public void setSelectedResourceID(String id, boolean add, boolean makeVisible, boolean scroll) {
        ResourcesTree tree = resourcesFrame.getResTree();
        // Searches from the root of the model; an id not in the tree leaves the selection
        // unchanged.
        TemplateResourceNode node = tree.getTreeModel().searchNodeByResource(null, id);
        if (node == null) {
            return;
        }
        TreePath path = new TreePath(node.getPath());
        if (makeVisible) {
            tree.makeVisible(path);
        }
        if (add) {
            tree.addSelectionPath(path);
        } else {
            // Replaces the whole selection; either branch fires the tree listener and so
            // selectionChanged.
            tree.setSelectionPath(path);
        }
        if (scroll) {
            tree.scrollPathToVisible(path);
        }
    }

    /**
     * A click on a component of the work form: Ctrl adds it to the selection.
     */
    public void selectElementAction(MouseEvent e, String id) {
        // Always expands and scrolls the tree so the clicked component shows there.
        setSelectedResourceID(id, e.isControlDown(), true, true);
    }

    /**
     * Copies src (of srcGb's template) and, with withChildren, its descendants, under new names,
     * into target with the constraints cs.
     */
    public void cloneWithChildren(WComponentContext src, GUIBuilder srcGb, WContainer target, WConstraints cs, boolean withChildren) {
        // The component is added to the template first; refresh then builds its renderers, and
        // only after that is the tree node created.
        WComponent copy = copy(src.getComponent(), target, cs, withChildren);
        viewer.refresh();
        TemplateResourcesTreeModel model = resourcesFrame.getResTree().getTreeModel();
        // Precondition: target must have a node in the tree, found by its name, or parent is null
        // and getChildCount throws.
        TemplateResourceNode parent = model.searchNodeByResource(null, target.getName());
        // The copy becomes the last child of the target's node.
        model.insertNodeInto(model.createNode(copy), parent, parent.getChildCount());
    }

    private WComponent copy(WComponent c, WContainer target, WConstraints cs, boolean withChildren) {
        // A new, empty component of the same kind, made from the source's key.
        WComponent n = WidgetComponentFactory.get(c.getKey());
        // The name comes from the tree model for this key, not from the source, so the copy does
        // not take the source's name.
        n.setName(resourcesFrame.getResTree().getTreeModel().createName(c.getKey()));
        for (Map.Entry<String, Object> p : c.getProperties().entrySet()) {
            n.setProperty(p.getKey(), p.getValue());
        }
        n.getBindings().addAll(c.getBindings());
        // Added before its children are copied, so the recursion fills a container already in
        // place: for a panel P holding a button B, P' goes into target, then B' into P'.
        target.add(n, cs);
        if (withChildren && c instanceof WContainer) {
            for (WComponent child : ((WContainer) c).getChildren()) {
                // Each child gets a clone of its constraints, so changing the copy's cells leaves
                // the source's alone; passing true copies every level below.
                copy(child, (WContainer) n, ((WContainer) c).getChildConstraints(child).clone(), true);
            }
        }
        return n;
    }

    public String printBindingsAsList(List<Binding> bindings, String separator) {
        // An empty list gives an empty string, which the drop handler reads as nothing to bind.
        return bindings.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public WorkFormViewer getViewer() {
        return viewer;
    }

    public WidgetTemplate getWidget() {
        return widget;
    }

    public GBWorkPane getWorkPane() {
        return workPane;
    }

    public AbstractEditorRenderer getComponentRenderer(String name) {
        return viewer.getComponentRenderer(name);
    }

    public AbstractEditorRenderer getComponentRenderer(WComponentContext ctx) {
        return viewer.getComponentRenderer(ctx);
    }

    public TemplateResourcesTreeModel getDataModel() {
        return resourcesFrame.getResTree().getTreeModel();
    }

    public TemplateChangesManager getTemplateChangesManager() {
        return templateChangesManager;
    }

    public ResourcesFrame getResourcesFrame() {
        return resourcesFrame;
    }

    public DockableFrame getWorkFormFrame() {
        return workFormFrame;
    }

    public DockableHolder getDockableHolder() {
        return mainFrame;
    }

    public Window getMainFrame() {
        return mainFrame;
    }

    public TransferHandler getWidgetComponentContextTransferHandler() {
        return widgetComponentContextTransferHandler;
    }

    public boolean isCloneMode() {
        return cloneMode;
    }

    public void setCloneMode(boolean cloneMode) {
        this.cloneMode = cloneMode;
    }

    /**
     * The connected server's context manager; null without a server.
     */
    public ContextManager getServerContextManager() {
        return controller == null ? null : controller.getContextManager();
    }

    /**
     * The template names no default context, and the client protocol has no session caller
     * controller for a connector to give: both null, with a server or without.
     */
    public Context getDefaultServerContext() {
        return null;
    }

    public RemoteConnector getConnector() {
        return null;
    }

    public Map<String, ReferenceResolver> createReferenceResolvers() {
        // A new empty map on each call, so callers may fill it.
        return new HashMap<>();
    }

    /**
     * Logs in to the server and shows its entity selector beside the work form.
     */
    public EntitySelector connect(RemoteServer server) throws Exception {
        controller = new RemoteServerController(server, false);
        // Connects, then logs in; an exception from either leaves the selector unbuilt and passes
        // to the caller.
        controller.connect();
        controller.login();
        EntitySelector selector = new EntitySelector(controller);
        // The selector's tree gets its own transfer handler, tied to this builder and to the
        // selector.
        selector.getTree().setTransferHandler(new EntitySelectorTransferHandler(this, selector));
        selector.setBorder(BorderFactory.createTitledBorder(Pres.get().getString("gbEntities")));
        selector.setPreferredSize(new Dimension(220, 500));
        // East of the content pane, beside the split pane MainFrame puts in the center; pack
        // widens the window to fit it.
        mainFrame.getContentPane().add(selector, BorderLayout.EAST);
        mainFrame.pack();
        return selector;
    }

    /**
     * The frame holding the resources tree.
     */
    public static class ResourcesFrame extends DockableFrame {
        private final ResourcesTree resTree;

        public ResourcesFrame(ResourcesTree resTree) {
            super("resources");
            this.resTree = resTree;
            add(new JScrollPane(resTree));
        }

        public ResourcesTree getResTree() {
            return resTree;
        }
    }

    /**
     * The main window: resources on the left, the work form in the middle, properties on the right.
     */
    private class MainFrame extends JFrame implements DockableHolder, DockingManager {
        /**
         * The three docked frames by key, for getFrame, showFrame and activateFrame.
         */
        private final Map<String, DockableFrame> frames = new HashMap<>();

        MainFrame() {
            super(MessageFormat.format(Pres.get().getString("gbTitle"), file.getName()));
            for (DockableFrame f : new DockableFrame[] {resourcesFrame, workFormFrame, propertiesWindow}) {
                frames.put(f.getKey(), f);
                // Focusable so that requestFocusInWindow in activateFrame can give them focus.
                f.setFocusable(true);
            }
            resourcesFrame.setPreferredSize(new Dimension(200, 500));
            workFormFrame.setPreferredSize(new Dimension(500, 500));
            propertiesWindow.setPreferredSize(new Dimension(280, 500));
            JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, workFormFrame, propertiesWindow);
            // Weight 1 gives all extra width to the work form; the properties window keeps its
            // width.
            right.setResizeWeight(1);
            getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, resourcesFrame, right), BorderLayout.CENTER);
            getContentPane().add(new ComponentPalette(GUIBuilder.this), BorderLayout.NORTH);
            // Closing disposes this window; it does not call System.exit.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
        }

        @Override
        public DockingManager getDockingManager() {
            return this;
        }

        @Override
        public DockableFrame getFrame(String key) {
            return frames.get(key);
        }

        @Override
        public void showFrame(String key, boolean activate) {
            // The key must be one of the three registered ones; any other makes frames.get return
            // null and throws.
            frames.get(key).setVisible(true);
            frames.get(key).revalidate();
            if (activate) {
                activateFrame(key);
            }
        }

        @Override
        public void activateFrame(String key) {
            frames.get(key).requestFocusInWindow();
        }
    }

    /**
     * Opens the builder on the widget template file, connected to the server at host and port as
     * the user when these are given.
     */
    public static void main(String[] args) {
        // Exactly one or five arguments; anything else prints the usage and exits with status 2.
        if (args.length != 1 && args.length != 5) {
            System.err.println("Usage: GUIBuilder <widget template file> [<host> <port> <user> <password>]");
            System.exit(2);
        }
        // The GUI is built on the Swing event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            try {
                GUIBuilder gb = new GUIBuilder(new File(args[0]));
                // Connecting before open lets the entity selector be added and packed before the
                // window first shows.
                if (args.length == 5) {
                    // A non-numeric port makes parseInt throw, which the catch below turns into
                    // exit status 1.
                    gb.connect(new RemoteServer(args[1], Integer.parseInt(args[2]), args[3], args[4]));
                }
                gb.open();
            } catch (Exception ex) {
                // Any failure while loading, connecting or showing ends the program with status 1.
                ex.printStackTrace();
                System.exit(1);
            }
        });
    }
}
