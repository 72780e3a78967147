/*
 * Builds an equality condition over a list of key columns and hands it to FilterByCondition.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The rows whose key columns equal the caller's parameters, one for each key in order:
 * "k1 = ? and k2 = ?".
 */
public class FilterByKeys extends FilterByCondition {

    public FilterByKeys(String[] keys, String[] orderBy) {
        super(condition(keys), keys.length, orderBy);
    }

    /**
     * For {"MsgId", "Name"} this gives "MsgId = ? and Name = ?"; an empty array gives an empty
     * condition.
     */
    private static String condition(String[] keys) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            if (i > 0)
                b.append(" and ");
            b.append(keys[i]).append(" = ?");
        }
        return b.toString();
    }
}
