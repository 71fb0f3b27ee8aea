/* Stand-in for the descriptors library's circular fingerprint settings. */
package com.beldetia.descriptors.fingerprints.ecfp;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.google.common.base.Preconditions;

/**
 * Settings of the circular fingerprint (ECFP, or FCFP with the functional class typizer), made with
 * {@link Builder}.
 */
public class EcfpParameters implements DescriptorParameters {

    /**
     * Builds the settings; the atom typizer defaults to {@link EcfpAtomTypizers#ECFP}.
     */
    public static class Builder {

        private EcfpAtomTypizers atomTypizer = EcfpAtomTypizers.ECFP;

        public Builder atomTypizer(EcfpAtomTypizers atomTypizer) {
            this.atomTypizer = Preconditions.checkNotNull(atomTypizer, "atomTypizer");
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

    public EcfpAtomTypizers getAtomTypizer() {
        return atomTypizer;
    }

    @Override
    public DescriptorGenerator<? extends Descriptor> getDescriptorGenerator() {
        throw new UnsupportedOperationException("TODO: issue 8");
    }
}
