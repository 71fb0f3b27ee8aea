/* Stand-in for the descriptors library's circular fingerprint settings. */
package com.beldetia.descriptors.fingerprints.ecfp;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.beldetia.descriptors.fingerprints.BitFingerprintGenerator;

import org.openscience.cdk.fingerprint.CircularFingerprinter;

/**
 * Settings of the circular fingerprint (ECFP, or FCFP with the functional class typizer), made with
 * {@link Builder}: CDK's circular fingerprint of diameter 4 folded to 1024 bits.
 */
public class EcfpParameters implements DescriptorParameters {

    /**
     * Builds the settings; the atom typizer defaults to {@link EcfpAtomTypizers#ECFP}.
     */
    public static class Builder {

        private EcfpAtomTypizers atomTypizer = EcfpAtomTypizers.ECFP;

        public Builder atomTypizer(EcfpAtomTypizers atomTypizer) {
            this.atomTypizer = atomTypizer;
            return this;
        }

        public EcfpParameters build() {
            return new EcfpParameters(atomTypizer);
        }
    }

    private final EcfpAtomTypizers atomTypizer;

    private EcfpParameters(EcfpAtomTypizers atomTypizer) {
        this.atomTypizer = atomTypizer;
    }

    @Override
    public DescriptorGenerator<? extends Descriptor> getDescriptorGenerator() {
        final int cdkClass = atomTypizer == EcfpAtomTypizers.FCFP ? CircularFingerprinter.CLASS_FCFP4 : CircularFingerprinter.CLASS_ECFP4;
        return new BitFingerprintGenerator(prepared -> new CircularFingerprinter(cdkClass, 1024).getBitFingerprint(prepared).asBitSet());
    }
}
