package welredex.qanywhere.client.j2se.repos;

/**
 * SQL names shared by the repositories.
 */
public class SchemaNames {

    /**
     * Highest priority first, then in order of arrival.
     */
    public static final String[] BASIC_ORDER_BY = { "Priority DESC", "Seqno ASC" };
}
