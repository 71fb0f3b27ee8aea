/* Stand-in for the descriptors library's chemical (path based) fingerprint settings. */
package com.beldetia.descriptors.fingerprints.cfp;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.beldetia.descriptors.fingerprints.BitFingerprintGenerator;

import java.util.BitSet;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Default settings of the chemical fingerprint (CFP): CDK's path fingerprint of 1024 bits over paths
 * of up to 7 bonds.
 */
public class CfpParameters implements DescriptorParameters {

    /**
     * Encodes the paths directly: CDK's public entry points first type the atoms, which needs a
     * dictionary module that is not on the class path.
     */
    private static final class PathFingerprinter extends Fingerprinter {

        BitSet bits(IAtomContainer prepared) throws CDKException {
            BitSet bits = new BitSet(getSize());
            encodePaths(prepared, getSearchDepth(), bits, getSize());
            return bits;
        }
    }

    @Override
    public DescriptorGenerator<? extends Descriptor> getDescriptorGenerator() {
        return new BitFingerprintGenerator(prepared -> new PathFingerprinter().bits(prepared));
    }
}
