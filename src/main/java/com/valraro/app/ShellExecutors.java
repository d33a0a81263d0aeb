/*
 * Holds one static single-thread executor: submitted tasks run one at a time, in submission order.
 */
package com.valraro.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared single-thread executor. */
public abstract class ShellExecutors {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
