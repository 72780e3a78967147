/*
 * Declares, for each store type, how the client reads, adds and counts message parts and changes
 * their deliveries. Every operation runs in a transaction the caller supplies, and the listing
 * methods return enumerations.
 */
package welredex.qanywhere.client.j2se.repos;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The message parts of the store with their deliveries and content. Addresses are in their
 * canonical (stored) form; the count methods take the address and this agent's id.
 */
public abstract class MessageRepository extends AbstractRepository {

    /**
     * The result carries the part's delivery and content fields together, since MessageObject
     * holds both.
     */
    public abstract MessageObject get(String msgId, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * The first message part the filter finds, in its order; NotFoundException when none.
     */
    public abstract MessageObject get(Filter filter, Object[] params,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;

    /**
     * Takes the full bean, so content, delivery and headers arrive in one call.
     */
    public abstract void add(MessageObject msg, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * No length is passed, so the size of buffer is the only bound on one read; start is the
     * offset into the content.
     */
    public abstract long getContentBytes(String msgId, long start, byte[] buffer,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;

    public abstract Enumeration getMsgIdsByQueue(String address, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    public abstract Enumeration getMsgIdsById(String msgId, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * selector is the SQL of a rule and propRefs the property names it refers to.
     */
    public abstract Enumeration getMsgIdsBySelector(String selector, ArrayList propRefs,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;

    public abstract Enumeration getMsgIds(BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * The six count methods share the parameters (address, agentId, txn) and return an int.
     */
    public abstract int countAllIncoming(String address, String agentId,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;

    public abstract int countAllOutgoing(String address, String agentId,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;

    public abstract int countIncoming(String address, String agentId,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;

    public abstract int countOutgoing(String address, String agentId,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;

    public abstract int countAllLocal(String address, String agentId,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;

    public abstract int countLocal(String address, String agentId,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;

    /**
     * Takes a DeliveryObject, so a MessageObject fits as well; only the delivery and content
     * fields are declared on this type.
     */
    public abstract void updateDelivery(DeliveryObject delivery, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * Gives one answer for the whole array of ids.
     */
    public abstract boolean canCancelMessages(String[] msgIds, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * Waits up to timeout milliseconds for a waiter to be signalled.
     */
    public abstract void waitOn(int timeout, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * Has the same signature as BeanRepository.getComputedValue, so an implementation can pass
     * statement straight through.
     */
    public abstract Object getComputedValue(String statement, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;
}
