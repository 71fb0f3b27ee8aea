/*
 * Computes one molecule's descriptor with the shared generator and records each row id it is
 * handed, so failed molecules can be found afterwards.
 */
package beldetia.jchem.webservice2.clustering;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.util.ParallelProcessor;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

class DescriptorCalculator implements ParallelProcessor.Processor<DescriptorResult, ChMolecule, DescriptorGenerator<Descriptor>> {

    /**
     * Synchronized, so concurrent process calls can add ids without corrupting the set.
     */
    private final Set<Object> inputIds = Collections.synchronizedSet(Sets.newHashSet());
    
    @Override
    public DescriptorResult process(ChMolecule input, DescriptorGenerator<Descriptor> context) throws Exception {
        // Recorded before generation, so the id stays here even when generateDescriptor throws.
        inputIds.add(input.getProcessResult().getRowId());
        return new DescriptorResult(input.getProcessResult(), context.generateDescriptor(input.getMolecule()));
    }

    public Set<Object> getInputIds() {
        return inputIds;
    }
    
}
