/* Stand-in for the clustering library's cluster. */
package com.beldetia.clustering.common;

import java.util.List;

/**
 * One cluster: its members and the member that represents it.
 */
public final class Cluster<T> {

    private final T representant;

    private final List<T> members;

    public Cluster(T representant, List<T> members) {
        this.representant = representant;
        this.members = members;
    }

    public T representant() {
        return representant;
    }

    public List<T> members() {
        return members;
    }
}
