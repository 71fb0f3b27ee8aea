/*
 * Adapts one ChTable to the TableHandler contract. Queries, exports, row edits, schema updates and
 * header listings are delegated to the table, and their failures are rethrown through
 * ExceptionHandler.asIllegalState. Before any query, export or filtered delete, getDbFilter turns
 * the SimpleCondition filter and Order list into a DbFilter. exportData streams the whole filtered
 * table page by page: it resolves each page of search hits into molecules and strips the cd_id and
 * cd_structure columns from their additional data. Imports go through ChImportCapable, with the
 * table as the target.
 */
package beldetia.jchem.webservice2.model.simpledb;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.simpledb.v2.TableHandler;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2base.util.BatchErrorHandler;
import beldetia.jchem.ws2chapi.ChDatabase;
import beldetia.jchem.ws2chapi.ChHitResolver;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.StatefulProgressCallback;
import beldetia.jchem.ws2chapi.dto.ChPagedListResponse;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;

import com.beldetia.connect.common.dto.BatchResult;
import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class ChTableHandler extends ChImportCapable implements TableHandler {

    private final ChTable table;

    ChTableHandler(ChDatabase database, ChTable table, TaskManager taskManager) {
        super(table, taskManager);
        // super receives the table before this check runs, and the check then fails fast with a
        // NullPointerException that carries this message.
        this.table = Preconditions.checkNotNull(table, "ChTableHandler requires a ChTable instance!");
    }

    @Override
    public PagedListResponse<ChMolecule> query(PagingRequest paging, SimpleCondition filter, Order... orderBy) {
        try {
            // The result is copied into a plain PagedListResponse: the page is set explicitly, and
            // then update(page) is applied with the source response.
            ChPagedListResponse<ChMolecule> page = table.queryMolecules(getDbFilter(filter, orderBy), paging);
            PagedListResponse<ChMolecule> result = new PagedListResponse<>();
            result.setPage(page.getPage());
            result.update(page);
            return result;
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public CloseableIterator<List<ChMolecule>> exportData(int pageSize, SimpleCondition filter, Order... orderBy) {
        try {
            // Table info and the hit resolver are fetched once here and captured by the iterator,
            // which uses them for every page.
            final TableInfo tableInfo = table.getTableInfo();
            final ChHitResolver<MolRequest> hitResolver = table.getHitResolver();
            // One request, with default search options and the translated filter, serves both the
            // search and the later processing of each page.
            MolRequest request = new MolRequest();
            request.setSearchOptions(new MolSearchOptions());
            request.setFilter(getDbFilter(filter, orderBy));
            // pageSize is passed on to searchAllMolecules. The callback only logs progress and
            // never reports cancellation.
            final CloseableIterator<List<ChProcessResultItem>> resultIterator = table.searchAllMolecules(
                    request.getSearchOptions(), request.getFilter(), null, null, pageSize, new StatefulProgressCallback() {
                        @Override
                        public void onProgressChanged(MolRequestState state, String message) {
                            log.info("{}: {} - {}", tableInfo, state, message);
                        }

                        @Override
                        public boolean isCancelled() {
                            return false;
                        }
                    }
            );
            return new CloseableIterator<List<ChMolecule>>() {
                @Override
                public boolean hasNext() {
                    return resultIterator.hasNext();
                }

                @Override
                public List<ChMolecule> next() {
                    try {
                        // The raw List cast treats the processor's output as BatchResult items. A
                        // failure in reading or resolving the page is rethrown through
                        // ExceptionHandler.asIllegalState.
                        List<BatchResult<ChMolecule>> resolved = (List) hitResolver.getProcessor().process(resultIterator.next(), request);
                        // Lists.transform gives a view the same size as the page, so a failed item
                        // keeps its position as a null entry after its message is logged.
                        List<ChMolecule> molecules = Lists.transform(resolved, new BatchErrorHandler<ChMolecule>() {
                            @Override
                            protected ChMolecule handleError(Exception e) {
                                log.error(e.getMessage());
                                return null;
                            }
                        });
                        for (ChMolecule mol : molecules) {
                            // failed items are mapped to null by the error handler
                            if (mol != null) {
                                filter(mol.getAdditionalData());
                            }
                        }
                        return molecules;
                    } catch (Exception e) {
                        throw ExceptionHandler.asIllegalState(e);
                    }
                }

                /**
                 * Remove CD_ID and CD_STRUCTURE!
                 */
                private void filter(Map<String, Object> data) {
                    // Removing through the iterator avoids a ConcurrentModificationException. Keys
                    // match case-insensitively, so for the keys CD_ID, Cd_Structure and logp only
                    // logp remains.
                    Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> entry = iterator.next();
                        if (entry.getKey().equalsIgnoreCase("cd_id") || entry.getKey().equalsIgnoreCase("cd_structure")) {
                            iterator.remove();
                        }
                    }
                }

                @Override
                public void remove() {
                    resultIterator.remove();
                }

                @Override
                public void close() throws IOException {
                    // Closing the returned iterator closes the underlying search iterator, so
                    // callers should close it when they are done.
                    resultIterator.close();
                }

                @Override
                public int countAll() {
                    return resultIterator.countAll();
                }
            };
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public TableInfo update(TableOperation operation) {
        try {
            return table.update(operation);
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public int rowCount() {
        try {
            return table.rowCount(null);
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public void deleteRow(int id) {
        try {
            table.deleteMolecule(id);
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public void deleteRows(SimpleCondition filter) {
        try {
            // Uses getDbFilter without ordering. A null filter gives an empty DbFilter with no
            // conditions.
            table.deleteMolecules(getDbFilter(filter));
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public Integer insertOrUpdateRow(Integer id, String structure, Map<String, Object> additionalData) {
        try {
            return table.setMolecule(id, structure, additionalData);
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public Map<String, HeaderInfo> listHeaderInfos() {
        try {
            // Headers come from the table's hit resolver, the same source that exportData uses to
            // resolve molecules.
            return table.getHitResolver().getColumnHeaders();
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    /**
     * Builds a fresh DbFilter. Conditions are set only for a non-null filter, and ordering only
     * for a non-empty orderBy, joined with commas from each Order's string form: orders a and b
     * give "a,b". A null element inside orderBy makes Guava's Joiner throw a NullPointerException.
     */
    private DbFilter getDbFilter(SimpleCondition filter, Order... orderBy) {
        DbFilter dbFilter = new DbFilter();
        if (filter != null) {
            dbFilter.setConditions(filter.asJsonCondition());
        }
        if (orderBy != null && orderBy.length > 0) {
            dbFilter.setOrderBy(Joiner.on(",").join(orderBy));
        }
        return dbFilter;
    }

}
