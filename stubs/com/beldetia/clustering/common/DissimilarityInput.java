/* Stand-in for the clustering library's input: pairwise dissimilarities of indexed items. */
package com.beldetia.clustering.common;

import com.beldetia.descriptors.metrics.MetricMetadata;

/**
 * Items 0 to size()-1 with the dissimilarity of any two of them.
 */
public interface DissimilarityInput {

    double dissimilarity(int targetIndex, int queryIndex);

    MetricMetadata getMetricMetadata();

    int size();
}
