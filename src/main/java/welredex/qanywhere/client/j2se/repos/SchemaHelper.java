/*
 * Describes, through getters alone, how one bean class is stored in a table or view.
 * SchemaHelperAdapter answers null to everything after the names, and null means that no
 * restriction applies.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * How a bean class maps to a table or view: its name, the correlation name it is read under, its
 * key columns and which bean properties are read and written. An include list names the only
 * properties used, an exclude list those left out; a null or empty list restricts nothing.
 */
public interface SchemaHelper {

    String getTableName();

    String getCorrelationName();

    /**
     * Gives the columns that identify one row. This may be null, as SchemaHelperAdapter returns.
     */
    String[] getKeys();

    String[] getIncludeReadableProps();

    String[] getIncludeWritableProps();

    String[] getExcludeReadableProps();

    String[] getExcludeWritableProps();

    /**
     * The joins that follow the table and its correlation name in FROM, or null for none.
     */
    String getJoin();
}
