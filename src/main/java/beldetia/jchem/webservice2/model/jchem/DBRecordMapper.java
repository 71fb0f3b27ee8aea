/*
 * Builds jOOQ RecordMapper lambdas that turn database rows into result objects. These are either
 * ChProcessResultItem values carrying row id, configuration name and table name, or ChMolecule
 * values carrying a structure plus extra column data. Both mapper kinds read the row id from a
 * "_ROWID" column that the query must select. The molecule mapper can link each row to an existing
 * process result through a ChProcessResultItemProvider. It takes the structure from an explicit
 * column or else from the default "cd_structure" mapping entry.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.TableInfo;

import java.util.Map;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.RecordMapper;
import org.jooq.impl.DSL;
import org.jooq.util.oracle.OracleDSL;

public class DBRecordMapper {

    private static final String DEFAULT_STRUCTURE_FIELD = "cd_structure";
    private static final String EXCLUDE_PREFIX = "cd_fp";


    /**
     * Looks up the mapping key "cd_structure", not a database column name, and returns null when
     * the key is missing; the molecule mapper then sets no structure.
     */
    public static DbColumnInfo getDefaultPrimaryStructureField(Map<String, ColumnInfo> columnMapping) {
        if (!columnMapping.containsKey(DEFAULT_STRUCTURE_FIELD)) {
            return null;
        }
        return columnMapping.get(DEFAULT_STRUCTURE_FIELD).getDbColumn();
    }

    /**
     * A table without a primary key is rejected with IllegalStateException; a key column named
     * exactly "oracleRowId" maps to Oracle's ROWID pseudo-column instead of a real column.
     */
    public static Field<?> getIdDbColumn(TableInfo table) {
        if (table.getPrimaryKey() == null) {
            throw new IllegalStateException(table.getTableName() + " has no primary key!");
        }
        if (table.getPrimaryKey().getDbColumn().getDbColumnName().equals("oracleRowId")) {
            return OracleDSL.rowid();
        } else {
            return DSL.fieldByName(table.getPrimaryKey().getDbColumn().getDbColumnName());
        }
    }

    static RecordMapper<Record, ChProcessResultItem> getProcessResultMapper(String dbConfigName,
            TableInfo table, Map<String, ColumnInfo> columnMapping) {
        return getProcessResultMapper(dbConfigName, table.getTableName(), columnMapping);
    }

    private static RecordMapper<Record, ChProcessResultItem> getProcessResultMapper(final String dbConfigName,
            final String tableName, Map<String, ColumnInfo> columnMapping) {
        // A row whose "_ROWID" cannot be read or cast to Comparable maps to null instead of
        // failing, and so does a null row id.
        return record -> {
            final Comparable<?> rowId;
            try {
                rowId = (Comparable<?>) record.getValue("_ROWID");
            } catch (Exception e) {
                return null;
            }
            if (rowId == null) {
                return null;
            }
            return getProcessResultInstance(rowId, dbConfigName, tableName);
        };
    }

    private static ChProcessResultItem getProcessResultInstance(Comparable<?> id, String dbConfigName, String tableName) {
        ChProcessResultItem result = new ChProcessResultItem();
        result.setRowId(id);
        result.setDb(dbConfigName);
        result.setTable(tableName);
        return result;
    }


    public static RecordMapper<Record, ChMolecule> getMoleculeRecordMapper(final String dbConfigName,
            TableInfo table, Map<String, ColumnInfo> columnMapping,
            final DbColumnInfo primaryStructureField) {
        // This provider builds a fresh process result for each row id instead of looking one up,
        // so it never returns null; the id must be Comparable or the cast throws.
        return getMoleculeRecordMapper(columnMapping, (id) -> {
            return DBRecordMapper.getProcessResultInstance((Comparable<?>) id, dbConfigName, table.getTableName());
        }, primaryStructureField);
    }

    public static RecordMapper<Record, ChMolecule> getMoleculeRecordMapper(Map<String, ColumnInfo> columnMapping,
            final ChProcessResultItemProvider processResultProvider,
            final DbColumnInfo primaryStructureField) {
        return record -> {
            ChProcessResultItem searchResultForRecord = null;
            /**
             * With a provider, each row must resolve to a result item or the mapping fails with
             * IllegalStateException; without one, the molecule is built around a null item.
             */
            if (processResultProvider != null) {
                Object rowIdFromSql = record.getValue("_ROWID");
                searchResultForRecord = processResultProvider.getSearchResultById(rowIdFromSql);
                if (searchResultForRecord == null) {
                    throw new IllegalStateException("Inconsistent recordset from db! " + rowIdFromSql);
                }
            }


            ChMolecule chMol = new ChMolecule(searchResultForRecord);

            /**
             * An explicit structure column wins; otherwise the "cd_structure" mapping entry is
             * used, and with neither the molecule gets no structure.
             */
            DbColumnInfo structureField = primaryStructureField;
            if (structureField == null) {
                structureField = getDefaultPrimaryStructureField(columnMapping);
            }
            if (structureField != null) {
                // CLOB columns are read as text and any other SQL type as raw bytes; the second
                // setStructure argument is null in both cases.
                if (java.sql.Types.CLOB == structureField.getSqlDataTypeId()) {
                    String structure = record.getValue(structureField.getDbColumnName(), String.class);
                    chMol.setStructure(structure, null);
                } else {
                    byte[] structure = record.getValue(structureField.getDbColumnName(), byte[].class);
                    chMol.setStructure(structure, null);
                }
            }



            /**
             * Copies every mapped column present in the row into additional data under its mapping
             * key, not its database name. Columns whose database name starts with "cd_fp" in any
             * case, e.g. "CD_FP1", are skipped, and columns the query did not select are left out.
             * The structure column is copied too when it appears in the mapping.
             */
            for (Map.Entry<String, ColumnInfo> entry : columnMapping.entrySet()) {
                String dbColumnName = entry.getValue().getDbColumn().getDbColumnName();
                if (dbColumnName.toLowerCase().startsWith(EXCLUDE_PREFIX)) {
                    continue;
                }
                Field<?> field = record.field(dbColumnName);
                if (field != null) {
                    Object value = record.getValue(field);
                    chMol.getAdditionalData().put(entry.getKey(), value);
                }
            }
            return chMol;
        };
    }

    /**
     * Resolves a raw "_ROWID" value to its process result item; returning null makes the molecule
     * mapper throw.
     */
    public interface ChProcessResultItemProvider {
        public ChProcessResultItem getSearchResultById(Object rowId);
    }
}
