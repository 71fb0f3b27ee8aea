/* Stand-in for the descriptors library's description of a dissimilarity metric. */
package com.beldetia.descriptors.metrics;

/**
 * Value range of a dissimilarity metric, e.g. Tanimoto dissimilarity from 0 to 1.
 */
public final class MetricMetadata {

    private final double minValue;

    private final double maxValue;

    public MetricMetadata(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }
}
