/*
 * Declares the operations on one structure table. It extends ChImportable, so a table can itself
 * be an import target, and copyTo accepts any ChImportable, so rows can go into another table or
 * into a new table of a database. Results come in two shapes: hit items (ChProcessResultItem) from
 * searches and findMolecules, and full molecules from queryMolecules. getHitResolver turns hit
 * items into molecules. Searches and clustering take a StatefulProgressCallback, which receives
 * the request's stages and tells the worker whether the caller has given up.
 */
package beldetia.jchem.ws2chapi;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2chapi.dto.ChClusteringResult;
import beldetia.jchem.ws2chapi.dto.ChPagedListResponse;
import beldetia.jchem.ws2chapi.dto.ChSearchResult;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.ColumnOperationResult;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.MolClusteringOptions;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;
import beldetia.jchem.ws2common.dto.TableOperation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A structure table: queries, structure searches, row and column changes, metadata, regeneration,
 * copying, clustering and import into this table.
 */
public interface ChTable extends ChImportable {

    TableInfo getTableInfo() throws Exception;

    /**
     * Pages of hits (at most pageSize each) after globalOffset, at most globalLimit in all; the
     * caller closes the iterator.
     */
    CloseableIterator<List<ChProcessResultItem>> searchAllMolecules(MolSearchOptions request, DbFilter filter,
            Integer globalOffset, Integer globalLimit, int pageSize, StatefulProgressCallback callback) throws Exception;

    Integer rowCount(DbFilter filter) throws Exception;

    /**
     * Returns every hit in one ChSearchResult list, unlike searchAllMolecules, which pages the
     * hits through an iterator that holds a resource until it is closed.
     */
    ChSearchResult searchMolecules(MolSearchOptions request, DbFilter filter, StatefulProgressCallback callback)
            throws Exception;

    ChPagedListResponse<ChMolecule> queryMolecules(DbFilter filter, PagingRequest paging) throws Exception;

    /**
     * Gives hit items, not resolved molecules; run them through getHitResolver's processor to get
     * ChMolecule rows with their column values.
     */
    ChPagedListResponse<ChProcessResultItem> findMolecules(DbFilter filter, PagingRequest paging) throws Exception;

    ChHitResolver<MolRequest> getHitResolver();

    Collection<ColumnInfo> listColumns() throws Exception;

    void deleteMolecule(int id) throws Exception;

    void deleteMolecules(DbFilter filter) throws Exception;

    /**
     * Inserts (null id) or updates a row and returns its id.
     */
    Integer setMolecule(Integer id, String structure, Map<String, Object> additionalData) throws Exception;

    /**
     * Rows come back keyed by row id, each with its cluster id, together with the number of
     * clusters.
     */
    ChClusteringResult clusterMolecules(MolClusteringOptions options, DbFilter filter,
            StatefulProgressCallback callback) throws Exception;

    ColumnOperationResult modifiyColumn(ColumnOperation request, String monitorId) throws Exception;

    void updateMetaData(DBMetaDataProvider.ObjectUpdater<TableMeta> updater) throws Exception;

    /**
     * Returns the messages describing what was started or done.
     */
    List<String> regenerate(String monitorId) throws Exception;

    TableInfo dropTable() throws Exception;

    TableInfo update(TableOperation operation) throws Exception;

    /**
     * The target may be a ChDatabase, which imports into a new table, or a ChTable.
     */
    TableInfo copyTo(ChImportable target, MolSearchOptions searchOptions, DbFilter filter, String monitorId)
            throws Exception;
}
