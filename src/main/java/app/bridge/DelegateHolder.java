/*
 * Holds one f5.a_2 delegate in a final field set once by the constructor.
 */
package app.bridge;

public final class DelegateHolder {
  public final f5.a_2 delegate;

  public DelegateHolder(f5.a_2 delegate) {
    this.delegate = delegate;
  }
}
