package com.renretec.aggregate.common.widget;

/**
 * Where a container places a child. The base class is the constraint of layouts that place every
 * child alike (a layered panel's layers); grid containers use WGridConstraints.
 */
public class WConstraints implements Cloneable {

  @Override
  public WConstraints clone() {
    try {
      return (WConstraints) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
