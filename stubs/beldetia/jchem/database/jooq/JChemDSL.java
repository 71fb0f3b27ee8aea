/* Stand-in for the database engine's jOOQ helpers for structure tables. */
package beldetia.jchem.database.jooq;

import beldetia.jchem.ws2common.dto.DbTableInfo;

import org.jooq.Record;
import org.jooq.Table;
import org.jooq.impl.DSL;

/**
 * jOOQ objects for database tables given by {@link DbTableInfo}.
 */
public final class JChemDSL {

    private JChemDSL() {
    }

    /**
     * The table by its quoted name, qualified with the schema when the table info has one.
     */
    public static Table<Record> table(DbTableInfo table) {
        if (table.getDbSchemaName() == null) {
            return DSL.tableByName(table.getDbTableName());
        }
        return DSL.tableByName(table.getDbSchemaName(), table.getDbTableName());
    }
}
