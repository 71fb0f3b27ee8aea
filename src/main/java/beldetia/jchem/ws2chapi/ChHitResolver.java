package beldetia.jchem.ws2chapi;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.jchem.ws2common.dto.DbColumnStatistics;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.TableInfo;

import java.util.Map;

/**
 * Turns the hits of a table (row references from queries and searches) into molecules with their
 * column values, and describes the columns it gives.
 *
 * @param <C> context of a resolving run, such as the request the hits were found for
 */
public interface ChHitResolver<C> {

    TableInfo getTable();

    String getDBConfigName();

    /**
     * Headers of the columns given in the molecules' additional data, by column name.
     */
    Map<String, HeaderInfo> getColumnHeaders() throws Exception;

    /**
     * Value statistics of one column.
     *
     * @throws IllegalArgumentException for an unknown column
     */
    DbColumnStatistics<?> getDbColumnStatistics(String columnName) throws Exception;

    /**
     * Resolves a batch of hits into one molecule or error per hit, in hit order.
     */
    ParallelProcessor.ListProcessor<ChMolecule, ChProcessResultItem, C> getProcessor();
}
