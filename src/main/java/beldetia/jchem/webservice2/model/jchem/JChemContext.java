/*
 * Holds the shared services of one JChem database configuration and builds the jOOQ queries and
 * JChemSearch objects used to filter, sort, page and count rows of a structure table. parseFilter
 * turns a DbFilter and optional structure search options into a JChemDbFilter holding conditions,
 * SQL sort fields and an in-memory ordering. Its getQuery builds the SQL select through
 * getFilterQuery, and newJChemSearch can render such a query as filter SQL inside the search
 * options. countAll caches row counts keyed by their inlined SQL. Registering on the event bus in
 * the constructor lets any InvalidateTableCacheEvent clear that cache.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.formats.MolImporter;
import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.database.jooq.JChemDSL;
import beldetia.jchem.database.jooq.JooqDataTypeHelper;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.webservice2.model.jchem.jooqconditions.CartridgeStructureSearchCondition;
import beldetia.jchem.webservice2.model.jchem.jooqconditions.JooqConditionsParser;
import beldetia.jchem.webservice2.util.AsyncCache;
import beldetia.jchem.webservice2.util.InMemorySort;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2chapi.dto.InvalidateTableCacheEvent;
import beldetia.jchem.ws2chapi.util.JChemSearchOptionsConverter;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.QueryPart;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.RenderContext;
import org.jooq.ResultQuery;
import org.jooq.SQLDialect;
import org.jooq.SelectConditionStep;
import org.jooq.SelectLimitStep;
import org.jooq.SelectOffsetStep;
import org.jooq.SelectWhereStep;
import org.jooq.SortField;
import org.jooq.Table;
import org.jooq.conf.ParamType;
import org.jooq.impl.DSL;
import org.jooq.util.oracle.OracleDSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JChemContext {
  private static final Logger LOG = LoggerFactory.getLogger(JChemContext.class);

  private final JChemDataSource dataSource;
  private final DBUtils dbUtils;
  private final TaskManager taskManager;
  private final EventBus eventBus;
  private final GlobalCache globalCache;
  /**
   * Row counts keyed by the inlined SQL of the count query, filled lazily by countAll and emptied
   * by invalidateCountAllCache.
   */
  private final AsyncCache<String, Integer> countAllCache;

  public JChemContext(final JChemDataSource dataSource, final TaskManager taskManager, final DBUtils dbUtils, final EventBus eventBus,
      final GlobalCache globalCache) throws Exception {
    this.dataSource = Preconditions.checkNotNull(dataSource, "JChemDataSource must be provided for JChemContext!");
    this.taskManager = Preconditions.checkNotNull(taskManager, "TaskManager must be provided for JChemContext!");
    this.dbUtils = Preconditions.checkNotNull(dbUtils, "DBUtils must be provided for JChemContext!");
    this.eventBus = Preconditions.checkNotNull(eventBus, "EventBus must be provided for JChemContext!");
    this.globalCache = Preconditions.checkNotNull(globalCache, "GlobalCache must be provided for JChemContext!");
    // Runs its loads on the task manager's executor3; the numeric arguments are passed to
    // AsyncCache as given.
    this.countAllCache = new AsyncCache<>(taskManager.getExecutor3(), 3, TimeUnit.SECONDS, 10);
    // Without this registration the @Subscribe method below would never be called and cached
    // counts would never be cleared.
    this.eventBus.register(this);
  }

  /**
   * The event is not inspected, so an invalidation for any table drops every cached count, not
   * only those of that table.
   */
  @Subscribe
  public void invalidateCountAllCache(final InvalidateTableCacheEvent event) {
    countAllCache.invalidateAll();
  }

  public JChemDataSource getDataSource() {
    return dataSource;
  }

  public DBUtils getDbUtils() {
    return dbUtils;
  }

  public TaskManager getTaskManager() {
    return taskManager;
  }

  public EventBus getEventBus() {
    return eventBus;
  }

  public String getDbConfigName() {
    return dataSource.getDbConfigName();
  }

  public GlobalCache getGlobalCache() {
    return globalCache;
  }

  public AsyncCache<String, Integer> getCountAllCache() {
    return countAllCache;
  }

  /**
   * Both overloads only narrow the input down to an SQL dialect and delegate to the dialect
   * version.
   */
  public static String getTableName(final ConnectionHandler connHandler, final DbTableInfo table) {
    return getTableName(connHandler.getConnection(), table);
  }

  public static String getTableName(final Connection conn, final DbTableInfo table) {
    return getTableName(AutoDSL.chooseDialectForConnection(conn), table);
  }

  /**
   * On MySQL the bare database table name is used; every other dialect uses the table's SQL name
   * from getSql().
   */
  public static String getTableName(final SQLDialect dialect, final DbTableInfo table) {
    String jchemTableName = table.getSql();
    if (dialect.equals(SQLDialect.MYSQL)) {
      jchemTableName = table.getDbTableName();
    }
    return jchemTableName;
  }

  /**
   * Creates a new search object to execute a structure search.
   */
  public JChemSearch newJChemSearch(final ConnectionHandler connHandler, final TableInfo table, final MolSearchOptions request,
      final Optional<ResultQuery<Record>> filterQuery, final Map<String, ColumnInfo> columnMapping) throws Exception {
    final Stopwatch timer = Stopwatch.createStarted();
    final JChemSearch searcher = new JChemSearch();

    searcher.setConnectionHandler(connHandler);
    // With a null table no structure table is set on the searcher.
    if (table != null) {
      searcher.setStructureTable(getTableName(connHandler, table.getDbTable()));
    }
    // With a null request no order, query structure or search options are set; only the run mode
    // below is applied.
    if (request != null) {
        searcher.setOrder(2);
        // With a format given, the query string is parsed into a molecule first; otherwise the raw
        // string is handed to the searcher to interpret.
        if (request.getQueryStructureFormat() != null) {
          searcher.setQueryStructure(MolImporter.importMol(request.getQueryStructure(), request.getQueryStructureFormat()));
        } else {
          searcher.setQueryStructure(request.getQueryStructure());
        }
        // The connection is needed only to pick the dialect in which an optional filter query is
        // rendered into SQL text.
        final JChemSearchOptions searchOptions = getJChemSearchOptions(connHandler.getConnection(), request, filterQuery, columnMapping);
        searcher.setSearchOptions(searchOptions);
      }
    searcher.setRunMode(0);
    LOG.trace("newJChemsSearch: {}", timer);
    return searcher;
  }

  /**
   * Starts from the options converted from the request and adds the rendered filter SQL only when
   * a filter query is present.
   */
  private static JChemSearchOptions getJChemSearchOptions(final Connection conn, final MolSearchOptions request,
                                                          final Optional<ResultQuery<Record>> filterQuery,
                                                          final Map<String, ColumnInfo> columnMapping) {
    final JChemSearchOptions basicOptions = JChemSearchOptionsConverter.getBasicJChemSearchOptions(request);

    if (filterQuery.isPresent()) {
      basicOptions.setFilterQuery(getFilterQueryString(conn, filterQuery.get(), columnMapping));
    }
    return basicOptions;
  }

  /**
   * Structure search options found in a JSON condition cannot be expressed in a plain where
   * clause, so they make this method fail instead of being dropped. Returns null when the
   * conditions combine to nothing, else the text "where " followed by the inlined SQL of the
   * combined condition.
   */
  private String getWhereStatement(final SQLDialect dialect, final MolSearchOptions searchOptions, final String mainStructureColumn,
      final DbFilter filter, final Map<String, ColumnInfo> columnMapping, final boolean cartridge) {
    final AtomicReference<MolSearchOptions> molSearchIndicator = new AtomicReference<>();
    final List<Condition> conditions = parseConditions(searchOptions, mainStructureColumn, filter, columnMapping, cartridge, molSearchIndicator);
    Preconditions.checkState(molSearchIndicator.get() == null, "Filter does not support structure search!");

    final Condition combined = JooqConditionsParser.combine(conditions, Operator.and);
    return combined == null ? null : "where " + render(DSL.using(dialect), combined);
  }

  public String getWhereStatement(final Connection conn, final MolSearchOptions searchOptions, final String mainStructureColumn,
      final DbFilter filter, final Map<String, ColumnInfo> columnMapping, final boolean cartridge) {
    return getWhereStatement(AutoDSL.chooseDialectForConnection(conn), searchOptions, mainStructureColumn, filter, columnMapping, cartridge);
  }

  /**
   * Inlines bind values as literals and suppresses casts, so the result is complete SQL text that
   * can be logged or handed over as a filter query string without separate parameters.
   */
  private static String render(final DSLContext context, final QueryPart queryPart) {
    return context.renderContext()
        .format(true)
        .castMode(RenderContext.CastMode.NEVER)
        .paramType(ParamType.INLINED)
        .render(queryPart);
  }

  /**
   * Serializes query to string.
   */
  private static String getFilterQueryString(final Connection conn, final ResultQuery<Record> filterQuery,
                                      final Map<String, ColumnInfo> columnMapping) {
    // The same connection decides both the dialect and the context, so the filter SQL matches the
    // database the search will run against.
    final SQLDialect dialect = AutoDSL.chooseDialectForConnection(conn);
    final DSLContext context = AutoDSL.using(conn, dialect);

    final String filterQueryString = render(context, filterQuery);
    LOG.debug("filterQuery: {}", filterQueryString);
    return filterQueryString;
  }

  /**
   * Creates a filter query for the dialect used in the datasource
   */
  private static ResultQuery<Record> getFilterQuery(final SQLDialect dialect,
                                                    final DSLContext context,
                                                    final TableInfo table,
                                                    final Collection<Condition> conditions,
                                                    final Collection<SortField<?>> sortFields,
                                                    final PagingRequest paging,
                                                    final Map<String, ColumnInfo> columnMapping,
                                                    final boolean selectAllfields) {
    // Builds select fields from table where conditions order by sort fields, with limit and offset
    // taken from paging.
    final Stopwatch timer = Stopwatch.createStarted();

    final Table<Record> jooqTable = JChemDSL.table(table.getDbTable());
    // A linked set keeps the caller's sort order, drops duplicate sort fields and turns a null
    // collection into an empty one.
    final Set<SortField<?>> sortFieldsSet =  Sets.newLinkedHashSet(sortFields == null ? Collections.emptySet() : sortFields);
    SelectWhereStep<Record> whereStep = context.selectFrom(jooqTable);
    final Set<Field<?>> fields = Sets.newLinkedHashSet();
    // The marker column name "oracleRowId" selects Oracle's ROWID pseudo-column as _ROWID; any
    // other primary key column is selected both under its own name and as _ROWID.
    if (table.getPrimaryKey() != null) {
      final Field<?> rowIdField;
      if (table.getPrimaryKey().getDbColumn().getDbColumnName().equals("oracleRowId")) {
        rowIdField = OracleDSL.rowid();
        fields.add(rowIdField.as("_ROWID"));
      } else {
        rowIdField = DSL.fieldByName(table.getPrimaryKey().getDbColumn().getDbColumnName());
        fields.add(rowIdField);
        fields.add(rowIdField.as("_ROWID"));
      }
      // With no requested sort order the rows are sorted ascending by the row id, so consecutive
      // pages see the same row order.
      if (sortFieldsSet.isEmpty()) {
        sortFieldsSet.add(rowIdField.asc());
      }
    }
    // Without selectAllfields, sort columns are added to the select list only when paging is
    // requested; with it, every mapped column is selected, typed by its SQL data type id.
    if (!selectAllfields) {
      if (sortFieldsSet != null && !sortFieldsSet.isEmpty() && paging != null) {
        for (final SortField<?> sortField : sortFieldsSet) {
          fields.add(DSL.fieldByName(sortField.getName()));
        }
      }
    } else {
      for (final ColumnInfo column : columnMapping.values()) {
        final DataType<?> dataType = JooqDataTypeHelper.getJooqDataType(column.getDbColumn().getSqlDataTypeId());
        fields.add(DSL.fieldByName(dataType, column.getDbColumn().getDbColumnName()));
      }
    }
    whereStep = context.select(fields).from(jooqTable);

    // The steps run in jOOQ's required order: where, then order by, then limit and offset.
    final SelectConditionStep<Record> conditionStep = whereStep.where(conditions);
    final SelectLimitStep<Record> limitStep = orderBy(conditionStep, sortFieldsSet);
    final ResultQuery<Record> query = limitOffset(limitStep, paging);

    LOG.debug("SQL: {}", render(context, query));

    LOG.trace("getFilterQuery: {}", timer);
    return query;
  }

  /**
   * A null collection leaves the query unordered.
   */
  private static SelectLimitStep<Record> orderBy(final SelectConditionStep<Record> conditionStep,
      final Collection<SortField<?>> sortFields) {
    SelectLimitStep<Record> result = conditionStep;
    if (sortFields != null) {
      result = conditionStep.orderBy(sortFields);
    }
    return result;
  }

  /**
   * An offset is applied only together with a limit. For example limit 20 and offset 40 yields
   * limit 20 offset 40, while a null limit ignores an offset of 40 and returns the unpaged query.
   */
  private static ResultQuery<Record> limitOffset(final SelectLimitStep<Record> limitStep, final PagingRequest paging) {
    ResultQuery<Record> result = limitStep;
    if (paging != null && paging.getLimit() != null) {
      final SelectOffsetStep<Record> offsetStep = limitStep.limit(paging.getLimit());
      result = offsetStep;
      if (paging.getOffset() != null) {
        result = offsetStep.offset(paging.getOffset());
      }
    }
    return result;
  }

  /**
   * The query built here has no connection and serves only to make the cache key; the query that
   * runs is rebuilt in the loader with a context bound to a real connection.
   */
  public int countAll(final JChemDataSource ds, final TableInfo table, final Collection<Condition> conditions,
      final Map<String, ColumnInfo> columnMapping) throws ExecutionException, InterruptedException {
    final SelectConditionStep<Record1<Integer>> query = DSL.select(DSL.count())
        .from(JChemDSL.table(table.getDbTable()))
        .where(conditions);

    // Inlined SQL makes the key depend on the table and on the literal condition values, so
    // identical counts share one cache entry.
    final String querySQLCacheKey = query.getSQL(ParamType.INLINED);

    // The loader runs only on a cache miss; it opens its own connection from the data source and
    // try-with-resources closes it after the count. The trailing time and number arguments are
    // passed to AsyncCache as given.
    return countAllCache.get(querySQLCacheKey, () -> {
      try (Connection conn = ds.getDataSource().getConnection()) {
        final Stopwatch timer = Stopwatch.createStarted();
        final DSLContext context = AutoDSL.using(conn);
        final SelectConditionStep<Record1<Integer>> countQuery = context.select(DSL.count())
            .from(JChemDSL.table(table.getDbTable()))
            .where(conditions);
        final int count = countQuery.fetchOne(DSL.count());
        LOG.info("{}: {}", render(context, countQuery), timer);
        return count;
      }
    }, 3, TimeUnit.SECONDS, 10_000);
  }

  /**
   * In cartridge mode with search options, a structure search condition on the main structure
   * column comes first and a missing column fails at once. Simple filter conditions follow, then
   * all JSON conditions combined into one. Structure conditions inside the JSON are accepted only
   * in cartridge mode or on cd_structure with a holder given; their options are parsed into the
   * holder, with a later one overwriting an earlier one, and any other field throws. The list may
   * be empty.
   */
  private static List<Condition> parseConditions(final MolSearchOptions searchOptions, final String mainStructureColumn, final DbFilter filter,
      final Map<String, ColumnInfo> columnMapping, final boolean cartridge, final AtomicReference<MolSearchOptions> optionalMolSearchOptions) {
    final ImmutableList.Builder<Condition> conditions = ImmutableList.builder();
    if (cartridge && searchOptions != null) {
      if (mainStructureColumn == null) {
        throw new IllegalStateException("No structure column found in cartridge table!");
      }
      conditions.add(new CartridgeStructureSearchCondition(DSL.fieldByName(mainStructureColumn), searchOptions));
    }
    if (filter != null) {
      conditions.addAll(JooqConditionsParser.parseSimpleConditions(filter.getSimpleConditions(), columnMapping, cartridge));
      final Condition advancedConditions = JooqConditionsParser.parseJsonConditions(filter.getConditions(), columnMapping, cartridge, (fieldName, json) -> {
        if ((cartridge || fieldName.equalsIgnoreCase("cd_structure")) && optionalMolSearchOptions != null) {
          optionalMolSearchOptions.set(WsGsonBuilder.getGson().fromJson(json, MolSearchOptions.class));
        } else {
          throw new IllegalStateException("Unsupported condition for database field: " + fieldName);
        }
      });
      if (advancedConditions != null) {
        conditions.add(advancedConditions);
      }
    }
    return conditions.build();
  }

  /**
   * The order string is split on commas without trimming, so "-mass,cd_id" gives mass descending
   * then cd_id ascending, while "a, b" looks up the key " b". A null string gives an empty list.
   */
  private static List<SortField<?>> parseSortFields(final DbColumnInfo primaryKey, final String orderByString, final Map<String, ColumnInfo> columnMapping) {
    if (orderByString == null) return ImmutableList.of();
    final ImmutableList.Builder<SortField<?>> result = ImmutableList.builder();
    final String[] orderByStrings = orderByString.split(",");
    for (final String fieldOrderByString : orderByStrings) {
      final SortField<Object> sortField = parseSortField(primaryKey, fieldOrderByString, columnMapping);
      if (sortField != null) {
        result.add(sortField);
      }
    }
    return result.build();
  }

  /**
   * A leading "-" sorts the rest of the term descending, otherwise ascending. Nulls sort last
   * except on the primary key column. An unknown term throws IllegalArgumentException rather than
   * being skipped, so a non-null term never yields null here.
   */
  private static SortField<Object> parseSortField(final DbColumnInfo primaryKey, final String fieldOrderByString, final Map<String, ColumnInfo> columnMapping) {
    SortField<Object> orderBy = null;
    if (fieldOrderByString != null) {
      if (fieldOrderByString.startsWith("-")) {
        final ColumnInfo sortColumn = getSortColumn(fieldOrderByString.substring(1), columnMapping);
        if (sortColumn == null) {
          throw new IllegalArgumentException("Invalid sort term: " + fieldOrderByString);
        }
        orderBy = DSL.fieldByName(sortColumn.getDbColumn().getDbColumnName()).desc();
        if (primaryKey != null && !primaryKey.getDbColumnName().equals(sortColumn.getDbColumn().getDbColumnName())) {
          orderBy = orderBy.nullsLast();
        }
      } else {
        final ColumnInfo sortColumn = getSortColumn(fieldOrderByString, columnMapping);
        if (sortColumn == null)  {
          throw new IllegalArgumentException("Invalid sort term: " + fieldOrderByString);
        }
        orderBy = DSL.fieldByName(sortColumn.getDbColumn().getDbColumnName()).asc();
        if (primaryKey != null && !primaryKey.getDbColumnName().equals(sortColumn.getDbColumn().getDbColumnName())) {
          orderBy = orderBy.nullsLast();
        }
      }
    }
    return orderBy;
  }

  /**
   * similarity and dissimilarity return null and are therefore rejected by parseSortField; in
   * parseFilter in-memory sort terms are removed from the order string before this point. A
   * cd_formula term, matched case-insensitively, sorts by the cd_sortable_formula column instead.
   */
  private static ColumnInfo getSortColumn(final String sortField, final Map<String, ColumnInfo> columnMapping) {
    if (sortField.equalsIgnoreCase("similarity") || sortField.equalsIgnoreCase("dissimilarity")) {
      return null;
    } else {
      ColumnInfo column = columnMapping.get(sortField);
      if (sortField.equalsIgnoreCase("cd_formula")) {
        column = columnMapping.get("cd_sortable_formula");
      }
      return column;
    }
  }

  /**
   * Immutable result of parseFilter; conditions and sort fields are never null, while search
   * options, dialect and in-memory ordering may be.
   */
  public static class JChemDbFilter {
    private final SQLDialect dialect;
    private final MolSearchOptions searchOptions;
    private final Collection<Condition> conditions;
    private final Collection<SortField<?>> sortFields;
    private final Ordering<ChProcessResultItem> inMemoryOrdering;

    public JChemDbFilter(final SQLDialect dialect, final MolSearchOptions searchOptions, final Collection<Condition> conditions, final Collection<SortField<?>> sortFields, final Ordering<ChProcessResultItem> inMemoryOrdering) {
      this.dialect = dialect;
      this.searchOptions = searchOptions;
      this.conditions = Preconditions.checkNotNull(conditions);
      this.sortFields = Preconditions.checkNotNull(sortFields);
      this.inMemoryOrdering = inMemoryOrdering;
    }

    public MolSearchOptions getSearchOptions() {
      return searchOptions;
    }

    public Collection<Condition> getConditions() {
      return conditions;
    }

    /**
     * True only when structure search options exist and report themselves as a real search.
     */
    public boolean isRealSearch() {
      return searchOptions != null && searchOptions.isRealSearch();
    }

    public Ordering<ChProcessResultItem> getInMemoryOrdering() {
      return inMemoryOrdering;
    }

    /**
     * Without a real search the full query is built, including paging. With a real search paging
     * is left out, and the result is absent when there are neither conditions nor sort fields, so
     * no filter query exists.
     */
    public Optional<ResultQuery<Record>> getQuery(final ConnectionHandler connHandler, final TableInfo table, final PagingRequest paging, final Map<String, ColumnInfo> columnMapping, final boolean selectAllFields) {
      final DSLContext context = AutoDSL.using(connHandler.getConnection(), dialect);
      if (!isRealSearch()) {
        return Optional.of(getFilterQuery(dialect, context, table, conditions, sortFields, paging, columnMapping, selectAllFields));
      } else {
        if (conditions.isEmpty() && sortFields.isEmpty()) {
          return Optional.absent();
        }
        return Optional.of(getFilterQuery(dialect, context, table, conditions, sortFields, null, columnMapping, selectAllFields));
      }
    }

  }

  /**
   * Order of steps matters: in-memory sort terms are taken out of the order string before the SQL
   * sort fields are parsed from what remains.
   */
  public static JChemDbFilter parseFilter(final ConnectionHandler connHandler, final MolSearchOptions searchOptions, final String mainStructureColumn,
      final TableInfo table, final Map<String, ColumnInfo> columnMapping, final boolean cartridge,
      final DbFilter filter) throws Exception {

    final SQLDialect dialect = AutoDSL.chooseDialectForConnection(connHandler.getConnection());

    final AtomicReference<MolSearchOptions> molSearchIndicator = new AtomicReference<>();

    Ordering<ChProcessResultItem> inMemoryOrdering = null;
    if (filter != null) {
      final InMemorySort.InMemoryOrdering orderingResult = InMemorySort.parseInMemoryOrdering(filter.getOrderBy());
      inMemoryOrdering = orderingResult.getInMemoryOrdering();
      // This overwrites the order string of the caller's DbFilter, so the same filter object no
      // longer carries the in-memory terms afterwards.
      filter.setOrderBy(orderingResult.getRemainingOrderBy());
    }

    final List<Condition> conditions = parseConditions(searchOptions, mainStructureColumn, filter, columnMapping, cartridge, molSearchIndicator);
    // Explicitly passed search options take precedence; options from a JSON structure condition
    // are used only when none were passed.
    MolSearchOptions finalSearchOptions = searchOptions;
    if (molSearchIndicator.get() != null && finalSearchOptions == null) {
      finalSearchOptions = molSearchIndicator.get();
    }
    // The primary key column is passed so that sorting by it skips nullsLast.
    final Collection<SortField<?>> sortFields = parseSortFields(table.getPrimaryKey() == null ? null : table.getPrimaryKey().getDbColumn(), filter == null ? null : filter.getOrderBy(), columnMapping);

    return new JChemDbFilter(dialect, finalSearchOptions, conditions, sortFields, inMemoryOrdering);
  }
}
