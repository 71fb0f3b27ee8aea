/* Stand-in for the descriptors library's descriptor comparison. */
package com.beldetia.descriptors.common;

import com.beldetia.descriptors.metrics.MetricMetadata;

/**
 * Dissimilarity of two descriptors of the same kind.
 */
public interface DescriptorComparator<D extends Descriptor> {

    double calculateDissimilarity(D target, D query);

    MetricMetadata getMetricMetadata();
}
