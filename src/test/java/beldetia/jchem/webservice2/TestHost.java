package beldetia.jchem.webservice2;

import beldetia.jchem.database.configstore.SQLConfigStoreFactory;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.webservice2.clustering.ClusterUtils;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;
import beldetia.jchem.ws2chapi.ChDatabase;

import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.MoreExecutors;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.function.Consumer;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Plays the host in tests: an H2 pool of its own and the beans the service provides, joined to the
 * project's builder as the service joins them.
 */
public final class TestHost {
    public final String name;
    public final ComboPooledDataSource dataSource;
    public final TaskManager taskManager = new TaskManager();
    public final EventBus eventBus = new EventBus();
    public final GlobalCache globalCache = new GlobalCache();
    public final ConfigStoreFactory configStore;

    public TestHost(String name) throws Exception {
        this.name = name;
        this.dataSource = pool("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        this.configStore = new SQLConfigStoreFactory(dataSource, null, "CONFIGSTORE");
    }

    public static ComboPooledDataSource pool(String url) throws Exception {
        ComboPooledDataSource ds = new ComboPooledDataSource();
        ds.setDriverClass("org.h2.Driver");
        ds.setJdbcUrl(url);
        return ds;
    }

    /**
     * The private start-up path: a database named after the bean, built at once.
     */
    public EmbeddedJChemDbBuilder builder() {
        return new EmbeddedJChemDbBuilder(name, dataSource, configStore, taskManager, eventBus, globalCache);
    }

    public ChDatabase database() {
        return builder().getDatabase();
    }

    /**
     * The host's Spring context, started: the beans the service provides (this host's, with the
     * given config manager and a direct background executor), the project's manager beans, and
     * the beans {@code beans} registers.
     */
    public AnnotationConfigApplicationContext context(SimpleDBConfigManager configs, Consumer<AnnotationConfigApplicationContext> beans) {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ConfigurableListableBeanFactory provided = ctx.getBeanFactory();
        provided.registerSingleton("taskManager", taskManager);
        provided.registerSingleton("eventBus", eventBus);
        provided.registerSingleton("globalCache", globalCache);
        provided.registerSingleton("dbConfigManager", configs);
        provided.registerSingleton("configStore", configStore);
        provided.registerSingleton("backgroundTaskExecutor", MoreExecutors.newDirectExecutorService());
        ctx.registerBean("clusterUtils", ClusterUtils.class);
        ctx.registerBean("dbManager", ChDBManager.class);
        beans.accept(ctx);
        ctx.refresh();
        return ctx;
    }
}
