/*
 * Checked exception carrying a script failure's message and, optionally, its cause.
 */
package com.renretec.aggregate.common.script;

public class ScriptException extends Exception {

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
