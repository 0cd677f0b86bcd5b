/*
 * Draws the selection and handles of one template component in the builder's work form, and turns
 * a handle drag into a new grid cell, span or insets. Handle rectangles are recomputed each time
 * from the component's bounds in work pane coordinates and from the grid constraints its parent
 * holds for it. A component without grid constraints gets no handles. Hit tests return a Handler
 * kept per type. During a drag, a Handler reads the work pane's current point and press event to
 * compute new constraints, previews and titles them, and commits them as one Change.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Holds a component's production in the work form, and draws and handles its selection: the frame
 * and, for a child of a grid container, eight resize handles (corners and side middles, which
 * change the cell and span) and four insets handles (a quarter along each side of the cell, which
 * change the insets). Handle positions are in work pane coordinates.
 */
public abstract class EditableComponent extends JComponent {

    /**
     * Resize types run 1 to 8 in the order of the cursor table in Handler.getCursor, and insets
     * types start at 11. The code tells the two kinds apart with type >= INSETS_TOP and indexes
     * cursors by type - 1, so any new value must keep to these ranges.
     */
    public static final int NORTH = 1;
    public static final int SOUTH = 2;
    public static final int WEST = 3;
    public static final int EAST = 4;
    public static final int NORTH_WEST = 5;
    public static final int NORTH_EAST = 6;
    public static final int SOUTH_WEST = 7;
    public static final int SOUTH_EAST = 8;
    public static final int INSETS_TOP = 11;
    public static final int INSETS_LEFT = 12;
    public static final int INSETS_BOTTOM = 13;
    public static final int INSETS_RIGHT = 14;

