/*
 * The base of the row selectors passed to repository calls. Subclasses supply the condition and
 * the order, and may override the join hooks, whose defaults add no joins and no parameters.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * Which rows a bean repository call works on: a SQL condition with its order, and any joins the
 * condition needs. The caller's parameters fill the condition's placeholders; the joins' own
 * parameters are bound before them.
 */
public abstract class Filter {

    /**
     * The joins to add after the repository's table, read under the correlation name corr.
     */
    String getJoins(String corr) {
        // Empty string, not null, so it can be appended to the SQL unchanged.
        return "";
    }

    /**
     * The values of the joins' placeholders, or null.
     */
    Object[] getJoinParams() {
        // null means there are no join parameters to bind.
        return null;
    }

    abstract String getCondition();

    abstract String[] getOrderBy();
}
