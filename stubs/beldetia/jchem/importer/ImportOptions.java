/* Stand-in for the importer's options. */
package beldetia.jchem.importer;

/**
 * Options of one import run. The service imports with the defaults: every record is inserted as
 * it is read.
 */
public class ImportOptions {
}
