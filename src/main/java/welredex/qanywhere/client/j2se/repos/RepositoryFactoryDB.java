/*
 * Holds the connection opened by open and a BeanRepositoryFactory over it. Each create method
 * builds a new repository on that bean factory and picks its class by the manager's store type at
 * call time. startTransaction wraps the same connection, so transactions and repositories share
 * it.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.client.j2se.QAExceptionImpl;
import welredex.qanywhere.client.j2se.RepositoryManagerBase;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.dbi.QAConnection;
import welredex.qanywhere.dbi.QASQLException;

/**
 * The repository factory over one connection to the manager's message store: the SA* repositories
 * for store type 1, the UL* ones for store type 2, and for both the one history repository and
 * sync agent.
 */
class RepositoryFactoryDB extends RepositoryFactory {

    private final RepositoryManagerBase manager;
    /**
     * Null before open and after close; startTransaction wraps whatever value it holds at the
     * time.
     */
    private QAConnection conn;
    /**
     * Created in open; it is null before open, so the create methods depend on open having run.
     */
    private BeanRepositoryFactory beanFactory;

    public RepositoryFactoryDB(RepositoryManagerBase manager) {
        this.manager = manager;
    }

    /**
     * Opens the connection from CONNECT_PARAMS, or the default parameters when it is not set.
     */
    public void open() throws QAExceptionImpl {
        String params = manager.getProperty("CONNECT_PARAMS");
        // Only a missing property falls back to the default; an empty string goes to QAConnection
        // as is.
        if (params == null)
            params = ";eng=qanywhere;uid=ml_qa_user;pwd=qanywhere;";
        try {
            conn = new QAConnection(params);
        } catch (QASQLException e) {
            // The failure is reported through manager.throwError with the store's message text and
            // its error code; conn is assigned only when the connection succeeds.
            manager.throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_OPEN_ERROR"),
                    e.getMessage(), 1009, e.getErrorCode());
        }
        // Built over conn, so every repository created later uses this connection.
        beanFactory = new BeanRepositoryFactory(conn);
    }

    public void close() throws BeanRepositoryException {
        // Closing twice, or closing before open, does nothing.
        if (conn == null)
            return;
        try {
            conn.close();
        } catch (QASQLException e) {
            throw new BeanRepositoryException(e.getMessage(), e.getErrorCode());
        } finally {
            // Inside finally, so conn is cleared even when close fails, and a later close returns
            // at once.
            conn = null;
        }
    }

    public BeanRepositoryTransaction startTransaction() throws QAExceptionImpl {
        return new BeanRepositoryTransaction(conn);
    }

    public MessageRepository createMessageRepository() throws BeanRepositoryException {
        // Read at each call: store type 2 picks a UL class, and any other value, 1 included, picks
        // an SA class.
        if (manager.getStoreType() == 2)
            return new ULMessageRepository(beanFactory, 0);
        return new SAMessageRepository(beanFactory, 0);
    }

    public GlobalPropsRepository createGlobalPropsRepository() throws BeanRepositoryException {
        if (manager.getStoreType() == 2)
            return new ULGlobalPropsRepository(beanFactory, 0);
        return new SAGlobalPropsRepository(beanFactory, 0);
    }

    public MessagePropsRepository createMessagePropsRepository()
            throws BeanRepositoryException {
        if (manager.getStoreType() == 2)
            return new ULMessagePropsRepository(beanFactory, 0);
        return new SAMessagePropsRepository(beanFactory, 0);
    }

    public HistoryRepository createHistoryRepository() throws BeanRepositoryException {
        // There is no store-type check here; both store types get ULHistoryRepository.
        return new ULHistoryRepository(beanFactory, 0);
    }

    public SyncStatRepository createSyncStatRepository() throws BeanRepositoryException {
        if (manager.getStoreType() == 2)
            return new ULSyncStatRepository(beanFactory, 0);
        return new SASyncStatRepository(beanFactory, 0);
    }

    public SyncAgent createSyncAgent() throws QAExceptionImpl, BeanRepositoryException {
        // Passes this factory; createSyncAgentNewConn passes the manager instead.
        return new ULSyncAgent(this);
    }

    public SyncAgent createSyncAgentNewConn() throws QAExceptionImpl, BeanRepositoryException {
        return new ULSyncAgent(manager);
    }
}
