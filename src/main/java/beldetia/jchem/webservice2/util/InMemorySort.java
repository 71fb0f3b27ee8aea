/*
 * Splits a comma-separated order-by list into a Guava Ordering over ChProcessResultItem for the
 * fields it knows how to sort in memory, plus a leftover order-by string for fields it does not
 * know. A leading "-" marks an item descending. The known fields are chained with compound in list
 * order, so later fields only break ties. Both parts are returned together in an InMemoryOrdering.
 */
package beldetia.jchem.webservice2.util;

import beldetia.jchem.ws2base.dto.ChProcessResultItem;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.List;

public final class InMemorySort {

    private InMemorySort() {
    }

    /**
     * Result pair. Either part can be null: the ordering when no field is known, and the remaining
     * string when nothing is left over.
     */
    public static class InMemoryOrdering {
        private final String remainingOrderBy;
        private final Ordering<ChProcessResultItem> inMemoryOrdering;

        public InMemoryOrdering(String remainingOrderBy, Ordering<ChProcessResultItem> inMemoryOrdering) {
            this.remainingOrderBy = remainingOrderBy;
            this.inMemoryOrdering = inMemoryOrdering;
        }

        public String getRemainingOrderBy() {
            return remainingOrderBy;
        }

        public Ordering<ChProcessResultItem> getInMemoryOrdering() {
            return inMemoryOrdering;
        }
    }

    /**
     * Trace for "-similarity, name, cd_id". The items are trimmed. "-similarity" becomes an
     * ascending dissimilarity ordering. "name" has no comparator, so it goes to remaining. "cd_id"
     * is added to remaining and also compounds a rowId ordering. The result is remaining
     * "name,cd_id" with dissimilarity then rowId. A null orderBy yields both parts null.
     */
    public static InMemoryOrdering parseInMemoryOrdering(String orderBy) {
        Ordering<ChProcessResultItem> ordering = null;
        List<String> remaining = Lists.newArrayList();
        if (orderBy != null) {
            for (String orderByItem : Splitter.on(",").trimResults().split(orderBy)) {
                String orderByItemField = orderByItem;
                final boolean desc = orderByItem.startsWith("-");
                if (desc) {
                    orderByItemField = orderByItem.substring(1);
                }
                // cd_id is the one field that lands in both outputs, because
                // getSearchResultComparator also returns an ordering for it.
                if ("cd_id".equals(orderByItemField)) {
                    remaining.add(orderByItem);
                }
                final Ordering<ChProcessResultItem> subOrdering = getSearchResultComparator(orderByItemField, desc);
                if (subOrdering != null) {
                    if (ordering == null) {
                        ordering = subOrdering;
                    } else {
                        ordering = ordering.compound(subOrdering);
                    }
                } else {
                    remaining.add(orderByItem);
                }
            }
        }
        // An empty remaining list becomes null rather than an empty string.
        return new InMemoryOrdering(remaining.isEmpty() ? null : Joiner.on(",").join(remaining), ordering);
    }

    private static Ordering<ChProcessResultItem> getSearchResultComparator(String orderByField, boolean descending) {
        Function<ChProcessResultItem, Comparable<?>> comparableExtractor;
        boolean desc = descending;
        if ("cd_id".equals(orderByField)) {
            comparableExtractor = item -> item.getRowId();
        } else if ("dissimilarity".equals(orderByField)) {
            comparableExtractor = new PropertyExtractor("dissimilarity");
        } else if ("similarity".equals(orderByField)) {
            // Similarity sorts on the dissimilarity property with the direction flipped, so
            // ascending similarity means descending dissimilarity.
            comparableExtractor = new PropertyExtractor("dissimilarity");
            desc = !desc;
        } else if ("clusterId".equals(orderByField)) {
            comparableExtractor = new PropertyExtractor(orderByField);
        } else if ("representant".equals(orderByField)) {
            comparableExtractor = new PropertyExtractor(orderByField);
        } else {
            // A null return sends the item to the remaining order-by string.
            return null;
        }
        Ordering<Comparable<?>> natural = desc ? Ordering.natural().reverse() : Ordering.natural();
        // nullsLast is applied after reverse, so null items and items lacking the value sort last
        // in both directions.
        return natural.nullsLast().onResultOf(comparableExtractor).nullsLast();
    }

    /**
     * Reads one named property and casts it to Comparable; a non-Comparable value throws
     * ClassCastException when the ordering calls apply.
     */
    private static class PropertyExtractor implements Function<ChProcessResultItem, Comparable<?>> {
        private final String propName;

        PropertyExtractor(String propName) {
            this.propName = propName;
        }

        @Override
        public Comparable<?> apply(ChProcessResultItem item) {
            return (Comparable<?>) item.getProperties().get(propName);
        }
    }
}
