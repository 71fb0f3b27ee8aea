/* Stand-in for the API discovery library: finds implementations through java.util.ServiceLoader. */
package com.beldetia.apidiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Lists the implementations of a type registered as services (META-INF/services) on the class
 * path.
 */
public final class Discovery {

    private Discovery() {
    }

    /**
     * One new instance per registered implementation, in class path order, each named by its
     * class's simple name.
     */
    public static <T> List<InstanceWrapper<T>> listInstances(Class<T> type) {
        final List<InstanceWrapper<T>> result = new ArrayList<>();
        for (T instance : ServiceLoader.load(type)) {
            result.add(new InstanceWrapper<T>(instance.getClass().getSimpleName(), instance));
        }
        return result;
    }
}
