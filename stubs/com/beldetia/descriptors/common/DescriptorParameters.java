/* Stand-in for the descriptors library's descriptor settings. */
package com.beldetia.descriptors.common;

/**
 * Settings of one descriptor kind, which create the generator for it.
 */
public interface DescriptorParameters {

    DescriptorGenerator<? extends Descriptor> getDescriptorGenerator();
}
