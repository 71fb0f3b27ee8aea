/* Stand-in for the clustering library's sphere exclusion clustering. */
package com.beldetia.clustering.sphex;

import com.beldetia.calculations.common.ProgressObserver;
import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.clustering.common.Cluster;
import com.beldetia.clustering.common.DissimilarityInput;
import com.beldetia.clustering.common.IDBasedSingleLevelClustering;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Sphere exclusion clustering: items are taken in input order, and one becomes a centroid when no
 * earlier centroid lies within the radius of it (dissimilarity at most the radius); then every item
 * joins its nearest centroid.
 */
public final class SphereExclusion {

    /** Bisection steps of the adaptive radius search. */
    private static final int RADIUS_STEPS = 40;

    private SphereExclusion() {
    }

    /**
     * Searches the smallest radius that gives at most clusterMax clusters, then classifies. When the
     * count jumps over [clusterMin, clusterMax] there, the nearer of the two counts around the jump
     * is taken. A missing minimum counts as 1, a missing maximum as the number of items.
     */
    public static IDBasedSingleLevelClustering adaptiveSPHEX(Integer clusterMin, Integer clusterMax, DissimilarityInput input,
            ProgressObserver observer) {
        int n = input.size();
        int min = clusterMin == null ? 1 : clusterMin;
        int max = clusterMax == null ? Math.max(n, min) : clusterMax;
        Preconditions.checkArgument(min >= 1 && min <= max, "Invalid cluster count range: [%s, %s]", clusterMin, clusterMax);
        if (n == 0) {
            return new IDBasedSingleLevelClustering(Collections.<Cluster<Integer>>emptyList());
        }
        double low = input.getMetricMetadata().getMinValue();
        double high = input.getMetricMetadata().getMaxValue();
        int[] fitting = centroids(low, max, input, observer, null);
        if (fitting == null) {
            SubProgressObserver sub = observer.subTask("Searching the sphere exclusion radius", RADIUS_STEPS);
            fitting = centroids(high, Integer.MAX_VALUE, input, observer, null);
            for (int step = 0; step < RADIUS_STEPS; step++) {
                double radius = (low + high) / 2;
                int[] found = centroids(radius, max, input, observer, null);
                if (found != null) {
                    high = radius;
                    fitting = found;
                } else {
                    low = radius;
                }
                worked(sub, 1);
            }
            done(sub);
            if (fitting.length < min) {
                int[] over = centroids(low, Integer.MAX_VALUE, input, observer, null);
                fitting = over.length - max < min - fitting.length ? over : fitting;
            }
        }
        return sphexClassify(fitting, input, observer);
    }

    /**
     * Item indices of the centroids for the radius; absent when there is none (no items) or when more
     * than maxCentroids would be needed.
     */
    public static Optional<int[]> sphexCentroids(double radius, int maxCentroids, DissimilarityInput input, ProgressObserver observer) {
        int[] centroids = centroids(radius, maxCentroids, input, observer,
                observer.subTask("Sphere exclusion centroids", input.size()));
        return centroids == null || centroids.length == 0 ? Optional.<int[]>absent() : Optional.of(centroids);
    }

    private static int[] centroids(double radius, int maxCentroids, DissimilarityInput input, ProgressObserver observer,
            SubProgressObserver sub) {
        List<Integer> centroids = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            checkCancelled(observer);
            boolean covered = false;
            for (int c = 0; c < centroids.size() && !covered; c++) {
                covered = input.dissimilarity(i, centroids.get(c)) <= radius;
            }
            if (!covered) {
                if (centroids.size() == maxCentroids) {
                    return null;
                }
                centroids.add(i);
            }
            worked(sub, 1);
        }
        done(sub);
        return Ints.toArray(centroids);
    }

    /**
     * Assigns every item to its nearest centroid (the first one on a tie); each centroid represents
     * its cluster. Clusters come in the order of the centroids, members in item order.
     */
    public static IDBasedSingleLevelClustering sphexClassify(int[] centroids, DissimilarityInput input, ProgressObserver observer) {
        SubProgressObserver sub = observer.subTask("Sphere exclusion classification", input.size());
        List<List<Integer>> members = new ArrayList<>();
        for (int c = 0; c < centroids.length; c++) {
            members.add(new ArrayList<Integer>());
        }
        for (int i = 0; i < input.size(); i++) {
            checkCancelled(observer);
            int nearest = Ints.indexOf(centroids, i);
            if (nearest < 0) {
                double best = Double.POSITIVE_INFINITY;
                for (int c = 0; c < centroids.length; c++) {
                    double d = input.dissimilarity(i, centroids[c]);
                    if (d < best) {
                        best = d;
                        nearest = c;
                    }
                }
            }
            members.get(nearest).add(i);
            worked(sub, 1);
        }
        done(sub);
        List<Cluster<Integer>> clusters = new ArrayList<>();
        for (int c = 0; c < centroids.length; c++) {
            clusters.add(new Cluster<Integer>(centroids[c], members.get(c)));
        }
        return new IDBasedSingleLevelClustering(clusters);
    }

    private static void checkCancelled(ProgressObserver observer) {
        if (observer.isCancelled()) {
            throw new CancellationException("Clustering cancelled");
        }
    }

    private static void worked(SubProgressObserver sub, long ticks) {
        if (sub != null) {
            sub.worked(ticks);
        }
    }

    private static void done(SubProgressObserver sub) {
        if (sub != null) {
            sub.done();
        }
    }
}
