/*
 * Renders a jOOQ condition that matches a structure column against a query structure by writing
 * `jc_compare(column, 'query', 'options') = 1`, with the query and the options inlined as SQL
 * string literals. toSQL picks the form from the render context's dialect: SQL99 and ORACLE get
 * the jc_compare form, POSTGRES throws UnsupportedOperationException, and any other dialect throws
 * IllegalStateException. The query is converted to smarts and the options are serialized when the
 * SQL is rendered, so a conversion error surfaces while the statement is being built. Because
 * nothing is bound as a parameter, bind has no work.
 */
package beldetia.jchem.webservice2.model.jchem.jooqconditions;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.util.JChemSearchOptionsConverter;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.connect.common.util.ExceptionHandler;

import java.io.IOException;

import org.jooq.BindContext;
import org.jooq.Field;
import org.jooq.RenderContext;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.CustomCondition;

public class CartridgeStructureSearchCondition extends CustomCondition {

    private static final long serialVersionUID = 1L;

    /**
     * Output format for exportToFormat, so the query is always sent in smarts whatever format
     * searchOptions declares for it.
     */
    private static final String DEFAULT_QUERY_FORMAT = "smarts";

    /**
     * Joins the serialized options, giving strings such as 'DETAIL_SUBRESULTS!FAST_FP' in the
     * sample query below.
     */
    private static final String DEFAULT_OPTIONS_SEPARATOR = "!";

    private final Field<?> structureField;

    private final MolSearchOptions searchOptions;

    public CartridgeStructureSearchCondition(Field<?> structureField, MolSearchOptions searchOptions) {
        this.structureField = structureField;
        this.searchOptions = searchOptions;
    }

    public void toSQL(final RenderContext context) {
        switch (context.configuration().dialect()) {
            case SQL99:
            case ORACLE:
                renderOracleCartridgeCondition(context);
                break;
            case POSTGRES:
                renderPostgresCartridgeCondition(context);
                break;
            default:
                // Message includes the dialect that has no case above.
                throw new IllegalStateException("No cartridge adapter available for SQL dialect: " + context.configuration().dialect());
        }

    }

    public void bind(final BindContext context) throws DataAccessException {
        // no binding required
    }

    private String getQueryStructure() {
        try {
            // Reads the query in its declared format and re-exports it as smarts. An IOException
            // thrown here becomes an IllegalStateException via ExceptionHandler, so a query that
            // cannot be read fails SQL rendering rather than the database call.
            return new ChMolecule(searchOptions.getQueryStructure(), searchOptions.getQueryStructureFormat())
                    .exportToFormat(DEFAULT_QUERY_FORMAT);
        } catch (IOException e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    private String getSearchOptions() {
        // Only the basic options produced by the converter are serialized, joined by the
        // separator.
        JChemSearchOptions jchemSearchOptions = JChemSearchOptionsConverter.getBasicJChemSearchOptions(searchOptions);
        return jchemSearchOptions.toString(DEFAULT_OPTIONS_SEPARATOR);
    }

    private void renderOracleCartridgeCondition(final RenderContext context) {
        // select cd_id, cd_smiles from compound_db c where jc_compare(cd_canonical_structure, 'c1ccccc1', 'DETAIL_SUBRESULTS!FAST_FP') = 1;

        // values are rendered inline as SQL string literals, so single quotes are doubled
        context.sql("jc_compare(")
                .sql(structureField)
                .sql(", '")
                .sql(getQueryStructure().replace("'", "''"))
                .sql("'")
                .sql(", '")
                .sql(getSearchOptions().replace("'", "''"))
                .sql("'")
                .sql(") = 1");

    }

    private void renderPostgresCartridgeCondition(final RenderContext context) {
        throw new UnsupportedOperationException("JChem Postgres Cartridge is not yet supported!");
    }

}
