/*
 * Hosts the edited template's main component and paints edit feedback over it: selection
 * rectangles, previews of resize and inset handles, small text comments, and drag-and-drop
 * suggestions. Mouse input goes through the inner SizesInsetsEditingListener. A press either picks
 * a handle on a selected component or arms a drag. A drag either moves the handle preview or
 * starts a transfer export. A release either applies the handle action to the selected nodes or
 * selects the component under the pointer. The listener and paint share the handler, point,
 * selectedNodes and lastSuggestor fields, and showSuggest swaps between four suggestors while
 * keeping one active.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;
import com.renretec.aggregate.client.guibuilder.EditableComponent.Handler;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper.PaintHelper;
import com.renretec.aggregate.client.util.SystemColors;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WRootPanel;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WLayeredPanelLayerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRendererUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public class GBWorkPane extends JPanel {
	/**
	 * Static, so every pane shares it; it holds the cursor most recently recorded by
	 * setAllComponentsCursor and lets a call with the same cursor return without touching any
	 * component.
	 */
	private static Cursor allComponentsCursor;

	private final GUIBuilder guiBuilder;
	/**
	 * Replaced by an empty map in removeSuggestion; readers reach it only through getImageMap.
	 */
	private Map<String, BufferedImage> imageMap = new HashMap<String, BufferedImage>();
	/**
	 * Non-null while a resize or inset edit is in progress; set on mouse press over a handle and
	 * cleared on mouse release.
	 */
	private EditableComponent.Handler handler;
	/**
	 * Last mouse position converted into this pane's coordinates; paint uses it to place the
	 * resize preview and its title.
	 */
	private Point point;
	private MouseEvent mousePressedEvent = null;
	private static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	private LayoutHelper layoutHelper;
	/**
	 * Keeps insertion order; setSelectedNodes stores the caller's set itself, so later changes
	 * through either reference are shared.
	 */
	private Set<TemplateResourceNode> selectedNodes = new LinkedHashSet<TemplateResourceNode>();
	private final SizesInsetsEditingListener sizesInsetsEditingListener = new SizesInsetsEditingListener();
	private final ColsRowsAdditionSuggestor colsRowsAdditionSuggestor = new ColsRowsAdditionSuggestor(this);
	private final CellExtensionSuggestor cellExtensionSuggestor = new CellExtensionSuggestor(this);
	/**
	 * Values accepted by showSuggest to pick a suggestor; any other value leaves the suggestor
	 * null.
	 */
	public static final int CELL_EXTENSION_SUGGESTOR = 1;
	public static final int COLS_ROWS_ADDITION_SUGGESTOR = 2;
	public static final int CELL_OCCUPATION_SUGGESTOR = 3;
	public static final int ABSOLUTE_LAYOUT_SUGGESTOR = 4;
	private DNDVariantsSuggestor  lastSuggestor;
	private final CellOccupationSuggestor cellOccupationSuggestor = new CellOccupationSuggestor();
	/**
	 * Installed on the drop target component by showSuggest; it draws whatever lastSuggestor is at
	 * paint time, so one helper serves the cell extension, column/row addition and absolute layout
	 * suggestors.
	 */
	private final PaintHelper cellPaintHelper = new PaintHelper() {
		@Override
		public void paint(Graphics g) {
			if (lastSuggestor != null) {
				lastSuggestor.drawSuggest(g);
			}
		}
	};

	private String commentToDraw;
	private Point commentPoint;
	private final DNDVariantsSuggestor absoluteLayoutSuggestor = new AbsoluteLayoutSuggestor(this);
	private int modifiers = 0;
	/**
	 * Set when an earlier suggestion is torn down, so showSuggest repaints once even if the new
	 * suggestor declines to suggest.
	 */
	private boolean repaintSuggest;


	public GBWorkPane(GUIBuilder guiBuilder) {
		this.guiBuilder = guiBuilder;
	}


	/**
	 * Leaves any JSplitPane and everything inside it untouched. Each call stores the cursor in the
	 * static cache as it returns, and a call whose cursor already matches the cache returns at
	 * once.
	 */
	private static void setAllComponentsCursor(Component startComponent, Cursor c) {
		if (allComponentsCursor == c)
			return;
		if (!(startComponent instanceof JSplitPane)) {
			startComponent.setCursor(c);
			if (startComponent instanceof Container) {
				Component[] children = ((Container) startComponent).getComponents();
				for (int i = 0; i < children.length; i++)
					setAllComponentsCursor(children[i], c);
			}
		}
		allComponentsCursor = c;
	}

	/**
	 * Resets the cursor only if the suggestor still holds parameters, then drops it. The comment
	 * is cleared as well, so this can repaint twice.
	 */
	public void removeSuggestion() {
		imageMap = new HashMap<String, BufferedImage>();
		if (lastSuggestor != null) {
			if (lastSuggestor.getParameters() != null) {
				setAllComponentsCursor(this, defaultCursor);
			}
			lastSuggestor.removeSuggest();
			lastSuggestor = null;
			repaint();
		}
		if (commentToDraw != null) {
			commentToDraw = null;
			repaint();
		}
	}

	/**
	 * Adds the main template component using the root panel's default grid constraints converted
	 * to GridBagConstraints. It registers one listener for both clicks and motion, and registers a
	 * listener on the application-wide default DragSource that is removed when the main frame
	 * closes.
	 */
	public void initView() {
		setBackground(SystemColors.CONTROL.darker());
		setLayout(new GridBagLayout());
		WGridConstraints cs = (WGridConstraints) WidgetUtils.getComponentDefaultConstraints(WidgetComponentFactory.get(WRootPanel.class).getKey(), WContainer.LAYOUT_GRID);
		add(guiBuilder.getViewer().getMainTemlateComponent(), WidgetComponentRendererUtilities.convertConstraintsToGridBag(cs));

		addMouseListener(sizesInsetsEditingListener);
		addMouseMotionListener(sizesInsetsEditingListener);

		// Registered on the default DragSource, so it hears drags started from any component, not
		// only from this pane.
		final DragSourceAdapter dListener = new DragSourceAdapter() {
			@Override
			public void dragDropEnd(DragSourceDropEvent dsde) {
				// The suggestion is cleared before layoutHelper, which maybeStartDrag set,
				// finishes the drop; the listener's drag state is reset last so the next press
				// starts clean.
				removeSuggestion();
				if (layoutHelper != null) {
					layoutHelper.dragDropEnd(dsde);
				}
				repaint();
				sizesInsetsEditingListener.cleanAuxiliaryFields();
			}

			@Override
			public void dragExit(DragSourceEvent dse) {
				removeSuggestion();
			}

			@Override
			public void dragEnter(DragSourceDragEvent dsde) {
				Point loc = dsde.getLocation();
				// Screen coordinates become pane coordinates. For example, screen point (100,50)
				// with the pane's origin at (120,60) gives (-20,-10); a negative value means the
				// pointer is above or left of the pane, so the suggestion is dropped.
				SwingUtilities.convertPointFromScreen(loc, GBWorkPane.this);
				if (loc.x < 0 || loc.y < 0) {
					removeSuggestion();
				}
				// Brings the work form frame forward through its docking manager when a drag
				// enters it while it is inactive.
				if (!guiBuilder.getWorkFormFrame().isActive()) {
					guiBuilder.getWorkFormFrame().getDockingManager().activateFrame(guiBuilder.getWorkFormFrame().getKey());
				}
			}

			@Override
			public void dragOver(DragSourceDragEvent dsde) {
				Point loc = dsde.getLocation();
				SwingUtilities.convertPointFromScreen(loc, guiBuilder.getWorkPane());
				if (loc.x < 0 || loc.y < 0) {
					guiBuilder.getWorkPane().removeSuggestion();
				}
			}
		};

		DragSource.getDefaultDragSource().addDragSourceListener(dListener);

		// The listener removes itself and the drag source listener when the main frame closes, so
		// the default DragSource stops calling into this pane.
		guiBuilder.getMainFrame().addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				guiBuilder.getMainFrame().removeWindowListener(this);
				DragSource.getDefaultDragSource().removeDragSourceListener(dListener);
			}
		});
	}

	public void setHandler(EditableComponent.Handler handler) {
		this.handler = handler;
	}

	public MouseEvent getMousePressedEvent() {
		return mousePressedEvent;
	}

	public void setSelectedNodes(Set<TemplateResourceNode> selectedNodes) {
		this.selectedNodes = selectedNodes;
	}

	/**
	 * ctxName and rendererToDrag are set on press and read on drag. Both are cleared on click and
	 * at drop end; only rendererToDrag is cleared on release.
	 */
	public class SizesInsetsEditingListener implements MouseMotionListener, MouseListener {
		
		private String ctxName;
		private AbstractEditorRenderer rendererToDrag;
		
		@Override
		public void mouseClicked(MouseEvent e) {
			cleanAuxiliaryFields();
		}
		
		public void cleanAuxiliaryFields(){
			rendererToDrag = null;
			ctxName = null;
		}
	
		@Override
		public void mousePressed(MouseEvent e) {
			Set<TemplateResourceNode> selectedNodes = getSelectedNodes();
			mousePressedEvent = e;
			Handler h = null;
			// The search ends at the first handle found, and also at the first selected node that
			// has no renderer.
			for (TemplateResourceNode sel : selectedNodes) {
				AbstractEditorRenderer renderer = guiBuilder.getComponentRenderer(sel.getResource().getID());
				if (renderer == null) {
					break;
				}

				h = renderer.getEditableComponent().getHandlerUnderPoint(e.getComponent(), e.getPoint());
				if (h != null) {
					break;
				}
			}

			// A handle under the pointer starts an edit: the press stores handler, point and
			// cursor, and neither arms a drag nor shows a menu.
			if (h != null) {
				setHandler(h);
				setPointAndModifiers(e);
				setComponentCursor(e.getComponent(), h.getCursor());
				repaint();
				return;
			}
			
			final WComponentContext ctx = getComponentContext(e.getComponent());

			if (ctx == null) {
				return;
			}
			final AbstractEditorRenderer renderer = guiBuilder.getComponentRenderer(ctx);
			if (renderer != null) {
				// A press on the editable component or its direct child targets that context;
				// otherwise the parent resource of the context is used as the drag target.
				if (e.getComponent() == renderer.getEditableComponent() || e.getComponent().getParent() == renderer.getEditableComponent()) {						ctxName = ctx.getName();
				} else {
					ctxName = guiBuilder.getDataModel().getResourceByID(ctx.getName()).getParent().getID();
				}
				// Only a left-button press on a non-empty target whose production has a
				// TransferHandler arms a drag; the export itself waits for mouseDragged.
				if (e.getButton() == MouseEvent.BUTTON1 && !ctxName.equals("")) {
					if (renderer.getProduction().getTransferHandler() != null) {
						rendererToDrag = renderer;
					}
				}
			}
			
			// Covers platforms where the popup trigger arrives on press; mouseReleased calls
			// showMenu as well.
			showMenu(e, getSelectedNodes());
		}

	
		
		/**
		 * Selects the target first if it is not already selected; Ctrl adds it to the selection.
		 * Then it prepares the parent container's layout helper before exporting the production as
		 * a drag. Alt only changes the cursor shown, since the export always requests MOVE.
		 */
		public void maybeStartDrag(MouseEvent e, Set<TemplateResourceNode> selectedNodes, AbstractEditorRenderer renderer, String ctxName) {
			if (rendererToDrag != null) {
				WContainer parent = WidgetUtils.getComponentParent(rendererToDrag.getComponent(), guiBuilder.getWidget());
				TemplateResourceNode thisNode = guiBuilder.getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, ctxName);
				if (!selectedNodes.contains(thisNode)) {
					getGuiBuilder().setSelectedResourceID(ctxName, e.isControlDown(), true ,false);
				}
				// Kept in the outer field so the drag source listener can call dragDropEnd on the
				// same helper.
				layoutHelper = guiBuilder.getViewer().getLayoutHelper(parent);
				layoutHelper.beforeDrag();
				if (!e.isAltDown()) {
					setAllComponentsCursor(GBWorkPane.this, DragSource.DefaultMoveDrop);
				} else {
					setAllComponentsCursor(GBWorkPane.this, DragSource.DefaultCopyDrop);
				}
					guiBuilder.getWidgetComponentContextTransferHandler().exportAsDrag(rendererToDrag.getProduction(), e, TransferHandler.MOVE);
					
					repaint();
				}
		}

		/**
		 * The cursor is set only when it differs, which avoids needless cursor updates on every
		 * motion event.
		 */
		private void setComponentCursor(Component component, Cursor cursor) {
			if (component.getCursor() != cursor) {
				component.setCursor(cursor);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			rendererToDrag = null;
			final Map<WComponentContext, Boolean> zorderedContexts = new LinkedHashMap();
			WComponentContext selectedContext = null;
			WComponentContext rootContextForSelection = getComponentContext(e.getComponent());
			// Climbs to the nearest container context that is not a layered panel layer. For
			// example, a release over a button inside a layer climbs past the layer to the layered
			// panel, and every context under the pointer is collected from there.
			if (rootContextForSelection != null) {
				while (!(rootContextForSelection instanceof WContainerContext) || rootContextForSelection instanceof WLayeredPanelLayerContext)
					rootContextForSelection = getGuiBuilder().getViewer().getParentContext(rootContextForSelection);
				traverseContextsUnderTheMouse(e, rootContextForSelection, zorderedContexts);
				selectedContext = findSelectedComponent(zorderedContexts);
			}
			// With a handle active, its action runs on every selected node through that node's
			// handle of the same type, and the edit is saved once; without a handle, the release
			// selects instead.
			if (getHandler() != null) {
				try {
					repaint();
					// Saves are suppressed while the selected nodes change and re-enabled after
					// them, even when one fails, so the group change is saved once.
					guiBuilder.getTemplateChangesManager().setStopSaves(true);
					for (TemplateResourceNode ctx : getSelectedNodes()) {
						AbstractEditorRenderer renderer = guiBuilder.getComponentRenderer(ctx.getResource().getID());
						renderer.getEditableComponent().getHandlerByType(getHandler()).performAction();
					}
					guiBuilder.save();
				} catch (ContextException ex) {
					Logger.getLogger("ag.gui_builder").warn("Failed to execute resize (edit insets) operation", ex);
				} finally {
					guiBuilder.getTemplateChangesManager().setStopSaves(false);
				}
			} else if (selectedContext != null){
				TemplateResourceNode node = guiBuilder.getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, selectedContext.getName());
				// A left click always selects. Other buttons select only a node outside the
				// current selection, so a right click inside a multi-selection keeps it for the
				// menu.
				if (node!=null && (e.getButton() == MouseEvent.BUTTON1 || !getSelectedNodes().contains(node))){
					guiBuilder.selectElementAction(e, node.getResource().getID());
				}
			}
			setHandler(null);
			if (e.getComponent().getCursor() != defaultCursor) {
				setComponentCursor(e.getComponent(), defaultCursor);
				repaint();
			}

			// The menu appears only when some component lies under the pointer.
			if (selectedContext != null) {
				showMenu(e, getSelectedNodes());
			}
		}

		/**
		 * Splits the contexts into non-containers and containers, keeping the innermost-first
		 * order of the map, and prefers non-containers. Each list is appended to itself, so the
		 * entry after a selected last entry is the first entry again.
		 */
		private WComponentContext findSelectedComponent(Map<WComponentContext, Boolean> zorderedContexts) {
			LinkedList<ContextSelectableEntry> controlContexts = new LinkedList<ContextSelectableEntry>();
			LinkedList<ContextSelectableEntry> containerContexts = new LinkedList<ContextSelectableEntry>();
			for (WComponentContext context : zorderedContexts.keySet()) {
				if (context.getComponent().isContainer()) {
					containerContexts.add(new ContextSelectableEntry(context, zorderedContexts.get(context)));
				} else {
					controlContexts.add(new ContextSelectableEntry(context, zorderedContexts.get(context)));
				}
			}
			controlContexts.addAll(controlContexts);
			containerContexts.addAll(containerContexts);
			WComponentContext result = findNextUnselectedContext(controlContexts);
			if (result == null  && controlContexts.isEmpty()){
				result = findNextUnselectedContext(containerContexts);
			}
			return result;

		}

		/**
		 * Returns the first unselected entry that follows a selected one, or the first entry when
		 * none is selected. Traced on the doubled list [X, Y selected, X, Y selected]: X is
		 * unselected, Y is selected, and the next entry X is returned, so repeated clicks cycle
		 * through stacked components. It returns null when every entry is selected.
		 */
		private WComponentContext findNextUnselectedContext(LinkedList<ContextSelectableEntry> contextsUnderMouse) {
			Boolean firstSelectedContextFound = false;
			Iterator<ContextSelectableEntry> iterator = contextsUnderMouse.iterator();
			entries: while (iterator.hasNext()) {
				ContextSelectableEntry contextEntry = iterator.next();
				firstSelectedContextFound = contextEntry.isSelected;
				if (firstSelectedContextFound) {
					Boolean nonSelectedContextAfterFirstSelectedFound;
					do {
						if (!iterator.hasNext())
							continue entries;
						contextEntry = iterator.next();
						nonSelectedContextAfterFirstSelectedFound = !contextEntry.isSelected;
					} while (!nonSelectedContextAfterFirstSelectedFound);

					return contextEntry.context;
				}
			}
			boolean noSelectedContextsFound = !firstSelectedContextFound;
			return noSelectedContextsFound && contextsUnderMouse.size() > 0 ? contextsUnderMouse.iterator().next().context : null;
		}

		/**
		 * Depth-first walk that records only contexts whose editable component contains the
		 * pointer. Children are added before their parent, so the map runs from innermost to
		 * outermost, each entry flagged with whether the node is selected.
		 */
		private void traverseContextsUnderTheMouse(MouseEvent e, WComponentContext context, Map<WComponentContext, Boolean> zorderedContexts) {
			AbstractEditorRenderer componentRenderer = getGuiBuilder().getViewer().getComponentRenderer(context);
			if (componentRenderer == null) return;

			JComponent editableComponent = componentRenderer.getEditableComponent();

			Boolean selected = false;
			if (editableComponent != null && editableComponent.contains(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), editableComponent))) {
				if (context instanceof WContainerContext) {
					List<WComponentContext> childComponentContexts = getGuiBuilder().getViewer().getChildComponentContexts((WContainerContext) context);
				for (WComponentContext childContext : childComponentContexts) {
					traverseContextsUnderTheMouse(e, childContext, zorderedContexts);
				}
			}
			for (TemplateResourceNode selectedNode : selectedNodes) {
				if (context.getName().equals(selectedNode.getResource().getID())) {
					selected = true;
					break;
				}
			}
			zorderedContexts.put(context, selected);
		}
	}

		/**
		 * Restores the handle cursor when the pointer re-enters a component during an edit.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
			if (getHandler() != null) {
				setComponentCursor(e.getComponent(), getHandler().getCursor());
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (getHandler() != null) {
				setPointAndModifiers(e);
				if (e.getComponent().getCursor() != getHandler().getCursor()) {
					setComponentCursor(e.getComponent(), getHandler().getCursor());
				}
				repaint();
			}
			if (rendererToDrag != null) {
				maybeStartDrag(e, selectedNodes, rendererToDrag, ctxName);
			}			
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			if (getHandler() != null) {
				return;
			}
			Handler h = null;
			AbstractEditorRenderer renderer = null;
			for (TemplateResourceNode sel : selectedNodes) {
				WComponentContext context = guiBuilder.getViewer().getComponentContextByName(sel.getResource().getID());
				
				renderer = guiBuilder.getComponentRenderer(context);
				if (renderer == null) {
					continue;
				}
				h = renderer.getEditableComponent().getHandlerUnderPoint(e.getComponent(), e.getPoint());
				if (h != null) {
					break;
				}
			}			
			if (h != null) {
				setAllComponentsCursor(GBWorkPane.this, h.getCursor());
				if (renderer != null){
					setComponentCursor(renderer.getEditableComponent(), h.getCursor());
					setComponentCursor(renderer.getProduction(), h.getCursor());
				}
			} else {
				if (renderer != null){
					setComponentCursor(renderer.getEditableComponent(), defaultCursor);
					setComponentCursor(renderer.getProduction(), defaultCursor);
				}
				setAllComponentsCursor(GBWorkPane.this, defaultCursor);
			}
		}

		/**
		 * Shows the menu only on the platform popup trigger, and only when the pointer is inside
		 * one of the selected components; returns whether a non-empty menu was shown. Each
		 * selected node is expected to have a renderer.
		 */
		private boolean showMenu(MouseEvent e, Set<TemplateResourceNode> elements) {
			if (e.isPopupTrigger()) {
				boolean mouseIsInsideSelectedComponent = false;
				for (TemplateResourceNode resourceNode : elements) {
					AbstractEditorRenderer renderer = getGuiBuilder().getViewer().getComponentRenderer(resourceNode.getResource().getID());
					EditableComponent editableComponent = renderer.getEditableComponent();
					if (editableComponent.contains(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), editableComponent))) {
						mouseIsInsideSelectedComponent = true;
						break;
					}
				}
				if (mouseIsInsideSelectedComponent) {
					JPopupMenu menu = TemplateComponentMenuHelper.getPopupMenu(elements, guiBuilder, e.getLocationOnScreen());
					if (menu != null && menu.getSubElements().length > 0) {
						menu.show(e.getComponent(), e.getX(), e.getY());
						return true;
					}
				}
			}
			return false;
		}		
	}

	public void setPointAndModifiers(MouseEvent e) {
		point = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), this);
		modifiers = e.getModifiersEx();
	}

	public Handler getHandler() {
		return handler;
	}

	public Point getPoint() {
		return point;
	}

	public int getModifiers() {
		return modifiers;
	}

	public SizesInsetsEditingListener getSizesInsetsEditingListener() {
		return sizesInsetsEditingListener;
	}


	/**
	 * Drawn after super.paint, so the overlays cover the child components, in this order: resize
	 * preview, comment, selection rectangles.
	 */
	public void paint(Graphics g) {
		super.paint(g);

		if (handler != null && point != null) {
			drawResizeInsetsSuggestion(g);
		}

		if (commentToDraw != null) {
			drawComment(commentToDraw, g, commentPoint);
		}

		if (selectedNodes.size() > 0) {
			Set<Integer> insetTypes = null;
			Set<Integer> resizeTypes = null;
			List<AbstractEditorRenderer> renderers = new LinkedList<AbstractEditorRenderer>();
			for (TemplateResourceNode el : selectedNodes) {
					WComponentContext wContext = guiBuilder.getViewer().getComponentContextByName(el.getResource().getID());
					AbstractEditorRenderer renderer = guiBuilder.getComponentRenderer(wContext);
					if (renderer != null) {
						renderers.add(renderer);
						Set<Integer> componentInsetTypes = renderer.getEditableComponent().getInsetsHandlerTypes();
						// The smallest handle-type set among the selected renderers is used for
						// all of them, chosen by size only. For example, sets of sizes 4 and 2
						// give the 2-element set.
						if (insetTypes == null || insetTypes.size() > componentInsetTypes.size()) {
							insetTypes = componentInsetTypes;
						}

						Set<Integer> componentResizeTypes = renderer.getEditableComponent().getResizeHandlerTypes();
						if (resizeTypes == null || resizeTypes.size() > componentResizeTypes.size()) {
							resizeTypes = componentResizeTypes;
						}
					}
			}
			for (AbstractEditorRenderer renderer : renderers) {
				// Components that are not visible in the widget get no selection rectangles.
				if (renderer != null && WidgetUtils.isComponentVisible(renderer.getComponent(), guiBuilder.getWidget())) {
						renderer.getEditableComponent().drawSelectionRects(this, g, insetTypes, resizeTypes);
				}
				}
		}

	}

	/**
	 * Expects every selected node to have a renderer with a handle of the active handler's type;
	 * the title is drawn at the last mouse point.
	 */
	private void drawResizeInsetsSuggestion(Graphics g) {
		for (TemplateResourceNode ctx : selectedNodes) {
			AbstractEditorRenderer componentRenderer = guiBuilder.getComponentRenderer(ctx.getResource().getID());
			Handler handlerByType = componentRenderer.getEditableComponent().getHandlerByType(handler);
			handlerByType.drawResizeRect(g);
		}
		drawComment(handler.getResizeTitle(), g, point);
	}


	public void drawComment(String comment, Graphics g, Point point) {
		if (comment != null) {
			Dimension d = new Dimension(0, 0);
			List<JLabel> labs = new LinkedList<JLabel>();
			// A leading "<html>" is stripped and the rest is split on "<br>" into lines, with the
			// widest line giving the width and the heights summed. For example, "<html>a<br>bb"
			// gives lines "a" and "bb".
			if (comment.startsWith("<html>")) {
				comment = comment.substring(6);
				String[] strs = comment.split("<br>");
				for (String st : strs) {
					JLabel l = new JLabel(st);
					labs.add(l);
					if (d.width < l.getPreferredSize().width) {
						d.width = l.getPreferredSize().width;
					}
					d.height += l.getPreferredSize().height;
				}
			} else {
				JLabel l = new JLabel(comment);
				labs.add(l);
				d = l.getPreferredSize();
			}

			// Calculating start point for drawing the tooltip
			long startX = point.x + 10;
			long startY = point.y - 10;
			long maxX = startX + Math.round(d.getWidth());
			long maxY = startY + Math.round(d.getHeight());

			// If tooltip to big
			if ((g.getClipBounds().x + g.getClipBounds().getWidth()) < (maxX)) {
				long desiredX = (startX - maxX + Math.round(g.getClipBounds().x + g.getClipBounds().getWidth()));
				startX = desiredX > 0 ? desiredX : 0;
			}
			if ((g.getClipBounds().y + g.getClipBounds().getHeight()) < (maxY)) {
				long desiredY = (startY - maxY + Math.round(g.getClipBounds().y + g.getClipBounds().getHeight()));
				startY = desiredY > 0 ? desiredY : 0;
			}
			if (startX < g.getClipBounds().x) {
				startX = g.getClipBounds().x;
			}
			// startY is the text baseline and the background starts 10 pixels above it, so the
			// baseline stays at least 10 below the clip top.
			if (startY < (g.getClipBounds().y + 10)) {
				startY = (g.getClipBounds().y + 10);
			}

			// Separate copies give a 70% opaque white background and opaque dark red text;
			// disposing both leaves g unchanged.
			Graphics2D g1 = (Graphics2D) g.create();
			g1.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
			g1.setColor(Color.WHITE);
			g1.fillRect((int) startX, (int) startY - 10, d.width, d.height);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(Color.RED.darker());

			for (JLabel l : labs) {
				g2.drawString(l.getText(), (int) startX, (int) startY);
				startY += l.getPreferredSize().height;
			}
			g1.dispose();
			g2.dispose();
		}
	}

	/**
	 * Expects params to be non-null and suggestorType to be one of the four constants. The cell
	 * occupation suggestor installs a null paint helper, so it only changes the cursor.
	 */
	public void showSuggest(int suggestorType, SuggestParameters params) {

		DNDVariantsSuggestor suggestor = null;
		PaintHelper helper = null;
		switch (suggestorType) {
		case CELL_EXTENSION_SUGGESTOR:
			suggestor = cellExtensionSuggestor;
			helper = cellPaintHelper;
			break;
		case COLS_ROWS_ADDITION_SUGGESTOR:
			suggestor = colsRowsAdditionSuggestor;
			helper = cellPaintHelper;
			break;
		case  CELL_OCCUPATION_SUGGESTOR:
			suggestor = cellOccupationSuggestor;
			break;
		case  ABSOLUTE_LAYOUT_SUGGESTOR:
			helper = cellPaintHelper;
			suggestor = absoluteLayoutSuggestor;
			break;
		}
		// The old suggestion is torn down when the suggestor, child or target component changes:
		// its target loses the paint helper, its parameters are cleared, the cursor is reset, and
		// a repaint is marked.
		if (lastSuggestor != null && lastSuggestor.getParameters() != null && (suggestor != lastSuggestor || lastSuggestor.getParameters().getChild() != params.getChild() || lastSuggestor.getParameters().getComponent() != params.getComponent())) {
			lastSuggestor.getParameters().getComponent().setPaintHelper(null);
			repaintSuggest = true;
			lastSuggestor.setParameters(null);
			setAllComponentsCursor(this, defaultCursor);
		}
		lastSuggestor = suggestor;
		// decideToSuggest must leave parameters set when it returns true, because the target
		// component and drag cursor are read from them next.
		if (lastSuggestor.decideToSuggest(params)) {
			lastSuggestor.getParameters().getComponent().setPaintHelper(helper);
			setAllComponentsCursor(this, lastSuggestor.getParameters().getDndCursor());
			repaint();
		} else if (repaintSuggest){
			repaint();
			repaintSuggest = false;
		}
	}

	public void setRepaintSuggest(boolean repaintSuggest) {
		this.repaintSuggest = repaintSuggest;
	}

	public GUIBuilder getGuiBuilder() {
		return guiBuilder;
	}


	/**
	 * Returns the live set, so callers see, and can change, the selection used by paint and the
	 * listener.
	 */
	public Set<TemplateResourceNode> getSelectedNodes() {
		return selectedNodes;
	}


	/**
	 * Unlike addSelectedNode and setSelectedNode, this does not repaint.
	 */
	public void removeSelectionFromNode(TemplateResourceNode node) {
		selectedNodes.remove(node);
	}

	public void addSelectedNode(TemplateResourceNode node) {
		if (node != null) {
			selectedNodes.add(node);
		}
		repaint();
	}

	public void setSelectedNode(TemplateResourceNode node) {
		// A new set replaces the reference, so a set obtained earlier from getSelectedNodes or
		// passed to setSelectedNodes no longer tracks the selection.
		selectedNodes = new LinkedHashSet<TemplateResourceNode>();
		if (node != null) {
			selectedNodes.add(node);
		}
		repaint();
	}

	/**
	 * Does not repaint: the comment appears at the next paint and stays until removeSuggestion
	 * clears it.
	 */
	public void shouldShowComment(String comment, Point point, Component sourceComponent) {
		commentToDraw = comment;
		commentPoint = SwingUtilities.convertPoint(sourceComponent, point, this);
	}

	/**
	 * Pairs a context with whether its node was selected, for the selection cycling in
	 * findNextUnselectedContext.
	 */
	private class ContextSelectableEntry {
		public WComponentContext context;
		public Boolean isSelected;

	public ContextSelectableEntry(WComponentContext context, Boolean isSelected) {
		this.context = context;
		this.isSelected = isSelected;
	}
	}

	/**
	 * Tries the component's renderer, then its parent's, so a press on a child inside an editable
	 * component still resolves; returns null when neither has one.
	 */
	public WComponentContext getComponentContext(Component comp){
		AbstractEditorRenderer rend = getGuiBuilder().getViewer().getCorrespondingRenderer(comp);
		if (rend == null){
			rend = getGuiBuilder().getViewer().getCorrespondingRenderer(comp.getParent());
			if (rend == null){
				return null;
			}
		}
		return rend.getComponentContext();
	}


	public Map<String, BufferedImage> getImageMap() {
		return imageMap;
	}

}
