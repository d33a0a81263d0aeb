/*
 * Declares a Component that maps one Object to another Object through transform.
 */
package app.contract;

import app.component.Component;

public interface Transformer extends Component {
    Object transform(Object value);
}
