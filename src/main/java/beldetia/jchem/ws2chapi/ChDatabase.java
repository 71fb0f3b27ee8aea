package beldetia.jchem.ws2chapi;

import beldetia.jchem.ws2common.dto.TableInfo;

import java.util.Map;

/**
 * A structure database: lists its tables, gives access to one table by name and imports
 * molecules into a new table.
 */
public interface ChDatabase extends ChImportable {

    /**
     * Tables by name; with includeRowCount each entry carries its row count.
     */
    Map<String, TableInfo> listTables(boolean includeRowCount);

    ChTable getTable(String tableName);
}
