package com.renretec.aggregate.common.widget.engine;

/**
 * Runs a widget: start shows it, stop takes it down.
 */
public interface WidgetEngine {
  void start();

  void stop();
}
