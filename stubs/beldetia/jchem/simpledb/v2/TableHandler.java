/* Stand-in for the simple database API's table handler. */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;

import java.util.List;
import java.util.Map;

/**
 * One structure table: rows, queries, export, updates and imports into it. A null filter matches
 * every row.
 */
public interface TableHandler extends ImportCapable {

    PagedListResponse<ChMolecule> query(PagingRequest paging, SimpleCondition filter, Order... orderBy);

    /**
     * Pages of pageSize rows; the caller must close the iterator.
     */
    CloseableIterator<List<ChMolecule>> exportData(int pageSize, SimpleCondition filter, Order... orderBy);

    TableInfo update(TableOperation operation);

    int rowCount();

    void deleteRow(int id);

    void deleteRows(SimpleCondition filter);

    /**
     * Inserts a row when id is null, otherwise updates it; returns the row id.
     */
    Integer insertOrUpdateRow(Integer id, String structure, Map<String, Object> additionalData);

    Map<String, HeaderInfo> listHeaderInfos();
}
