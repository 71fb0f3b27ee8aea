/*
 * Keeps table and column metadata as JSON text in a config store, one document per table and one
 * per table holding its columns' metadata by column name. Reads fill in a default when nothing is
 * stored (state READY, named after the table or column) and set a missing label to the name. Table
 * writes replace the document. Column writes merge into the stored column map and save it whole.
 * Updater overloads hand the current or default value to the updater and save what it returns.
 * cleanup deletes the documents of tables no longer listed, and the write methods lock this object
 * so that read-modify-write steps made through it do not interleave.
 */
package beldetia.jchem.webservice2.dbmeta;

import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnMeta;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfoQualified;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Keeps table and column metadata, keyed by config name, table and column, in a config store
 * inside the database itself: one JSON document a table ("dbmeta/CONFIG/table/SCHEMA.TABLE") and
 * one holding the metadata of its columns by column name ("dbmeta/CONFIG/columns/SCHEMA.TABLE").
 * Tables and columns without stored metadata get a default named and labelled after them.
 */
public class EmbeddedDBMetaDataProviderImpl implements DBMetaDataProvider {

    /**
     * The TypeToken captures the generic map type, which Gson needs to rebuild Map<String,
     * ColumnMeta> rather than a map of untyped objects.
     */
    private static final Type COLUMNS_TYPE = new TypeToken<Map<String, ColumnMeta>>() { }.getType();
    /**
     * For config "db1" and table SQL "S.T", the table document is "dbmeta/db1/table/S.T" and the
     * column document is "dbmeta/db1/columns/S.T".
     */
    private static final String TABLE = "/table/";
    private static final String COLUMNS = "/columns/";

    private final ConfigStoreFactory configStore;

    public EmbeddedDBMetaDataProviderImpl(ConfigStoreFactory configStore) {
        this.configStore = configStore;
    }

    private static String prefix(String dbConfigName) {
        return "dbmeta/" + dbConfigName;
    }

    /**
     * When the store gives null, the result is null without calling Gson, and the callers then
     * apply defaults.
     */
    private static <T> T fromJson(String json, Type type) {
        return json == null ? null : WsGsonBuilder.getGson().fromJson(json, type);
    }

    private Map<String, ColumnMeta> loadColumns(String dbConfigName, DbTableInfo table) {
        Map<String, ColumnMeta> stored = fromJson(configStore.load(prefix(dbConfigName) + COLUMNS + table.getSql()), COLUMNS_TYPE);
        // Gives a new mutable map when nothing is stored, because updateColumnMetas puts into the
        // returned map.
        return stored == null ? Maps.newHashMap() : stored;
    }

    /**
     * The label is filled in also on stored metadata that lacks one. This changes only the
     * returned object, not the stored document.
     */
    private static ColumnMeta withDefaults(ColumnMeta meta, DbColumnInfo column) {
        if (meta == null) {
            meta = new ColumnMeta(column.getDbColumnName(), ColumnMeta.ColumnState.READY);
        }
        if (meta.getLabel() == null) {
            meta.setLabel(meta.getName());
        }
        return meta;
    }

    @Override
    public TableMeta getTableMeta(String dbConfigName, DbTableInfo table) {
        TableMeta meta = fromJson(configStore.load(prefix(dbConfigName) + TABLE + table.getSql()), TableMeta.class);
        if (meta == null) {
            // The default is named by getDbTableName, while documents are keyed by getSql.
            meta = new TableMeta(table.getDbTableName(), TableMeta.TableState.READY);
        }
        if (meta.getLabel() == null) {
            meta.setLabel(meta.getName());
        }
        return meta;
    }

    @Override
    public Map<DbTableInfo, TableMeta> getTableMetas(String dbConfigName, Collection<DbTableInfo> tables) {
        // Reads one store document per table, in the callers' order.
        Map<DbTableInfo, TableMeta> result = Maps.newLinkedHashMap();
        for (DbTableInfo table : tables) {
            result.put(table, getTableMeta(dbConfigName, table));
        }
        return result;
    }

