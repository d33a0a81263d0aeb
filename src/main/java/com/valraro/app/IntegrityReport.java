package com.valraro.app;

import java.util.List;

/** The integrity signals found at load, and whether any of them marks the install suspect. */
public final class IntegrityReport {
    public final List<String> signals;
    public final boolean suspect;

    public IntegrityReport(List<String> signals, boolean suspect) {
        this.signals = signals;
        this.suspect = suspect;
    }
}
