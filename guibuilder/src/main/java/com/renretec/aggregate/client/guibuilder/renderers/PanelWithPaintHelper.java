package com.renretec.aggregate.client.guibuilder.renderers;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * The panel of a grid container in the work form. A paint helper draws over it after it has
 * painted itself and its children; while it holds no component it keeps a small size, so that it
 * stays visible.
 */
public class PanelWithPaintHelper extends JPanel {

    private PaintHelper paintHelper;

    public PanelWithPaintHelper() {
        super(new GridBagLayout());
    }

    /**
     * null removes the helper.
     */
    public void setPaintHelper(PaintHelper paintHelper) {
        this.paintHelper = paintHelper;
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (paintHelper != null) {
            paintHelper.paint(g);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return getComponentCount() == 0 ? new Dimension(40, 24) : super.getPreferredSize();
    }

    public interface PaintHelper {
        void paint(Graphics g);
    }
}
