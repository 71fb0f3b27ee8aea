/* Stand-in for the descriptors library's circular fingerprint settings. */
package com.beldetia.descriptors.fingerprints.ecfp;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.beldetia.descriptors.fingerprints.BitFingerprintGenerator;

import org.openscience.cdk.fingerprint.CircularFingerprinter;

/**
 * Settings of the circular fingerprint (ECFP, or FCFP with the functional class typizer), made with
 * {@link Builder}: CDK's circular fingerprint of diameter 4 folded to 1024 bits, once the licence
 * handler grants "ECFP/FCFP".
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

    /**
     * ECFP/FCFP are licensed: without a licence no generator is made.
     *
     * @throws IllegalStateException with the {@link LicenseException} as its cause
     */
    @Override
    public DescriptorGenerator<? extends Descriptor> getDescriptorGenerator() {
        try {
            LicenseHandler.getInstance().checkLicense("ECFP/FCFP");
        } catch (LicenseException e) {
            throw new IllegalStateException(atomTypizer + " fingerprint refused: " + e.getMessage(), e);
        }
        final int cdkClass = atomTypizer == EcfpAtomTypizers.FCFP ? CircularFingerprinter.CLASS_FCFP4 : CircularFingerprinter.CLASS_ECFP4;
        return new BitFingerprintGenerator(prepared -> new CircularFingerprinter(cdkClass, 1024).getBitFingerprint(prepared).asBitSet());
    }
}