    /**
     * The sets keep insertion order, so handles are tried and drawn in the order listed; they are
     * unmodifiable because the getters hand them out.
     */
    private static final Set<Integer> RESIZE_TYPES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(NORTH, SOUTH, WEST, EAST, NORTH_WEST, NORTH_EAST, SOUTH_WEST, SOUTH_EAST)));
    private static final Set<Integer> INSETS_TYPES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(INSETS_TOP, INSETS_LEFT, INSETS_BOTTOM, INSETS_RIGHT)));
    /**
     * Handles are squares of this side centred on their point: 7 / 2 = 3, so each spans from 3
     * pixels before that point to 3 after it.
     */
    private static final int HANDLE_SIZE = 7;

    private final AbstractEditorRenderer renderer;
    /**
     * One Handler per type, made on first use, so a hit test and getHandlerByType give the same
     * instance.
     */
    private final Map<Integer, Handler> handlers = new HashMap<>();

    protected EditableComponent(AbstractEditorRenderer renderer) {
        this.renderer = renderer;
        setLayout(new BorderLayout());
    }

    public AbstractEditorRenderer getRenderer() {
        return renderer;
    }

    protected GUIBuilder getGuiBuilder() {
        return renderer.getGuiBuilder();
    }

    /**
     * The component's cell, or null unless it is a child of a grid container.
     */
    protected WGridConstraints getConstraints() {
        WComponent c = renderer.getComponent();
        // The parent is looked up within the builder's current widget; a component with no parent
        // there has no cell.
        WContainer parent = WidgetUtils.getComponentParent(c, getGuiBuilder().getWidget());
        WConstraints cs = parent == null ? null : parent.getChildConstraints(c);
        return cs instanceof WGridConstraints ? (WGridConstraints) cs : null;
    }

    public Set<Integer> getResizeHandlerTypes() {
        return getConstraints() != null ? RESIZE_TYPES : Collections.<Integer>emptySet();
    }

    public Set<Integer> getInsetsHandlerTypes() {
        return getConstraints() != null ? INSETS_TYPES : Collections.<Integer>emptySet();
    }

    private Rectangle paneBounds() {
        // Bounds are in the parent's coordinates, while handles, hit tests and drawing all use
        // work pane coordinates.
        return SwingUtilities.convertRectangle(getParent(), getBounds(), getGuiBuilder().getWorkPane());
    }

    private Rectangle handleRect(int type) {
        Rectangle r = paneBounds();
        // Without a cell, the insets count as zero, so insets handles sit on the edges themselves.
        Insets i = getConstraints() != null ? getConstraints().getInsets() : new Insets(0, 0, 0, 0);
        int x;
        int y;
        switch (type) {
        // Insets handles sit a quarter of the way along their side, pushed out by that side's
        // inset. For bounds at 100,50 sized 80 by 40 with top inset 5, INSETS_TOP is centred at
        // 120,45; with bottom inset 0, INSETS_BOTTOM is centred at 160,90.
        case INSETS_TOP:
            x = r.x + r.width / 4;
            y = r.y - i.top;
            break;
        case INSETS_LEFT:
            x = r.x - i.left;
            y = r.y + r.height / 4;
            break;
        case INSETS_BOTTOM:
            x = r.x + r.width * 3 / 4;
            y = r.y + r.height + i.bottom;
            break;
        case INSETS_RIGHT:
            x = r.x + r.width + i.right;
            y = r.y + r.height * 3 / 4;
            break;
        default:
            // Resize handles sit at corners or side middles: with the same bounds, EAST is at
            // 180,70 and NORTH_WEST at 100,50.
            x = isWest(type) ? r.x : isEast(type) ? r.x + r.width : r.x + r.width / 2;
            y = isNorth(type) ? r.y : isSouth(type) ? r.y + r.height : r.y + r.height / 2;
        }
        return new Rectangle(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
    }

    private static boolean isWest(int type) {
        return type == WEST || type == NORTH_WEST || type == SOUTH_WEST;
    }

    private static boolean isEast(int type) {
        return type == EAST || type == NORTH_EAST || type == SOUTH_EAST;
    }

    private static boolean isNorth(int type) {
        return type == NORTH || type == NORTH_WEST || type == NORTH_EAST;
    }

    private static boolean isSouth(int type) {
        return type == SOUTH || type == SOUTH_WEST || type == SOUTH_EAST;
    }

    /**
     * p is in src's coordinates. Resize handles are tried before insets handles.
     */
    public Handler getHandlerUnderPoint(Component src, Point p) {
        // A component that is not on screen offers no handles.
        if (!isShowing()) {
            return null;
        }
        // The point is converted so it can be compared with the work pane handle rectangles.
        Point pp = SwingUtilities.convertPoint(src, p, getGuiBuilder().getWorkPane());
        for (int type : getResizeHandlerTypes()) {
            if (handleRect(type).contains(pp)) {
                return handler(type);
            }
        }
        for (int type : getInsetsHandlerTypes()) {
            if (handleRect(type).contains(pp)) {
                return handler(type);
            }
        }
        return null;
    }

    /**
     * This component's handler of the same kind as h.
     */
    public Handler getHandlerByType(Handler h) {
        // Only the type of h is used, so h may belong to another EditableComponent.
        return handler(h.getType());
    }

    private Handler handler(int type) {
        Handler h = handlers.get(type);
        if (h == null) {
            h = new Handler(type);
            handlers.put(type, h);
        }
        return h;
    }

    /**
     * Draws the selection frame, and the handles of the given types, on the work pane.
     */
    public void drawSelectionRects(JComponent pane, Graphics g, Set<Integer> insetTypes, Set<Integer> resizeTypes) {
        if (!isShowing()) {
            return;
        }
        Rectangle r = paneBounds();
        // A copy of the graphics keeps the colour changes out of the caller's context; the copy is
        // disposed at the end.
        Graphics g2 = g.create();
        g2.setColor(Color.BLUE);
        // Width and height minus one keep the frame inside the bounds.
        g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
        for (int type : resizeTypes) {
            Rectangle h = handleRect(type);
            // Resize handles are filled blue squares, and insets handles are filled green circles.
            g2.fillRect(h.x, h.y, h.width, h.height);
        }
        g2.setColor(Color.GREEN.darker());
        for (int type : insetTypes) {
            Rectangle h = handleRect(type);
            g2.fillOval(h.x, h.y, h.width, h.height);
        }
        g2.dispose();
    }

    /**
     * One handle. While it is dragged it reads the work pane's point (pane coordinates) and the
     * press event: a resize handle moves its sides to the grid cell under the point, an insets
     * handle moves its side of the insets by the distance dragged (never below 0).
     */
    public class Handler {

        private final int type;

        Handler(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public Cursor getCursor() {
            // The entries follow types 1 to 8, so type - 1 picks the matching arrow cursor; insets
            // handles get the hand cursor.
            int[] resize = {Cursor.N_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR, Cursor.NW_RESIZE_CURSOR,
                Cursor.NE_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR};
            return Cursor.getPredefinedCursor(type <= SOUTH_EAST ? resize[type - 1] : Cursor.HAND_CURSOR);
        }

        private Point delta() {
            GBWorkPane pane = getGuiBuilder().getWorkPane();
            // The press point is in the pressed component's coordinates. It is converted to the
            // pane's coordinates so it can be subtracted from the pane's current point: a press at
            // 200,100 and a point at 215,90 give 15,-10.
            Point press = SwingUtilities.convertPoint(pane.getMousePressedEvent().getComponent(), pane.getMousePressedEvent().getPoint(), pane);
            return new Point(pane.getPoint().x - press.x, pane.getPoint().y - press.y);
        }

        /**
         * The cell the drag gives, or null when the component has none.
         */
        private WGridConstraints target() {
            WGridConstraints cs = getConstraints();
            // With no cell, or no current point because nothing is being dragged, the result is
            // null, and performAction, the preview and the title then do nothing.
            if (cs == null || getGuiBuilder().getWorkPane().getPoint() == null) {
                return null;
            }
            // The new values go into n, while cs keeps supplying the original cell and span below.
            WGridConstraints n = cs.clone();
            if (type >= INSETS_TOP) {
                Point d = delta();
                Insets i = n.getInsets();
                if (type == INSETS_TOP) {
                    // Dragging a top or left handle outward moves against the axis, so the delta
                    // is subtracted. A top inset of 5 dragged up 8 (d.y = -8) becomes 13; dragged
                    // down 8, it becomes max(0, -3) = 0.
                    i.top = Math.max(0, i.top - d.y);
                } else if (type == INSETS_BOTTOM) {
                    i.bottom = Math.max(0, i.bottom + d.y);
                } else if (type == INSETS_LEFT) {
                    i.left = Math.max(0, i.left - d.x);
                } else {
                    i.right = Math.max(0, i.right + d.x);
                }
                return n;
            }
            Container parent = getParent();
            GBWorkPane pane = getGuiBuilder().getWorkPane();
            Point p = SwingUtilities.convertPoint(pane, pane.getPoint(), parent);
            // The parent's layout must be a GridBagLayout; location gives the grid column and row
            // under a point in the parent's coordinates.
            Point cell = ((GridBagLayout) parent.getLayout()).location(p.x, p.y);
            if (isWest(type)) {
                // A west drag keeps the right column fixed. For gridx 2 and width 3 the right
                // column is 4, so a pointer in column 1 gives gridx 1 and width 4, while one in
                // column 6 gives min(6, 4) = 4 and width 1.
                int right = cs.getGridx() + cs.getGridwidth() - 1;
                n.setGridx(Math.min(cell.x, right));
                n.setGridwidth(right - n.getGridx() + 1);
            } else if (isEast(type)) {
                // An east drag keeps gridx fixed: a pointer in column 3 with gridx 2 gives width
                // 2, and any column left of gridx gives width 1.
                n.setGridwidth(Math.max(1, cell.x - cs.getGridx() + 1));
            }
            // Rows follow the same rules: north keeps the bottom row fixed and south keeps gridy.
            if (isNorth(type)) {
                int bottom = cs.getGridy() + cs.getGridheight() - 1;
                n.setGridy(Math.min(cell.y, bottom));
                n.setGridheight(bottom - n.getGridy() + 1);
            } else if (isSouth(type)) {
                n.setGridheight(Math.max(1, cell.y - cs.getGridy() + 1));
            }
            return n;
        }

        /**
         * Writes the dragged cell or insets into the component's "constraints" variable, as one
         * change.
         */
        public void performAction() throws ContextException {
            final WGridConstraints n = target();
            if (n == null) {
                return;
            }
            final WComponentContext ctx = renderer.getComponentContext();
            getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change() {
                @Override
                public String invoke() {
                    try {
                        // All eight fields are written for either kind of handle, since n holds
                        // the whole set of constraints; the edited table is then set back as the
                        // variable.
                        DataTable t = ctx.getVariable(WComponentContext.V_CONSTRAINTS);
                        DataRecord r = t.rec();
                        r.setValue("gridx", n.getGridx());
                        r.setValue("gridy", n.getGridy());
                        r.setValue("gridwidth", n.getGridwidth());
                        r.setValue("gridheight", n.getGridheight());
                        r.setValue("insetsTop", n.getInsets().top);
                        r.setValue("insetsLeft", n.getInsets().left);
                        r.setValue("insetsBottom", n.getInsets().bottom);
                        r.setValue("insetsRight", n.getInsets().right);
                        ctx.setVariable(WComponentContext.V_CONSTRAINTS, null, t);
                    } catch (ContextException ex) {
                        // invoke cannot throw a checked exception, so a failed read or write is
                        // rethrown unchecked.
                        throw new IllegalStateException(ex.getMessage(), ex);
                    }
                    // The change is named by the pres text for an insets edit or for a resize,
                    // filled with the context's text.
                    return MessageFormat.format(Pres.get().getString(type >= INSETS_TOP ? "gbEditInsets" : "gbResize"), ctx.toString());
                }
            });
        }

        /**
         * Draws, on the work pane, the component's outline moved by the drag (for insets: its cell
         * with the new insets).
         */
        public void drawResizeRect(Graphics g) {
            WGridConstraints n = target();
            if (n == null || !isShowing()) {
                return;
            }
            Rectangle r = paneBounds();
            if (type >= INSETS_TOP) {
                Insets i = n.getInsets();
                // With left inset 4 and top inset 2, bounds at 100,50 sized 80 by 40 preview at
                // 96,48, sized 84 plus the right inset by 42 plus the bottom inset.
                r = new Rectangle(r.x - i.left, r.y - i.top, r.width + i.left + i.right, r.height + i.top + i.bottom);
            } else {
                // A resize preview follows the raw pixel delta rather than the snapped cell that
                // target computes; target only decides whether anything is drawn.
                Point d = delta();
                if (isWest(type)) {
                    r.x += d.x;
                    r.width -= d.x;
                } else if (isEast(type)) {
                    r.width += d.x;
                }
                if (isNorth(type)) {
                    r.y += d.y;
                    r.height -= d.y;
                } else if (isSouth(type)) {
                    r.height += d.y;
                }
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(Color.RED);
            // A one-pixel line dashed 4 on, 4 off.
            g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {4, 4}, 0));
            g2.drawRect(r.x, r.y, r.width, r.height);
            g2.dispose();
        }

        /**
         * The cell and span, or the insets, the drag gives.
         */
        public String getResizeTitle() {
            WGridConstraints n = target();
            // No title while there is no cell or no drag in progress.
            if (n == null) {
                return null;
            }
            if (type >= INSETS_TOP) {
                Insets i = n.getInsets();
                // Insets are passed in the order top, left, bottom, right, as the pattern's
                // arguments 0 to 3.
                return MessageFormat.format(Pres.get().getString("gbInsetsTitle"), i.top, i.left, i.bottom, i.right);
            }
            return MessageFormat.format(Pres.get().getString("gbResizeTitle"), n.getGridx(), n.getGridy(), n.getGridwidth(), n.getGridheight());
        }
    }
}
