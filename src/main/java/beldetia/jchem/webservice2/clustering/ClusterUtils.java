/*
 * Turns a feed of molecule batches into clusters. getDissimilarityInput flattens the batches,
 * computes one descriptor per molecule on the injected background executor, drops molecules whose
 * descriptor failed, and wraps the rest in an in-memory dissimilarity input. clusterDescriptors
 * then runs sphere-exclusion clustering over that input and writes a cluster number and a
 * representative flag into each molecule's result item. Positions in the descriptor result list
 * are the integer indexes the clustering reports, which is what ties the two stages together. The
 * descriptor registry is built once per class and shared by all instances.
 */
package beldetia.jchem.webservice2.clustering;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2base.util.BatchErrorHandler;
import beldetia.jchem.ws2base.util.orderedprocessor.DefaultOrderedProcessorFactory;
import beldetia.jchem.ws2base.util.orderedprocessor.OrderedProcessor;
import beldetia.jchem.ws2base.util.orderedprocessor.OrderedProcessorFactory;
import beldetia.jchem.ws2chapi.StatefulProgressCallback;
import beldetia.jchem.ws2chapi.dto.ChClusteringResult;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.MolClusteringOptions;

import com.beldetia.apidiscovery.Discovery;
import com.beldetia.apidiscovery.InstanceWrapper;
import com.beldetia.calculations.common.ProgressObserver;
import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.clustering.common.Cluster;
import com.beldetia.clustering.common.IDBasedSingleLevelClustering;
import com.beldetia.clustering.sphex.SphereExclusion;
import com.beldetia.connect.common.dto.BatchResult;
import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.beldetia.descriptors.fingerprints.cfp.CfpParameters;
import com.beldetia.descriptors.fingerprints.ecfp.EcfpAtomTypizers;
import com.beldetia.descriptors.fingerprints.ecfp.EcfpParameters;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ClusterUtils {

    /**
     * Property keys written into each result item's properties: the 1-based cluster number, and 1
     * or 0 for whether the item is its cluster's representative.
     */
    public static final String CLUSTER_ID = "clusterId";
    public static final String REPRESENTANT = "representant";

    private static final Logger LOG = LoggerFactory.getLogger(ClusterUtils.class);

    /**
     * Factory configured with a 30-second duration; each getDissimilarityInput call builds a fresh
     * processor from it on the injected executor.
     */
    private final OrderedProcessorFactory processorFactory = new DefaultOrderedProcessorFactory(30, TimeUnit.SECONDS);

    private final ListeningExecutorService executor;

    /**
     * Name-to-parameters registry, built on the first get() and reused afterwards. The linked map
     * keeps the discovered entries in discovery order, followed by the three fixed fingerprint
     * entries. Maps.uniqueIndex throws IllegalArgumentException if two discovered instances share
     * a short name.
     */
    private static final Supplier<Map<String, DescriptorParameters>> DESCRIPTOR_MAP_SUPPLIER = Suppliers.memoize(new Supplier<Map<String, DescriptorParameters>>() {
        @Override
        public Map<String, DescriptorParameters> get() {
            
            Map<String, DescriptorParameters> descriptors = Maps.newLinkedHashMap();

            // transformValues yields a lazy view, so InstanceWrapper.get() runs for each
            // discovered entry while putAll copies it into the map.
            descriptors.putAll(
                    Maps.transformValues(
                            Maps.uniqueIndex(Discovery.listInstances(DescriptorParameters.class), new Function<InstanceWrapper<DescriptorParameters>, String>() {
                                @Override
                                public String apply(InstanceWrapper<DescriptorParameters> f) {
                                    return f.getShortName();
                                }
                            }), new Function<InstanceWrapper<DescriptorParameters>, DescriptorParameters>() {
                        @Override
                        public DescriptorParameters apply(InstanceWrapper<DescriptorParameters> f) {
                            return f.get();
                        }
                    }));
            // fixed fingerprint entries, overriding discovered ones with the same name
            descriptors.putAll(
                    ImmutableMap.<String, DescriptorParameters>of(
                            "CFP", new CfpParameters(),
                            "ECFP", new EcfpParameters.Builder().atomTypizer(EcfpAtomTypizers.ECFP).build(),
                            "FCFP", new EcfpParameters.Builder().atomTypizer(EcfpAtomTypizers.FCFP).build()));
            
            return descriptors;
        }
    });

    /**
     * Spring injects the executor qualified as backgroundTaskExecutor, and descriptor generation
     * runs on it.
     */
    @Autowired
    public ClusterUtils(@Qualifier("backgroundTaskExecutor") ListeningExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Returns a generator built from the registered parameters. Names are matched exactly, so a
     * name not in the map, such as a different letter case of ECFP, fails with
     * IllegalArgumentException.
     */
    private static DescriptorGenerator<? extends Descriptor> getGeneratorInstance(String descriptorName) {
        if (DESCRIPTOR_MAP_SUPPLIER.get().containsKey(descriptorName)) {
            return DESCRIPTOR_MAP_SUPPLIER.get().get(descriptorName).getDescriptorGenerator();
        }
        throw new IllegalArgumentException("Unsupported descriptor name: " + descriptorName);

    }

    /**
     * Flattens lazily: a list is pulled from input only once the previous one is used up, so the
     * feed is not loaded up front; empty lists are simply skipped.
     */
    private static Iterator<ChMolecule> concatenate(Iterator<List<ChMolecule>> input) {
        return Iterators.concat(Iterators.transform(input, new Function<List<ChMolecule>, Iterator<ChMolecule>>() {
            @Override
            public Iterator<ChMolecule> apply(List<ChMolecule> f) {
                return f.iterator();
            }
        }));
    }

    /**
     * Computes descriptors for every molecule in the feed and returns them with the generator's
     * default comparison as the dissimilarity metric. Molecules whose calculation failed are
     * logged and left out, so the returned list may be shorter than the feed. The feed is closed
     * whether this returns or throws, so callers must not reuse it.
     */
    public MoleculesWithDescriptors getDissimilarityInput(MolClusteringOptions options, final CloseableIterator<List<ChMolecule>> moleculeFeed, StatefulProgressCallback callback) throws Exception {

        try {
            if (callback != null) {
                callback.onProgressChanged(StatefulProgressCallback.MolRequestState.DESCRIPTOR_CALC, "Calculationg descriptors for clustering");
            }

            // Unchecked cast: the registry yields wildcard generators, while the processor and the
            // result wrapper need the concrete Descriptor type.
            final DescriptorGenerator<Descriptor> descriptorGenerator = (DescriptorGenerator<Descriptor>) getGeneratorInstance(
                    options.getDescriptor().getStringRepresentation());

            Iterator<ChMolecule> concatenatedIterator = concatenate(moleculeFeed);

            // Total taken up front so the listener can turn counts into percentages; for example,
            // 250 of 1000 molecules logs 25.0.
            final int countAll = moleculeFeed.countAll();

            // Counts molecules as the processor pulls them. The debounce forwards a count only
            // when more than 500 ms have passed since the last forwarded one, so progress is
            // logged at most about twice a second.
            CountingIterator<ChMolecule> countingIterator = CountingIterator.wrap(concatenatedIterator,
                    CountingIterator.DebouncedCountListener.debounce(
                            new CountingIterator.CountListener() {
                                @Override
                                public void onChanged(int value) {
                                    double percent = 100.0 * value / countAll;
                                    percent = Double.isNaN(percent) ? 0 : percent;
                                    // Rounds to two decimals, half up; for example, 33.33333
                                    // becomes 33.33.
                                    percent = new BigDecimal(percent).setScale(2, RoundingMode.HALF_UP).doubleValue();
                                    LOG.info("descriptor generation progress: {}", percent);
                                }
                            },
                            500L
                    ));

            DescriptorCalculator descriptorCalculator = new DescriptorCalculator();

            // A new calculator per call, because it collects the row ids it was given; sharing one
            // across calls would mix their error reports.
            OrderedProcessor<DescriptorResult, ChMolecule, DescriptorGenerator<Descriptor>> orderedProcessor = processorFactory.newProcesor(executor, descriptorCalculator);
            Iterator<BatchResult<DescriptorResult>> resultIterator = orderedProcessor.createBufferedProcessorBatch(
                    countingIterator,
                    descriptorGenerator);

            Stopwatch timer = Stopwatch.createStarted();

            // The handler logs a failed batch result and returns null for it, and the notNull
            // filter then removes it. Only successful results reach the list.
            List<DescriptorResult> descriptorResults = Lists.newArrayList(
                    Iterators.filter(
                            Iterators.transform(resultIterator, new BatchErrorHandler<DescriptorResult>() {
                                @Override
                                public DescriptorResult handleError(Exception e) {
                                    LOG.warn(e.getClass().getName() + " " + e.getMessage());
                                    return null;
                                }

                            }),
                            Predicates.notNull()));
            
            LOG.info("descriptor calculation took {}", timer);

            // Row ids that got a descriptor. The calculator records every id it was handed,
            // including those whose generation threw, so the difference below is exactly the
            // failed molecules.
            Set<Object> filteredIds = Sets.newHashSet(Iterables.transform(descriptorResults, new Function<DescriptorResult, Object>() {
                @Override
                public Object apply(DescriptorResult f) {
                    return f.getStructureReference().getRowId();
                }

            }));

            // Sets.filter returns a live view over the calculator's ids, not a copy.
            Set<Object> errors = Sets.filter(descriptorCalculator.getInputIds(), Predicates.not(Predicates.in(filteredIds)));

            LOG.info("filtered out {}/{} erroneous descriptors: {}", descriptorCalculator.getInputIds().size(), errors.size(), errors);

            // Positions in this list become the integer indexes the clustering works with.
            return new InMemoryCalculatedDescriptors(descriptorResults, descriptorGenerator.defaultComparison());
        } finally {
            moleculeFeed.close();
        }
    }

    /**
     * Calculates descriptors and clusters them in one call; the descriptor step closes the feed
     * before clustering starts.
     */
    public ChClusteringResult clusterStructures(MolClusteringOptions options, final CloseableIterator<List<ChMolecule>> moleculeFeed, StatefulProgressCallback callback) throws Exception {
        return clusterDescriptors(options, getDissimilarityInput(options, moleculeFeed, callback), callback);
    }

    /**
     * Clusters the descriptor input and annotates the result items in place. With no radius,
     * adaptive sphere exclusion runs with the requested minimum and maximum cluster counts. With a
     * radius, centroids are chosen first and each index is then classified against them. A null
     * callback means the run is never cancelled and no state updates are sent.
     */
    private ChClusteringResult clusterDescriptors(MolClusteringOptions options, final MoleculesWithDescriptors searchResultWithDescriptors, final StatefulProgressCallback callback) throws Exception {

        ProgressObserver observer = new ProgressObserver() {
            @Override
            public boolean isCancelled() {
                return callback == null ? false : callback.isCancelled();
            }

            @Override
            public void worked(long ticks) {
            }

            @Override
            public void switchToDeterminate(long totalWork) {
            }

            // Each clustering sub-task name is reported to the callback as the CLUSTERING state;
            // the returned observer only logs the sub-task's percentage.
            @Override
            public SubProgressObserver subTask(String taskName, long max) {
                if (callback != null) {
                    callback.onProgressChanged(StatefulProgressCallback.MolRequestState.CLUSTERING, taskName);
                }
                return new PercentProgressObserver(taskName, max);
            }
        };

        Double radius = options.getRadius();
        Integer clusterMin = options.getMinClusterCount();
        Integer clusterMax = options.getMaxClusterCount();
        if (callback != null) {
            callback.onProgressChanged(StatefulProgressCallback.MolRequestState.CLUSTERING, "Clustering molecules");
        }
        Stopwatch clusteringTimer = Stopwatch.createStarted();
        IDBasedSingleLevelClustering clustering;
        if (radius == null) {
            clustering = SphereExclusion.adaptiveSPHEX(clusterMin, clusterMax, searchResultWithDescriptors, observer);
        } else {
            Optional<int[]> centroids = SphereExclusion.sphexCentroids(radius, Integer.MAX_VALUE, searchResultWithDescriptors, observer);
            // Fails with IllegalStateException when sphexCentroids returns no centroids.
            Preconditions.checkState(centroids.isPresent(), "No centroids present");
            clustering = SphereExclusion.sphexClassify(centroids.get(), searchResultWithDescriptors, observer);
        }

        List<Cluster<Integer>> clusters = clustering.clusters();

        LOG.debug("clustering time: {}", clusteringTimer);
        LOG.info("{} clusters found", clusters.size());

        // Keyed by row id in cluster order. If a row id appears more than once, the item written
        // last wins, while the cluster count below still counts every cluster.
        Map<Object, ChProcessResultItem> processResultMap = Maps.newLinkedHashMap();

        // Cluster numbers start at 1 and follow the order of clustering.clusters(). For example,
        // clusters [0, 3] with representant 3 and [1] with representant 1 give items 0 and 3
        // cluster 1, item 3 representant 1, item 0 representant 0, and item 1 cluster 2 with
        // representant 1.
        int clusterId = 1;
        for (Cluster<Integer> cluster : clusters) {
            Integer representant = cluster.representant();
            for (Integer index : cluster.members()) {
                // The member index selects the descriptor result, and the item's properties are
                // changed in place, so the objects held by the descriptor input carry the
                // annotations.
                ChProcessResultItem item = searchResultWithDescriptors.getDescriptorResults().get(index).getStructureReference();
                item.getProperties().put(CLUSTER_ID, clusterId);
                // equals compares Integer values; == on boxed Integers can fail outside the small
                // cached range.
                item.getProperties().put(REPRESENTANT, index.equals(representant) ? 1 : 0);
                processResultMap.put(item.getRowId(), item);
            }
            ++clusterId;
        }
        ChClusteringResult result = new ChClusteringResult();
        result.setProcessResultMap(processResultMap);
        result.setNumberOfClusters(clusters.size());
        return result;
    }

}
