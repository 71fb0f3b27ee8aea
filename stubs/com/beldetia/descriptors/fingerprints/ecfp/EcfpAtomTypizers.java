/* Stand-in for the descriptors library's atom typing schemes of circular fingerprints. */
package com.beldetia.descriptors.fingerprints.ecfp;

/**
 * How atoms are typed when the circular fingerprint starts.
 */
public enum EcfpAtomTypizers {

    /** Extended connectivity: atom properties (ECFP). */
    ECFP,
    /** Functional classes: pharmacophore roles such as donor, acceptor, aromatic (FCFP). */
    FCFP
}
