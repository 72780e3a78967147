/*
 * Turns a selector's property references into one left outer join per name on the message property
 * table. A message that lacks a property is still returned, with qpN.Value null. The join
 * parameters are the names, in the same order as the joins.
 */
package welredex.qanywhere.client.j2se.repos;

import java.util.ArrayList;

/**
 * A condition over message headers and properties. Each property name the condition refers to is
 * joined from the message property table; the i-th (from 0) as qp&lt;i&gt;, so the condition reads
 * its text value as qp&lt;i&gt;.Value. The names are bound in the joins, before the condition's
 * own parameters.
 */
public class FilterBySelector extends FilterByCondition {

    private final ArrayList propRefs;

    /**
     * first is not used (callers pass null); propRefs names the properties, or is null for none.
     */
    public FilterBySelector(String first, String condition, int paramCount, ArrayList propRefs,
            String[] orderBy) {
        super(condition, paramCount, orderBy);
        this.propRefs = propRefs;
    }

    /**
     * With propRefs ["color", "size"] and corr mr, this gives joins qp0 and qp1, each ending in
     * ".Name = ?", and getJoinParams returns {"color", "size"} to bind them in that order.
     */
    String getJoins(String corr) {
        StringBuffer b = new StringBuffer();
        // The null test sits in the loop condition, so null propRefs gives an empty string.
        for (int i = 0; propRefs != null && i < propRefs.size(); i++) {
            String qp = "qp" + i;
            b.append(" LEFT OUTER JOIN ml_qa_user_group.ml_qa_repository_props_client ")
                    .append(qp).append(" ON ").append(qp).append(".MsgId = ").append(corr)
                    .append(".MsgId AND ").append(qp).append(".Name = ?");
        }
        return b.toString();
    }

    Object[] getJoinParams() {
        // Returns a new array of the names each time, in list order.
        return propRefs == null ? null : propRefs.toArray();
    }
}
