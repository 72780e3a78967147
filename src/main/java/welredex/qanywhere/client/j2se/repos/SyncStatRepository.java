/*
 * Declares reading and raising the one sync status row. Each operation comes in two forms: one
 * that takes the caller's transaction and one without a transaction argument.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The agent's sync status row.
 */
public abstract class SyncStatRepository extends AbstractRepository {

    /**
     * Raises the flags ops in the row.
     */
    public abstract void update(int ops, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    public abstract void update(int ops) throws BeanRepositoryException;

    public abstract SynchronizationStatusObject get() throws BeanRepositoryException;

    public abstract SynchronizationStatusObject get(BeanRepositoryTransaction txn)
            throws BeanRepositoryException;
}
