package com.renretec.aggregate.common.util;

/**
 * Shows dialogs for a component that may not own a window itself (e.g. a web client).
 */
public interface DialogManager
{
    /**
     * Shows the error to the user. With synchronous set, returns only after the dialog is closed.
     */
    void showError(Exception ex, String title, boolean synchronous);
}
