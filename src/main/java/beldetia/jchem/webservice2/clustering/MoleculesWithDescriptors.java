/*
 * Dissimilarity input whose integer indexes also select entries of getDescriptorResults().
 */
package beldetia.jchem.webservice2.clustering;

import com.beldetia.clustering.common.DissimilarityInput;

import java.util.List;

interface MoleculesWithDescriptors extends DissimilarityInput {

    List<DescriptorResult> getDescriptorResults();

}
