/* Stand-in for the importer's record source. */
package beldetia.jchem.importer.source;

import java.io.Closeable;
import java.io.IOException;

/**
 * The records of an input file, read one by one.
 */
public interface ImportSource extends Closeable {

    /**
     * The next record, or null after the last one.
     */
    ImportSourceRecord next() throws IOException;

    /**
     * Percent of the input read so far, or a negative number when the input's length is unknown.
     */
    double getProgress();
}
