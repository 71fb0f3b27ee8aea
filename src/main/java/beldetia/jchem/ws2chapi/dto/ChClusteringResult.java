package beldetia.jchem.ws2chapi.dto;

import beldetia.jchem.ws2base.dto.ChProcessResultItem;

import java.util.Map;

/**
 * Result of a clustering: the clustered rows by row id, in cluster order, each carrying its
 * cluster id and representant flag among its properties, and the number of clusters.
 */
public class ChClusteringResult {

    private Map<Object, ChProcessResultItem> processResultMap;

    private int numberOfClusters;

    public Map<Object, ChProcessResultItem> getProcessResultMap() {
        return processResultMap;
    }

    public void setProcessResultMap(Map<Object, ChProcessResultItem> processResultMap) {
        this.processResultMap = processResultMap;
    }

    public int getNumberOfClusters() {
        return numberOfClusters;
    }

    public void setNumberOfClusters(int numberOfClusters) {
        this.numberOfClusters = numberOfClusters;
    }
}
