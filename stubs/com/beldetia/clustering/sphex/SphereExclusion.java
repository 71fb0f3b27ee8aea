/* Stand-in for the clustering library's sphere exclusion clustering. */
package com.beldetia.clustering.sphex;

import com.beldetia.calculations.common.ProgressObserver;
import com.beldetia.clustering.common.DissimilarityInput;
import com.beldetia.clustering.common.IDBasedSingleLevelClustering;
import com.google.common.base.Optional;

/**
 * Sphere exclusion clustering: centroids are picked so that no two lie within the radius, and
 * every item joins its nearest centroid.
 */
public final class SphereExclusion {

    private SphereExclusion() {
    }

    /**
     * Searches a radius that gives between clusterMin and clusterMax clusters, then classifies.
     */
    public static IDBasedSingleLevelClustering adaptiveSPHEX(Integer clusterMin, Integer clusterMax, DissimilarityInput input,
            ProgressObserver observer) {
        throw new UnsupportedOperationException("TODO: issue 8");
    }

    /**
     * Item indices of at most maxCentroids centroids for the radius; absent when none is found.
     */
    public static Optional<int[]> sphexCentroids(double radius, int maxCentroids, DissimilarityInput input, ProgressObserver observer) {
        throw new UnsupportedOperationException("TODO: issue 8");
    }

    /**
     * Assigns every item to its nearest centroid; each centroid represents its cluster.
     */
    public static IDBasedSingleLevelClustering sphexClassify(int[] centroids, DissimilarityInput input, ProgressObserver observer) {
        throw new UnsupportedOperationException("TODO: issue 8");
    }
}
