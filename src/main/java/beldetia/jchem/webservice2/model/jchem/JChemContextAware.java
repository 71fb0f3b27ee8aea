/*
 * Base class for objects that work through one shared JChemContext. It passes the context's data
 * source and DBUtils through to subclasses, and it looks up structure tables and their column maps
 * via DBUtils under the context's database configuration name, so every lookup targets the same
 * configuration as the context.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.util.ConnectionHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context aware object.
 */
abstract class JChemContextAware {
  private static final Logger LOG = LoggerFactory.getLogger(JChemContextAware.class);

  private final JChemContext context;

  JChemContextAware(final JChemContext context) {
    this.context = context;
  }

  protected JChemContext getContext() {
    return context;
  }

  protected JChemDataSource getDataSource() {
    return getContext().getDataSource();
  }

  protected DBUtils getDbUtils() {
    return getContext().getDbUtils();
  }

  protected TableInfo getStructureTable(final ConnectionHandler connHandler, final String tableName) throws Exception {
    return getDbUtils().getStructureTable(connHandler, getContext().getDbConfigName(), tableName);
  }

  protected Map<String, ColumnInfo> getStructureTableColumnMap(final ConnectionHandler connHandler, final TableInfo table) throws Exception {
    return getDbUtils().getStructureTableColumnMap(connHandler.getConnection(), getContext().getDbConfigName(), table);
  }
}
