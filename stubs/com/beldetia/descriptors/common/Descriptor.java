/* Stand-in for the descriptors library's descriptor type. */
package com.beldetia.descriptors.common;

/**
 * A descriptor calculated for one molecule, e.g. a fingerprint.
 */
public interface Descriptor {
}
