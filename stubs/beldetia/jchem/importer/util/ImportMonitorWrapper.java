/* Stand-in for the importer's progress data of one import. */
package beldetia.jchem.importer.util;

import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;

/**
 * The progress data kept for an import started by the importer utilities; it carries all that
 * an import reports.
 */
public class ImportMonitorWrapper extends UpdatingImportProgress {
}
