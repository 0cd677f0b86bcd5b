package com.renretec.aggregate.common.widget;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * A child's cell in a grid container: its coordinates (column gridx, row gridy, spans gridwidth and
 * gridheight) and how it sits in the cell (anchor and fill as in GridBagConstraints, insets,
 * weights (whole numbers: GridBagLayout shares extra space in their ratio), internal padding).
 * Defaults: cell (0,0), span 1x1, CENTER, NONE, no insets, weights 0.
 */
public class WGridConstraints extends WConstraints {
  private int gridx;
  private int gridy;
  private int gridwidth = 1;
  private int gridheight = 1;
  private int anchor = GridBagConstraints.CENTER;
  private int fill = GridBagConstraints.NONE;
  private Insets insets = new Insets(0, 0, 0, 0);
  private int weightx;
  private int weighty;
  private int ipadx;
  private int ipady;

  public WGridConstraints() {
  }

  public WGridConstraints(int gridx, int gridy, int gridwidth, int gridheight) {
    this.gridx = gridx;
    this.gridy = gridy;
    this.gridwidth = gridwidth;
    this.gridheight = gridheight;
  }

  /**
   * Copies everything but the cell and its span (anchor, fill, insets, weights, padding). A
   * constraint of another layout shares none of these, so it changes nothing.
   */
  public void copyNoneCoordinateProperties(WConstraints from) {
    if (!(from instanceof WGridConstraints)) {
      return;
    }
    WGridConstraints g = (WGridConstraints) from;
    anchor = g.anchor;
    fill = g.fill;
    insets = (Insets) g.insets.clone();
    weightx = g.weightx;
    weighty = g.weighty;
    ipadx = g.ipadx;
    ipady = g.ipady;
  }

  @Override
  public WGridConstraints clone() {
    WGridConstraints c = (WGridConstraints) super.clone();
    c.insets = (Insets) insets.clone();
    return c;
  }

  public int getGridx() {
    return gridx;
  }

  public void setGridx(int gridx) {
    this.gridx = gridx;
  }

  public int getGridy() {
    return gridy;
  }

  public void setGridy(int gridy) {
    this.gridy = gridy;
  }

  public int getGridwidth() {
    return gridwidth;
  }

  public void setGridwidth(int gridwidth) {
    this.gridwidth = gridwidth;
  }

  public int getGridheight() {
    return gridheight;
  }

  public void setGridheight(int gridheight) {
    this.gridheight = gridheight;
  }

  public int getAnchor() {
    return anchor;
  }

  public void setAnchor(int anchor) {
    this.anchor = anchor;
  }

  public int getFill() {
    return fill;
  }

  public void setFill(int fill) {
    this.fill = fill;
  }

  public Insets getInsets() {
    return insets;
  }

  public void setInsets(Insets insets) {
    this.insets = insets;
  }

  public int getWeightx() {
    return weightx;
  }

  public void setWeightx(int weightx) {
    this.weightx = weightx;
  }

  public int getWeighty() {
    return weighty;
  }

  public void setWeighty(int weighty) {
    this.weighty = weighty;
  }

  public int getIpadx() {
    return ipadx;
  }

  public void setIpadx(int ipadx) {
    this.ipadx = ipadx;
  }

  public int getIpady() {
    return ipady;
  }

  public void setIpady(int ipady) {
    this.ipady = ipady;
  }
}
