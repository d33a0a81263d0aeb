package com.valraro.app;

/** Exception de mise à jour. */
public final class UpdateException extends Exception {
    /**
     * Carries a message only; no cause is kept.
     */
    public UpdateException(String m) {
        super(m);
    }
}
