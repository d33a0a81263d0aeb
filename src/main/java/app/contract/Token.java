/*
 * Declares a Component subtype with no members of its own, like Marker.
 */
package app.contract;

import app.component.Component;

public interface Token extends Component {}
