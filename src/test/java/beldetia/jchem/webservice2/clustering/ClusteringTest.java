package beldetia.jchem.webservice2.clustering;

import beldetia.jchem.webservice2.ChDBManager;
import beldetia.jchem.webservice2.SimpleDBConfigManager;
import beldetia.jchem.webservice2.TestHost;
import beldetia.jchem.webservice2.datasource.JChemDataSourceC3P0;
import beldetia.jchem.webservice2.model.jchem.JChemBaseDatabase;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2chapi.ChTable;
import beldetia.jchem.ws2chapi.dto.ChClusteringResult;
import beldetia.jchem.ws2chapi.util.AbstractCloseableIterator;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.CreateTableOperation;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.MolClusteringOptions;
import beldetia.jchem.ws2common.generated.DBConfig;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J26: clustering table rows by sphere exclusion, and the rules the clustering rests on.
 */
class ClusteringTest {

    /** Alcohols, alkylbenzenes and dichloroalkanes, the families interleaved. */
    private static final String[] FAMILIES = {"CCCCO", "c1ccccc1C", "ClCCCl", "CCCCCO", "c1ccccc1CC", "ClCCCCl",
        "CCCCCCO", "c1ccccc1CCC", "ClCCCCCl"};

    private final ClusterUtils clusterUtils = new ClusterUtils(MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2)));

    @Test
    void clustersTableRows() throws Exception {
        TestHost host = new TestHost("cluster");
        DBConfig cfg = new DBConfig();
        cfg.setName("cluster");
        cfg.setMetaDataTable("JCHEMMETADATATABLE");
        SimpleDBConfigManager configs = new SimpleDBConfigManager();
        configs.createOrUpdateConfig(cfg);
        ChDBManager manager = new ChDBManager(configs, host.taskManager, host.eventBus, host.globalCache, clusterUtils, host.configStore);
        manager.addDataSource(cfg, new JChemDataSourceC3P0(cfg, host.dataSource, host.eventBus, null));
        CreateTableOperation create = new CreateTableOperation();
        create.setTableName("mols");
        JChemBaseDatabase db = (JChemBaseDatabase) manager.getDatabase("cluster");
        ChTable table = db.getTable(db.createTable(create).getTable().getTableName());
        for (String smiles : FAMILIES) {
            table.setMolecule(null, smiles, null);
        }
        for (String descriptor : new String[] {"CFP", "ECFP", "FCFP"}) {
            assertFamilies(table.clusterMolecules(options("descriptor:" + descriptor + ",minClusterCount:3,maxClusterCount:3"), null, null));
            assertFamilies(table.clusterMolecules(options("descriptor:" + descriptor + ",radius:0.7"), null, null));
        }
        DbFilter chlorides = new DbFilter();
        chlorides.setSimpleConditions("cd_formula contains Cl");
        ChClusteringResult filtered = table.clusterMolecules(options("radius:0.7"), chlorides, null);
        assertEquals(ImmutableSet.of(3, 6, 9), filtered.getProcessResultMap().keySet());
        assertEquals(1, filtered.getNumberOfClusters());
        // Gson leaves an unknown descriptor name null
        assertThrows(RuntimeException.class, () -> table.clusterMolecules(options("descriptor:PF,radius:0.7"), null, null));
    }

    @Test
    void clusteringRules() throws Exception {
        ChClusteringResult one = clusterUtils.clusterStructures(options("descriptor:ECFP,radius:1"), feed("CCO", "C1CC(", "c1ccccc1Cl"), null);
        assertEquals(1, one.getNumberOfClusters());
        assertEquals(ImmutableSet.of(1, 3), one.getProcessResultMap().keySet());
        for (int[] range : new int[][] {{1, 1}, {1, 2}, {4, 6}, {8, 20}}) {
            ChClusteringResult result = clusterUtils.clusterStructures(
                options("minClusterCount:" + range[0] + ",maxClusterCount:" + range[1]), feed(FAMILIES), null);
            int count = result.getNumberOfClusters();
            assertTrue(count >= range[0] && count <= range[1], count + " clusters");
            assertEquals(FAMILIES.length, result.getProcessResultMap().size());
            assertEquals(count, representants(result));
        }
    }

    /** Each family in a cluster of its own, with one representant. */
    private static void assertFamilies(ChClusteringResult result) {
        assertEquals(3, result.getNumberOfClusters());
        assertEquals(3, representants(result));
        assertEquals(3, ImmutableSet.of(clusterId(result, 1), clusterId(result, 2), clusterId(result, 3)).size());
        for (int row = 4; row <= FAMILIES.length; row++) {
            assertEquals(clusterId(result, row - 3), clusterId(result, row), "row " + row);
        }
    }

    private static Object clusterId(ChClusteringResult result, int row) {
        return result.getProcessResultMap().get(row).getProperties().get(ClusterUtils.CLUSTER_ID);
    }

    private static long representants(ChClusteringResult result) {
        return result.getProcessResultMap().values().stream().filter(item -> item.getProperties().get(ClusterUtils.REPRESENTANT).equals(1)).count();
    }

    private static MolClusteringOptions options(String json) {
        return WsGsonBuilder.getGson().fromJson("{" + json + "}", MolClusteringOptions.class);
    }

    /** One batch of molecules with row ids 1, 2, ... */
    private static CloseableIterator<List<ChMolecule>> feed(String... smiles) {
        List<ChMolecule> molecules = new ArrayList<>();
        for (String s : smiles) {
            ChProcessResultItem item = new ChProcessResultItem();
            item.setRowId(molecules.size() + 1);
            molecules.add(new ChMolecule(item));
            molecules.get(molecules.size() - 1).setStructure(s, "smiles");
        }
        Iterator<List<ChMolecule>> batches = Collections.singletonList(molecules).iterator();
        return new AbstractCloseableIterator<List<ChMolecule>>() {
            protected List<ChMolecule> computeNext() {
                return batches.hasNext() ? batches.next() : endOfData();
            }

            public int countAll() {
                return molecules.size();
            }

            public void close() {
            }
        };
    }
}
