/* Stand-in for the clustering library's cluster. */
package com.beldetia.clustering.common;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * One cluster: its members and the member that represents it.
 */
public final class Cluster<T> {

    private final T representant;

    private final List<T> members;

    public Cluster(T representant, List<T> members) {
        this.representant = representant;
        this.members = ImmutableList.copyOf(members);
    }

    public T representant() {
        return representant;
    }

    public List<T> members() {
        return members;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cluster)) {
            return false;
        }
        final Cluster<?> other = (Cluster<?>) o;
        return Objects.equals(representant, other.representant) && members.equals(other.members);
    }

    @Override
    public int hashCode() {
        return Objects.hash(representant, members);
    }

    @Override
    public String toString() {
        return "Cluster[representant=" + representant + ", members=" + members + "]";
    }
}
