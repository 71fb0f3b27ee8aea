/*
 * Callback interface for metadata changes, reported either per table or for a whole database
 * configuration.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.ws2common.dto.DbTableInfo;

interface ModificationListener {

    void onTableModification(String dbConfigName, DbTableInfo table, boolean invalidateCalculators);

    void onSchemaModification(String dbConfigName);
}
