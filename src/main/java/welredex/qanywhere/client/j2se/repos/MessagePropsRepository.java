/*
 * Looks up one property row through the inherited primaryRepos, using a key filter over MsgId and
 * Name.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The properties of message parts, one row for each part and name.
 */
public abstract class MessagePropsRepository extends AbstractRepository {

    /**
     * Fills in the value of the property named by obj's MsgId and Name.
     */
    public void get(MessagePropsObject obj, BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        // The parameters follow the filter's key order: msgId binds the first ? and name the
        // second.
        MessagePropsObject found = (MessagePropsObject) primaryRepos.getFirstByFilter(
                new FilterByKeys(new String[] { "MsgId", "Name" }, null),
                new Object[] { obj.getMsgId(), obj.getName() }, txn);
        // Only the value is copied; obj keeps its own id and name.
        obj.setValue(found.getValue());
    }
}
