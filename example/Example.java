/*
 * Starts the Spring context from example/context.xml and takes the database built by the
 * "exampleDb" bean. It creates the "drugs" table when missing and adds two molecules to it, then
 * reads the tables and row count back through the "chDatabaseProvider" bean under the config name
 * "example". Next it runs a substructure search and a clustering on the "molecules" table. Last,
 * it highlights a benzene ring in aspirin through the converter factory bean. The
 * try-with-resources closes the context when main ends, also after an exception.
 */
import beldetia.jchem.simpledb.v2.DatabaseProvider;
import beldetia.jchem.webservice2.EmbeddedJChemDbBuilder;
import beldetia.jchem.webservice2.converters.JChemConverter;
import beldetia.jchem.webservice2.converters.JChemConverterFactory;
import beldetia.jchem.webservice2.model.jchem.JChemBaseDatabase;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.dto.ChClusteringResult;
import beldetia.jchem.ws2common.calculator.dto.MoleculeHighlighterParams;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.MolClusteringOptions;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import java.util.Collections;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Plays the host: starts the Spring context of example/context.xml, which provides what the service
 * would and lets Spring create the back end's beans, then uses them.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Closing the context at the end of the block destroys its beans, also when a step below
        // throws.
        try (FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("example/context.xml")) {
            // The cast throws ClassCastException if the builder's database is of another kind.
            JChemBaseDatabase db = (JChemBaseDatabase) ctx.getBean("exampleDb", EmbeddedJChemDbBuilder.class).getDatabase();
            // The table is created only when listTables(false) has no "drugs" key, so a second run
            // does not try to create it again.
            if (!db.listTables(false).containsKey("drugs")) {
                CreateTableOperation op = new CreateTableOperation();
                op.setTableName("drugs");
                op.setDescription("created by the example");
                System.out.println("created: " + db.createTable(op).getTable().getTableName());
            }
            ChTable drugs = db.getTable("drugs");
            // The id is passed as null, and the name goes in as additional data under the key
            // "name".
            drugs.setMolecule(null, "CC(=O)Oc1ccccc1C(=O)O", Collections.singletonMap("name", "aspirin"));
            drugs.setMolecule(null, "CC(=O)Nc1ccc(O)cc1", Collections.singletonMap("name", "paracetamol"));

            // A second route to the same data: the provider bean looks the database up by config
            // name instead of through the builder.
            DatabaseProvider provider = ctx.getBean("chDatabaseProvider", DatabaseProvider.class);
            System.out.println("tables: " + provider.getDatabase("example").listTables().keySet());
            System.out.println("rows: " + provider.getDatabase("example").getTable("drugs").rowCount());

            MolSearchOptions search = new MolSearchOptions();
            search.setQueryStructure("c1ccccc1O");
            // The search runs on the "molecules" table, not on "drugs", with an empty filter and
            // no progress callback.
            System.out.println("phenol substructure hits in molecules: "
                    + db.getTable("molecules").searchMolecules(search, new DbFilter(), null).getSearchResults().size());

            MolClusteringOptions clustering = new MolClusteringOptions();
            // Asks for between 2 and 3 clusters.
            clustering.setMinClusterCount(2);
            clustering.setMaxClusterCount(3);
            ChClusteringResult clusters = db.getTable("molecules").clusterMolecules(clustering, new DbFilter(), null);
            System.out.println("clusters: " + clusters.getNumberOfClusters());
            // Each value of the process result map is one row, printed with its row id and
            // properties.
            for (ChProcessResultItem item : clusters.getProcessResultMap().values()) {
                System.out.println("  row " + item.getRowId() + ": " + item.getProperties());
            }

            MoleculeHighlighterParams highlight = new MoleculeHighlighterParams();
            highlight.setQueryStructure("c1ccccc1");
            // The cast picks the constructor that takes a ChProcessResultItem, so the molecule
            // belongs to no hit.
            ChMolecule aspirin = new ChMolecule((ChProcessResultItem) null);
            aspirin.setStructure("CC(=O)Oc1ccccc1C(=O)O", "smiles");
            String painted = ctx.getBean(JChemConverterFactory.class).getConverter(JChemConverter.highlight)
                    .apply(aspirin, highlight).getStructure();
            // Prints the second line of the painted text, which throws if that text has one line
            // only. It also counts the atom elements that carry mrvSetSeq: split gives one piece
            // more than there are matches, so 2 matches give 3 pieces and the count 2.
            System.out.println("highlighted: " + painted.split("\n")[1] + " atoms in the set: "
                    + (painted.split("<atom [^>]*mrvSetSeq").length - 1));
        }
    }
}
