/*
 * Declares adding and removing AWT event listeners, each call scoped to a given AppContext.
 */
package com.renretec.aggregate.common.widget;

import java.awt.event.AWTEventListener;

import sun.awt.AppContext;

public interface AppContextAWTNotifier {
  /**
   * The eventMask bit flags select which AWT event kinds the listener receives.
   */
  void addAWTEventListener(AWTEventListener listener, long eventMask, AppContext appContext);
  
  void removeAWTEventListener(AWTEventListener listener, AppContext appContext);
  
  void removeAllAWTEventListeners(AppContext appContext);
}
