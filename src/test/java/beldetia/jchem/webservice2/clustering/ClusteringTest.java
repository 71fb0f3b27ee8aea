/*
 * Clusters a nine-row table of three interleaved structure families, built once on the database
 * that the EmbeddedJChemDbBuilder bean exposes in a context shared by every test and closed after
 * all of them. Row i and row i + 3 always come from the same family, so assertFamilies expects
 * rows 1 to 3 in three distinct clusters and each later row in the cluster of the row three before
 * it. Options are parsed from a brace-less JSON fragment with the service's Gson, and results are
 * read through the cluster id and representant properties ClusterUtils sets on each row.
 */
package beldetia.jchem.webservice2.clustering;

import beldetia.jchem.webservice2.EmbeddedJChemDbBuilder;
import beldetia.jchem.webservice2.SimpleDBConfigManager;
import beldetia.jchem.webservice2.TestHost;
import beldetia.jchem.webservice2.model.jchem.JChemBaseDatabase;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.dto.ChClusteringResult;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.MolClusteringOptions;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;
import beldetia.license.LicenseException;

import com.google.common.collect.ImmutableSet;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Clustering table rows by sphere exclusion, and the rules the clustering rests on, on the
 * builder's public database as the host's context joins it to the manager and its ClusterUtils.
 */
class ClusteringTest {

    /** Alcohols, alkylbenzenes and dichloroalkanes, the families interleaved. */
    private static final String[] FAMILIES = {"CCCCO", "c1ccccc1C", "ClCCCl", "CCCCCO", "c1ccccc1CC", "ClCCCCl",
        "CCCCCCO", "c1ccccc1CCC", "ClCCCCCl"};

    private static TestHost host;
    private static AnnotationConfigApplicationContext ctx;
    private static JChemBaseDatabase db;
    private static ChTable families;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost("cluster");
        // The publicDbConfigName property gives the builder a public database configuration named
        // cluster.
        ctx = host.context(new SimpleDBConfigManager(), c -> c.registerBean(host.name, EmbeddedJChemDbBuilder.class,
                bd -> bd.getPropertyValues().add("dataSource", host.dataSource).add("publicDbConfigName", "cluster")));
        db = (JChemBaseDatabase) ctx.getBean(EmbeddedJChemDbBuilder.class).getDatabase();
        families = table("families", FAMILIES);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    private static ChTable table(String name, String... smiles) throws Exception {
        CreateTableOperation create = new CreateTableOperation();
        create.setTableName(name);
        // The new table's name is read from createTable's result; each SMILES then becomes a row,
        // so row ids follow argument order starting at 1.
        ChTable table = db.getTable(db.createTable(create).getTable().getTableName());
        for (String s : smiles) {
            table.setMolecule(null, s, null);
        }
        return table;
    }

    @Test
    void clustersTableRows() throws Exception {
        // Min and max of 3 force exactly three clusters, and a radius of 0.7 must arrive at the
        // same three.
        assertFamilies(families.clusterMolecules(options("descriptor:CFP,minClusterCount:3,maxClusterCount:3"), null, null));
        assertFamilies(families.clusterMolecules(options("descriptor:CFP,radius:0.7"), null, null));
        // ECFP and FCFP are licensed, and no licence is installed
        for (String descriptor : new String[] {"ECFP", "FCFP"}) {
            Exception refused = assertThrows(IllegalStateException.class,
                () -> families.clusterMolecules(options("descriptor:" + descriptor + ",radius:0.7"), null, null));
            assertTrue(refused.getCause() instanceof LicenseException, refused.toString());
        }
        DbFilter chlorides = new DbFilter();
        chlorides.setSimpleConditions("cd_formula contains Cl");
        // Only the three chlorine rows 3, 6 and 9 pass the filter, and they form a single cluster.
        ChClusteringResult filtered = families.clusterMolecules(options("radius:0.7"), chlorides, null);
        assertEquals(ImmutableSet.of(3, 6, 9), filtered.getProcessResultMap().keySet());
        assertEquals(1, filtered.getNumberOfClusters());
        // Gson leaves an unknown descriptor name null
        assertThrows(RuntimeException.class, () -> families.clusterMolecules(options("descriptor:PF,radius:0.7"), null, null));
    }

    @Test
    void clusteringRules() throws Exception {
        // Asks for four to six clusters; every row must still get a result and each cluster
        // exactly one representant.
        ChClusteringResult result = families.clusterMolecules(options("minClusterCount:4,maxClusterCount:6"), null, null);
        int count = result.getNumberOfClusters();
        assertTrue(count >= 4 && count <= 6, count + " clusters");
        assertEquals(FAMILIES.length, result.getProcessResultMap().size());
        assertEquals(count, representants(result));

        // a structure that cannot be read is left out
        ChTable broken = table("broken", "CCO", "CCO", "c1ccccc1Cl");
        // Overwrites row 2's stored structure straight through JDBC with bytes that cannot be
        // read.
        try (Connection c = host.dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement("UPDATE " + broken.getTableInfo().getDbTable().getSql() + " SET \"cd_structure\" = ? WHERE \"cd_id\" = 2")) {
            ps.setBytes(1, "C1CC(".getBytes(StandardCharsets.UTF_8));
            ps.executeUpdate();
        }
        // Rows 1 and 3 remain, and with radius 1 they fall into one cluster.
        ChClusteringResult one = broken.clusterMolecules(options("descriptor:CFP,radius:1"), null, null);
        assertEquals(1, one.getNumberOfClusters());
        assertEquals(ImmutableSet.of(1, 3), one.getProcessResultMap().keySet());

        // a sub-task of unknown size may still report ticks
        new PercentProgressObserver("indeterminate", 0).worked(1);
    }

    /** Each family in a cluster of its own, with one representant. */
    private static void assertFamilies(ChClusteringResult result) {
        assertEquals(3, result.getNumberOfClusters());
        assertEquals(3, representants(result));
        assertEquals(3, ImmutableSet.of(clusterId(result, 1), clusterId(result, 2), clusterId(result, 3)).size());
        // Rows 4 to 9 must share the cluster id of the row three before them, which is the same
        // family.
        for (int row = 4; row <= FAMILIES.length; row++) {
            assertEquals(clusterId(result, row - 3), clusterId(result, row), "row " + row);
        }
    }

    private static Object clusterId(ChClusteringResult result, int row) {
        // A row missing from the result map makes get return null and the call throw
        // NullPointerException.
        return result.getProcessResultMap().get(row).getProperties().get(ClusterUtils.CLUSTER_ID);
    }

    private static long representants(ChClusteringResult result) {
        // Counts rows whose representant property equals the Integer 1; a row lacking the property
        // throws NullPointerException.
        return result.getProcessResultMap().values().stream().filter(item -> item.getProperties().get(ClusterUtils.REPRESENTANT).equals(1)).count();
    }

    private static MolClusteringOptions options(String json) {
        // Wraps the fragment in braces, so options("radius:0.7") parses {radius:0.7}, with
        // unquoted names and values accepted by the parse.
        return WsGsonBuilder.getGson().fromJson("{" + json + "}", MolClusteringOptions.class);
    }
}
