/*
 * Declares a Component subtype that adds no methods of its own.
 */
package app.contract;

import app.component.Component;

public interface Marker extends Component {}
