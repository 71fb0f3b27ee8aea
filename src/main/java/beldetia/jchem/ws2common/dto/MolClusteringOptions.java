package beldetia.jchem.ws2common.dto;

/**
 * Clustering request: the descriptor compared and either a sphere radius or the wanted range of
 * cluster counts (used when no radius is given).
 */
public class MolClusteringOptions {

    private MolSearchOptions.Similarity.Descriptor descriptor = MolSearchOptions.Similarity.Descriptor.CFP;

    private Double radius;

    private Integer minClusterCount;

    private Integer maxClusterCount;

    public MolSearchOptions.Similarity.Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Dissimilarity radius of a cluster; null asks for adaptive clustering between the minimum
     * and maximum cluster counts.
     */
    public Double getRadius() {
        return radius;
    }

    public Integer getMinClusterCount() {
        return minClusterCount;
    }

    public void setMinClusterCount(Integer minClusterCount) {
        this.minClusterCount = minClusterCount;
    }

    public Integer getMaxClusterCount() {
        return maxClusterCount;
    }

    public void setMaxClusterCount(Integer maxClusterCount) {
        this.maxClusterCount = maxClusterCount;
    }
}
