/*
 * Serves dissimilarities between molecules by their position in a descriptor list, using the
 * comparator given at construction. The same positions are the indexes that clustering returns for
 * cluster members.
 */
package beldetia.jchem.webservice2.clustering;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.metrics.MetricMetadata;

import java.util.List;

public class InMemoryCalculatedDescriptors implements MoleculesWithDescriptors {

    private final List<DescriptorResult> descriptorResults;

    private final DescriptorComparator<Descriptor> comparator;

    public InMemoryCalculatedDescriptors(List<DescriptorResult> descriptorResults, DescriptorComparator<Descriptor> comparator) {
        this.descriptorResults = descriptorResults;
        this.comparator = comparator;
    }

    /**
     * Both indexes must lie from 0 to size()-1; otherwise the list's get throws
     * IndexOutOfBoundsException.
     */
    @Override
    public double dissimilarity(int targetIndex, int queryIndex) {
        return comparator.calculateDissimilarity(
                descriptorResults.get(targetIndex).getCalculatedDescriptor(),
                descriptorResults.get(queryIndex).getCalculatedDescriptor());
    }

    @Override
    public MetricMetadata getMetricMetadata() {
        return comparator.getMetricMetadata();
    }

    @Override
    public int size() {
        return descriptorResults.size();
    }

    /**
     * Returns the list itself, so changes made through it affect later dissimilarity calls.
     */
    @Override
    public List<DescriptorResult> getDescriptorResults() {
        return descriptorResults;
    }

}
