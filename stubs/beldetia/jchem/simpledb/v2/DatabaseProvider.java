/* Stand-in for the simple database API's database provider. */
package beldetia.jchem.simpledb.v2;

/**
 * Gives database handlers by name. When several providers are present, the one with the highest
 * priority is asked first.
 */
public interface DatabaseProvider {

    DatabaseHandler getDatabase(String databaseName);

    String getName();

    int getPriority();
}
