/* Stand-in for the descriptors library's chemical (path based) fingerprint settings. */
package com.beldetia.descriptors.fingerprints.cfp;

import beldetia.jchem.db.UpdateHandler;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.beldetia.descriptors.fingerprints.BitFingerprintGenerator;

/**
 * Default settings of the chemical fingerprint (CFP): CDK's path fingerprint of 1024 bits over paths
 * of up to 7 bonds.
 */
public class CfpParameters implements DescriptorParameters {

    @Override
    public DescriptorGenerator<? extends Descriptor> getDescriptorGenerator() {
        return new BitFingerprintGenerator(prepared -> new UpdateHandler.PathFingerprinter(1024, 7).bits(prepared));
    }
}
