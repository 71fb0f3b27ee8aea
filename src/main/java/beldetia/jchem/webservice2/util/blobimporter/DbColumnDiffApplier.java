/*
 * Applies a list of column operations to one table through DBUtils.modifyColumns, reports every
 * per-operation result to an optional listener, and then re-reads the table's columns. The
 * failSilently flag decides whether a failed operation aborts the call or is only logged.
 */
package beldetia.jchem.webservice2.util.blobimporter;

import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.ws2chapi.dto.ColumnModificationResult;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.ColumnOperationResult;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.util.ConnectionHandler;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for creating, dropping and altering table columns.
 */
public class DbColumnDiffApplier {

    private static final Logger LOG = LoggerFactory.getLogger(DbColumnDiffApplier.class);

    private final DBUtils dbUtils;

    private final JChemDataSource ds;

    public DbColumnDiffApplier(final DBUtils dbUtils, final JChemDataSource ds) {
        this.dbUtils = dbUtils;
        this.ds = ds;
    }

    public Map<String, ColumnInfo> applyDiff(final ConnectionHandler connHandler,
                                             final TableInfo table,
                                             final List<ColumnOperation> diff,
                                             final ColumnOperationListener listener,
                                             final boolean failSilently)
            throws Exception {

        final ColumnModificationResult modifyColumnsResult = dbUtils.modifyColumns(ds, connHandler, ds.getDbConfigName(),
                table, diff, false, null);

        // The listener hears each result before its error is checked, so it also sees failed
        // operations; without failSilently the first error is thrown, later results are not
        // reported and no column map is returned.
        for (ColumnOperationResult opResult : modifyColumnsResult.getOperationResults()) {
            if (listener != null) {
                listener.onColumnOperation(opResult);
            }
            if (opResult.getError() != null) {
                if (!failSilently) {
                    throw opResult.getError();
                }
                LOG.warn(opResult.getError().getMessage());
            }
        }

        // Rebuilt from the database, so the map reflects the operations that actually succeeded;
        // it has the same shape that DbColumnSynchronizer takes as its current columns.
        return dbUtils.getStructureTableColumnMap(connHandler.getConnection(), ds.getDbConfigName(), table);
    }


    public interface ColumnOperationListener {
        void onColumnOperation(ColumnOperationResult operationResult);
    }
}
