package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.ws2common.dto.ColumnInfo;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Progress data of an import: besides the percent and the errors, the ids of the imported rows,
 * the failed records with their error messages and the columns made for the properties. Every
 * change is reported to the progress listeners.
 */
public class UpdatingImportProgress extends UpdatingProgress {
    private final List<Integer> imported = Collections.synchronizedList(new ArrayList<>());
    private volatile int failed;
    /**
     * Error message by index of the failed record.
     */
    private final Map<Integer, String> exceptions = Collections.synchronizedMap(Maps.newLinkedHashMap());
    private final List<ColumnInfo> columns = Collections.synchronizedList(new ArrayList<>());

    /**
     * The database the import writes into: no import step here names it, so always null.
     */
    public String getDbConfigName() {
        return null;
    }

    /**
     * Ids of the imported rows, read-only.
     */
    public List<Integer> getImported() {
        return Collections.unmodifiableList(imported);
    }

    public void addImported(int rowId) {
        imported.add(rowId);
        changed();
    }

    public int getFailed() {
        return failed;
    }

    public synchronized void incFailed(int count) {
        failed += count;
        changed();
    }

    /**
     * Keeps the message of the error that failed the record of the given index.
     */
    public void addException(int index, Exception error) {
        exceptions.put(index, String.valueOf(error.getMessage()));
        changed();
    }

    public void addErrorMessage(String message) {
        addError(message);
    }

    public void addColumnInfo(ColumnInfo column) {
        columns.add(column);
        changed();
    }
}
