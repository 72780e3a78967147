/*
 * Answers null for keys, property lists and joins, which the interface reads as no restriction. A
 * subclass therefore has to supply only getTableName and getCorrelationName.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * A SchemaHelper that restricts nothing; subclasses name their table and keys.
 */
public abstract class SchemaHelperAdapter implements SchemaHelper {

    /**
     * Returns no key columns. A subclass whose rows have keys overrides this.
     */
    public String[] getKeys() {
        return null;
    }

    public String[] getIncludeReadableProps() {
        return null;
    }

    public String[] getIncludeWritableProps() {
        return null;
    }

    public String[] getExcludeReadableProps() {
        return null;
    }

    public String[] getExcludeWritableProps() {
        return null;
    }

    public String getJoin() {
        return null;
    }
}
