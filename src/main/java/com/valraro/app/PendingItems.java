/*
 * Holds a raw ArrayList of items together with an urgent flag, both fixed at construction.
 */
package com.valraro.app;

import java.util.ArrayList;

public final class PendingItems {
    public final boolean urgent;
    public final ArrayList items;

    public PendingItems(ArrayList items, boolean urgent) {
        this.urgent = urgent;
        this.items = items;
    }
}
