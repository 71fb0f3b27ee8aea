/* Stand-in for the simple database API's database handler. */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.ws2common.dto.TableInfo;

import java.util.Map;

/**
 * One database: its tables, and imports into new tables.
 */
public interface DatabaseHandler extends ImportCapable {

    String getDatabaseName();

    TableHandler getTable(String tableName);

    Map<String, TableInfo> listTables();

    void drop(String tableName);
}
