/* Stand-in for the descriptors library's descriptor generator. */
package com.beldetia.descriptors.common;

import beldetia.struc.Molecule;

/**
 * Calculates descriptors of one kind and gives the comparison that fits them.
 */
public interface DescriptorGenerator<D extends Descriptor> {

    D generateDescriptor(Molecule molecule);

    DescriptorComparator<D> defaultComparison();
}
