/*
 * Holds one Delegate in a public final field set by the constructor, which does no null check.
 */
package app.holder;

import app.delegate.Delegate;

public final class DelegateHolder {

    public final Delegate delegate;

    public DelegateHolder(final Delegate delegate) {
        this.delegate = delegate;
    }
}
