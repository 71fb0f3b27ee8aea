/* Stand-in for the clustering library's flat clustering result over item indices. */
package com.beldetia.clustering.common;

import java.util.List;

/**
 * A flat (single level) clustering whose members are item indices of the dissimilarity input.
 */
public final class IDBasedSingleLevelClustering {

    private final List<Cluster<Integer>> clusters;

    public IDBasedSingleLevelClustering(List<Cluster<Integer>> clusters) {
        this.clusters = clusters;
    }

    public List<Cluster<Integer>> clusters() {
        return clusters;
    }
}
