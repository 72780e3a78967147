/*
 * Holds a fixed condition and order that are handed to the repository unchanged; subclasses build
 * the condition for key lookups or add property joins.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The rows that meet a SQL condition, in the order of orderBy (items such as "Seqno ASC"; null for
 * no order). paramCount, the number of the condition's placeholders, is not kept: a call binds
 * every parameter it is given.
 */
public class FilterByCondition extends Filter {

    private final String condition;
    /**
     * The array is kept as given, not copied, so later changes to it change the order used.
     */
    private final String[] orderBy;

    /**
     * paramCount is dropped, so a wrong count shows up only when the statement runs.
     */
    public FilterByCondition(String condition, int paramCount, String[] orderBy) {
        this.condition = condition;
        this.orderBy = orderBy;
    }

    String getCondition() {
        return condition;
    }

    String[] getOrderBy() {
        return orderBy;
    }
}
