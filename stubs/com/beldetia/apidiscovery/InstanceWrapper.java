/* Stand-in for the API discovery library's wrapper of a discovered instance. */
package com.beldetia.apidiscovery;

/**
 * A discovered instance with its short name.
 */
public final class InstanceWrapper<T> {

    private final String shortName;

    private final T instance;

    public InstanceWrapper(String shortName, T instance) {
        this.shortName = shortName;
        this.instance = instance;
    }

    public String getShortName() {
        return shortName;
    }

    public T get() {
        return instance;
    }
}
