package beldetia.jchem.ws2common.dto;

import java.util.List;

/**
 * Statistics of the values in a column: minimum and maximum, or the distinct values and their
 * number. Fields that do not apply to the column type stay null.
 *
 * @param <T> type of the values
 */
public class DbColumnStatistics<T> {

    private ColumnInfo column;
    private T min;
    private T max;
    private List<T> distinctValues;
    private Integer numberOfDistincValues;

    public DbColumnStatistics(ColumnInfo column) {
        this.column = column;
    }

    public T getMin() {
        return min;
    }

    public void setMin(T min) {
        this.min = min;
    }

    public T getMax() {
        return max;
    }

    public void setMax(T max) {
        this.max = max;
    }

    public List<T> getDistinctValues() {
        return distinctValues;
    }

    public void setDistinctValues(List<T> distinctValues) {
        this.distinctValues = distinctValues;
    }

    public void setNumberOfDistincValues(Integer numberOfDistincValues) {
        this.numberOfDistincValues = numberOfDistincValues;
    }
}
