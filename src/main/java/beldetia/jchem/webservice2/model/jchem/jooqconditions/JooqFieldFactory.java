package beldetia.jchem.webservice2.model.jchem.jooqconditions;

import beldetia.jchem.database.jooq.JooqDataTypeHelper;
import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.ws2common.dto.ColumnInfo;

import java.util.Map;

import org.jooq.DataType;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.util.oracle.OracleDSL;

/**
 * Creates JooqFields for the generic parser by resolving a field name through columnMapping to a
 * database column name, a jOOQ data type and a primary-key flag. Names that are not in the
 * mapping, or any name when the mapping is null, are used as column names directly, typed VARCHAR
 * and treated as not primary key. With the cartridge flag on, a cd_id column that is not a primary
 * key is replaced by the Oracle ROWID pseudo-column.
 */
class JooqFieldFactory implements FieldFactory<JooqCondition> {

    private final Map<String, ColumnInfo> columnMapping;
    private final boolean cartridge;

    JooqFieldFactory(Map<String, ColumnInfo> columnMapping, boolean cartridge) {
        this.columnMapping = columnMapping;
        this.cartridge = cartridge;
    }

    public Field<?, JooqCondition> createField(String fieldName) {
        String dbColumnName = fieldName;
        DataType<?> dataType = SQLDataType.VARCHAR;
        boolean primaryKey = false;

        if (columnMapping != null && columnMapping.containsKey(fieldName)) {
            final ColumnInfo column = columnMapping.get(fieldName);
            dbColumnName = column.getDbColumn().getDbColumnName();
            dataType = JooqDataTypeHelper.getJooqDataType(column.getDbColumn().getSqlDataTypeId());
            // The flag is a nullable Boolean, and null counts as false.
            primaryKey = (column.getDbColumn().getIsPrimaryKey() != null && column.getDbColumn().getIsPrimaryKey());
        }

        final org.jooq.Field<?> field;
        // Checks the mapped column name, ignoring case: a field "id" mapped to column "CD_ID"
        // without the primary-key flag yields ROWID when cartridge is true.
        if(cartridge && dbColumnName.equalsIgnoreCase("cd_id") && !primaryKey) {
            field = OracleDSL.rowid();
        } else {
            field = DSL.fieldByName(dataType, dbColumnName);
        }

        return JooqField.from(field, cartridge);
    }
}
