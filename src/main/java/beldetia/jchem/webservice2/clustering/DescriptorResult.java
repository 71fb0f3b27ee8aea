/*
 * Pairs a molecule's result item with its calculated descriptor. Clustering reads the descriptor,
 * and the item is later annotated with cluster properties.
 */
package beldetia.jchem.webservice2.clustering;

import beldetia.jchem.ws2base.dto.ChProcessResultItem;

import com.beldetia.descriptors.common.Descriptor;

class DescriptorResult {

    /**
     * Kept as the caller's reference, so annotations made through it are visible to every other
     * holder.
     */
    private final ChProcessResultItem structureReference;

    private final Descriptor calculatedDescriptor;

    DescriptorResult(ChProcessResultItem structureReference, Descriptor calculatedDescriptor) {
        this.structureReference = structureReference;
        this.calculatedDescriptor = calculatedDescriptor;
    }

    public ChProcessResultItem getStructureReference() {
        return structureReference;
    }

    public Descriptor getCalculatedDescriptor() {
        return calculatedDescriptor;
    }
}
