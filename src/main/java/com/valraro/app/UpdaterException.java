/*
 * Checked exception carrying only a message, with no extra fields or behavior.
 */
package com.valraro.app;

public final class UpdaterException extends Exception {
    public UpdaterException(String message) { super(message); }
}
