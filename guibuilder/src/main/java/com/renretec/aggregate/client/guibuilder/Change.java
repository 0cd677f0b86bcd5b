package com.renretec.aggregate.client.guibuilder;

/**
 * One edit of the template, run by TemplateChangesManager.doSingleChange.
 */
public interface Change {

    /**
     * Makes the edit and returns the text that names it.
     */
    String invoke();
}
