/*
 * Serves as a component factory: create reads the set registered under the f0_2 key from the
 * lookup and returns a new FlowInitializer only when that set is empty.
 */
package app.startup;

import androidx.activity.f0_2;

import components.ComponentFactory;
import components.ComponentKey;

import helpers.StringHelper;

import registry.ComponentLookup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class FlowInitializer implements ComponentFactory {

    public static final FlowInitializer INSTANCE = new FlowInitializer();

    @Override
    public Object create(ComponentLookup component) {
        Set<f0_2> listeners = (Set) component.setOf(ComponentKey.of(f0_2.class));
        FlowInitializer initializer = new FlowInitializer();

        new HashMap<>();

        new HashMap<>();

        // Only the first element is checked, and a single registered listener is enough for create
        // to throw instead of returning.
        Iterator<f0_2> iterator = listeners.iterator();
        // Any registered element is rejected.
        if (iterator.hasNext()) {
            throw StringHelper.unexpectedElement(iterator);
        }

        return initializer;
    }
}
