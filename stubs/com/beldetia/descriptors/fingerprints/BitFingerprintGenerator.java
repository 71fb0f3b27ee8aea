/* Stand-in for the descriptors library's binary fingerprint generation, handing on to CDK fingerprinters. */
package com.beldetia.descriptors.fingerprints;

import beldetia.jchem.db.UpdateHandler;
import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.metrics.MetricMetadata;

import java.util.BitSet;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Binary fingerprints computed with CDK, compared by Tanimoto dissimilarity. The fingerprint is
 * taken of the molecule prepared as the structure tables prepare it.
 */
public class BitFingerprintGenerator implements DescriptorGenerator<BitFingerprintGenerator.BitFingerprint> {

    /**
     * The bits of one prepared molecule; called from several threads at once.
     */
    public interface Fingerprinter {

        BitSet bits(IAtomContainer prepared) throws CDKException;
    }

    /**
     * The bits set in the fingerprint of one molecule.
     */
    public static final class BitFingerprint implements Descriptor {

        private final BitSet bits;

        BitFingerprint(BitSet bits) {
            this.bits = bits;
        }
    }

    private static final MetricMetadata TANIMOTO = new MetricMetadata(0.0, 1.0);

    /**
     * 1 - |A and B| / |A or B|; two empty fingerprints are identical.
     */
    private static final DescriptorComparator<BitFingerprint> TANIMOTO_COMPARATOR = new DescriptorComparator<BitFingerprint>() {
        @Override
        public double calculateDissimilarity(BitFingerprint target, BitFingerprint query) {
            BitSet common = (BitSet) target.bits.clone();
            common.and(query.bits);
            int union = target.bits.cardinality() + query.bits.cardinality() - common.cardinality();
            return union == 0 ? 0.0 : 1.0 - (double) common.cardinality() / union;
        }

        @Override
        public MetricMetadata getMetricMetadata() {
            return TANIMOTO;
        }
    };

    private final Fingerprinter fingerprinter;

    public BitFingerprintGenerator(Fingerprinter fingerprinter) {
        this.fingerprinter = fingerprinter;
    }

    /**
     * @throws IllegalArgumentException if CDK cannot fingerprint the molecule
     */
    @Override
    public BitFingerprint generateDescriptor(Molecule molecule) {
        try {
            return new BitFingerprint(fingerprinter.bits(UpdateHandler.prepare(molecule)));
        } catch (CDKException e) {
            throw new IllegalArgumentException("Fingerprint failed: " + e.getMessage(), e);
        }
    }

    @Override
    public DescriptorComparator<BitFingerprint> defaultComparison() {
        return TANIMOTO_COMPARATOR;
    }
}
