/* Stand-in for the descriptors library's chemical (path based) fingerprint settings. */
package com.beldetia.descriptors.fingerprints.cfp;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.DescriptorParameters;

/**
 * Default settings of the chemical fingerprint (CFP).
 */
public class CfpParameters implements DescriptorParameters {

    @Override
    public DescriptorGenerator<? extends Descriptor> getDescriptorGenerator() {
        throw new UnsupportedOperationException("TODO: issue 8");
    }
}
