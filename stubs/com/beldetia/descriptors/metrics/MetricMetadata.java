/* Stand-in for the descriptors library's description of a dissimilarity metric. */
package com.beldetia.descriptors.metrics;

import java.util.Objects;

/**
 * Name and value range of a dissimilarity metric, e.g. Tanimoto dissimilarity from 0 to 1.
 */
public final class MetricMetadata {

    private final String name;

    private final double minValue;

    private final double maxValue;

    public MetricMetadata(String name, double minValue, double maxValue) {
        this.name = name;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getName() {
        return name;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MetricMetadata)) {
            return false;
        }
        final MetricMetadata other = (MetricMetadata) o;
        return Objects.equals(name, other.name) && Double.compare(minValue, other.minValue) == 0
                && Double.compare(maxValue, other.maxValue) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, minValue, maxValue);
    }

    @Override
    public String toString() {
        return name + "[" + minValue + ", " + maxValue + "]";
    }
}
