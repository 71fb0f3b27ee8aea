/*
 * Pairs a table with one of its columns so that columns of several tables can be keys of one map,
 * as in the multi-table getColumnMetas of DBMetaDataProvider.
 */
package beldetia.jchem.ws2common.dto;

import java.util.Objects;

/**
 * A database column together with its table.
 */
public class DbColumnInfoQualified {

    private DbTableInfo table;
    private DbColumnInfo column;

    public DbColumnInfoQualified(DbTableInfo table, DbColumnInfo column) {
        this.table = table;
        this.column = column;
    }

    public DbTableInfo getTable() {
        return table;
    }

    public DbColumnInfo getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DbColumnInfoQualified that = (DbColumnInfoQualified) o;
        // Equal only when the tables match by schema and name and the columns match by name and
        // SQL type id; the database object type and the column size do not count.
        return Objects.equals(table, that.table) && Objects.equals(column, that.column);
    }

    @Override
    public int hashCode() {
        return Objects.hash(table, column);
    }
}
