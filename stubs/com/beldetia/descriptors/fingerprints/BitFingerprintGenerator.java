/* Stand-in for the descriptors library's binary fingerprint generation, handing on to CDK fingerprinters. */
package com.beldetia.descriptors.fingerprints;

import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.metrics.MetricMetadata;

import java.util.BitSet;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Binary fingerprints computed with CDK, compared by Tanimoto dissimilarity. The fingerprint is
 * taken of a copy of the molecule without explicit hydrogens and with its aromaticity perceived.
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

    private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private static final MetricMetadata TANIMOTO = new MetricMetadata("Tanimoto", 0.0, 1.0);

    /**
     * 1 - |A and B| / |A or B|; two empty fingerprints are identical.
     */
    private static final DescriptorComparator<BitFingerprint> TANIMOTO_COMPARATOR = new DescriptorComparator<BitFingerprint>() {
        @Override
        public double calculateDissimilarity(BitFingerprint target, BitFingerprint query) {
            BitSet union = (BitSet) target.bits.clone();
            union.or(query.bits);
            BitSet common = (BitSet) target.bits.clone();
            common.and(query.bits);
            return union.isEmpty() ? 0.0 : 1.0 - (double) common.cardinality() / union.cardinality();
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
            IAtomContainer prepared = AtomContainerManipulator.suppressHydrogens(molecule.clone().getAtomContainer());
            AROMATICITY.apply(prepared);
            return new BitFingerprint(fingerprinter.bits(prepared));
        } catch (CDKException e) {
            throw new IllegalArgumentException("Fingerprint failed: " + e.getMessage(), e);
        }
    }

    @Override
    public DescriptorComparator<BitFingerprint> defaultComparison() {
        return TANIMOTO_COMPARATOR;
    }
}