    @Override
    public ColumnMeta getColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column) {
        return withDefaults(loadColumns(dbConfigName, table).get(column.getDbColumnName()), column);
    }

    @Override
    public Map<DbColumnInfo, ColumnMeta> getColumnMetas(String dbConfigName, DbTableInfo table, Collection<DbColumnInfo> columns) {
        // One store read serves all requested columns of the table.
        Map<String, ColumnMeta> stored = loadColumns(dbConfigName, table);
        Map<DbColumnInfo, ColumnMeta> result = Maps.newLinkedHashMap();
        for (DbColumnInfo column : columns) {
            result.put(column, withDefaults(stored.get(column.getDbColumnName()), column));
        }
        return result;
    }

    @Override
    public Map<DbColumnInfoQualified, ColumnMeta> getColumnMetas(String dbConfigName, Collection<DbColumnInfoQualified> columns) {
        Map<DbTableInfo, Map<String, ColumnMeta>> storedByTable = Maps.newHashMap();
        Map<DbColumnInfoQualified, ColumnMeta> result = Maps.newLinkedHashMap();
        for (DbColumnInfoQualified column : columns) {
            // computeIfAbsent loads each distinct table's column document once; three columns in
            // two tables cause two loads.
            Map<String, ColumnMeta> stored = storedByTable.computeIfAbsent(column.getTable(), table -> loadColumns(dbConfigName, table));
            result.put(column, withDefaults(stored.get(column.getColumn().getDbColumnName()), column.getColumn()));
        }
        return result;
    }

    /**
     * The updater gets the stored metadata or the default one.
     */
    @Override
    public synchronized void updateTableMeta(String dbConfigName, DbTableInfo table, DBMetaDataProvider.ObjectUpdater<TableMeta> updater) {
        // Saves through the plain overload. The synchronized lock is reentrant, so the nested call
        // does not block.
        updateTableMeta(dbConfigName, table, updater.update(getTableMeta(dbConfigName, table)));
    }

    @Override
    public synchronized void updateTableMeta(String dbConfigName, DbTableInfo table, TableMeta meta) {
        // Replaces the whole table document.
        configStore.save(prefix(dbConfigName) + TABLE + table.getSql(), WsGsonBuilder.getGson().toJson(meta));
    }

    @Override
    public synchronized void updateTableMetas(String dbConfigName, Map<DbTableInfo, TableMeta> metas) {
        for (Map.Entry<DbTableInfo, TableMeta> entry : metas.entrySet()) {
            updateTableMeta(dbConfigName, entry.getKey(), entry.getValue());
        }
    }

    @Override
    public synchronized void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, ColumnMeta meta) {
        // Routes through the map form, so the merge into the column document happens in one place.
        updateColumnMetas(dbConfigName, table, Collections.singletonMap(column, meta));
    }

    /**
     * The updater gets the stored metadata or the default one.
     */
    @Override
    public synchronized void updateColumnMeta(String dbConfigName, DbTableInfo table, DbColumnInfo column, DBMetaDataProvider.ObjectUpdater<ColumnMeta> updater) {
        updateColumnMeta(dbConfigName, table, column, updater.update(getColumnMeta(dbConfigName, table, column)));
    }

    @Override
    public synchronized void updateColumnMetas(String dbConfigName, DbTableInfo table, Map<DbColumnInfo, ColumnMeta> metas) {
        // An empty map causes neither a read nor a write.
        if (metas.isEmpty()) {
            return;
        }
        // Merge: stored metadata of other columns is kept, and the given columns replace their
        // entries before the whole map is saved.
        Map<String, ColumnMeta> stored = loadColumns(dbConfigName, table);
        for (Map.Entry<DbColumnInfo, ColumnMeta> entry : metas.entrySet()) {
            stored.put(entry.getKey().getDbColumnName(), entry.getValue());
        }
        configStore.save(prefix(dbConfigName) + COLUMNS + table.getSql(), WsGsonBuilder.getGson().toJson(stored, COLUMNS_TYPE));
    }

    /**
     * Removes the table and column documents of the tables not among currentTables; returns the
     * number of documents removed.
     */
    @Override
    public synchronized int cleanup(String dbConfigName, Iterable<DbTableInfo> currentTables) {
        Set<String> current = Sets.newHashSet();
        for (DbTableInfo table : currentTables) {
            // Tables are matched by their getSql text, the same text used in document names.
            current.add(table.getSql());
        }
        int removed = 0;
        // Both kinds of document are checked, so a removed table with both documents counts 2.
        for (String kind : new String[]{TABLE, COLUMNS}) {
            String prefix = prefix(dbConfigName) + kind;
            for (String name : configStore.list(prefix)) {
                // Stripping the prefix leaves the table SQL name, so "dbmeta/db1/table/S.OLD"
                // gives "S.OLD". A document counts only when delete returns true.
                if (!current.contains(name.substring(prefix.length())) && configStore.delete(name)) {
                    removed++;
                }
            }
        }
        return removed;
    }
}
