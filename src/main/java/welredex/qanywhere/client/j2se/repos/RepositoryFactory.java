/*
 * The entry point for building a store's repositories. createFactory returns the database-backed
 * implementation; open must be called before any transaction or repository is made, and close ends
 * the shared connection. Every repository and transaction from one factory uses that single
 * connection, except the agent from createSyncAgentNewConn.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.client.j2se.QAExceptionImpl;
import welredex.qanywhere.client.j2se.RepositoryManagerBase;

/**
 * Opens one connection to a manager's message store and creates the repositories of its store
 * type over it.
 */
public abstract class RepositoryFactory {

    public static RepositoryFactory createFactory(RepositoryManagerBase manager) {
        // Always a RepositoryFactoryDB; nothing connects until open is called.
        return new RepositoryFactoryDB(manager);
    }

    public abstract void open() throws QAExceptionImpl;

    public abstract void close() throws BeanRepositoryException;

    public abstract BeanRepositoryTransaction startTransaction() throws QAExceptionImpl;

    public abstract MessageRepository createMessageRepository() throws BeanRepositoryException;

    public abstract GlobalPropsRepository createGlobalPropsRepository()
            throws BeanRepositoryException;

    public abstract MessagePropsRepository createMessagePropsRepository()
            throws BeanRepositoryException;

    public abstract HistoryRepository createHistoryRepository() throws BeanRepositoryException;

    public abstract SyncStatRepository createSyncStatRepository() throws BeanRepositoryException;

    /**
     * The agent returned here works from this factory.
     */
    public abstract SyncAgent createSyncAgent() throws QAExceptionImpl, BeanRepositoryException;

    /**
     * A sync agent on a connection of its own, for the background listener.
     */
    public abstract SyncAgent createSyncAgentNewConn()
            throws QAExceptionImpl, BeanRepositoryException;
}
