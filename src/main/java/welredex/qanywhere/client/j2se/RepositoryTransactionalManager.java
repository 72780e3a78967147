/*
 * Runs the shared receive and acknowledge code of RepositoryManager in mode 2, with subtransaction
 * hooks that never end the store transaction. startSubTransaction hands back the connection's
 * transaction each time, and endSubTransaction and cleanUpSubTransaction do nothing. Work
 * therefore builds up until commit or rollback.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.QATransactionalManager;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.repos.Filter;
import welredex.qanywhere.client.j2se.res.ResMan;

/**
 * The manager of mode 2: everything it does from open, or from the last commit or rollback, is
 * one transaction of its store connection. commit() marks the messages it received as received
 * and commits; rollback() undoes its puts and receives.
 */
public class RepositoryTransactionalManager extends RepositoryManagerBase
        implements QATransactionalManager {

    public RepositoryTransactionalManager() {
    }

    public void open() throws QAExceptionImpl {
        // Mode 2 makes receive leave messages at status 10 until commit.
        _mode = 2;
        internalOpen();
    }

    public void commit() throws QAExceptionImpl {
        synchronized (_mgrLock) {
            checkIsOpen();
            try {
                BeanRepositoryTransaction txn = startSubTransaction();
                // Messages received since the last commit go from 10 to 20 in the same transaction
                // as the commit that follows.
                RepositoryManager.markReceived(this, null, txn);
                txn.commit();
            } catch (BeanRepositoryException e) {
                throwError(ResMan.getString("IDS_QANYLIB_COMMIT_ERROR"), e.getMessage(), 1014,
                        e.getErrorCode());
            }
        }
    }

    public void rollback() throws QAExceptionImpl {
        synchronized (_mgrLock) {
            checkIsOpen();
            try {
                // Rolls back the connection's transaction, undoing puts, receives and status
                // changes since the last commit or rollback.
                startSubTransaction().rollback();
            } catch (BeanRepositoryException e) {
                throwError(ResMan.getString("IDS_QANYLIB_ROLLBACK_ERROR"), e.getMessage(), 1017,
                        e.getErrorCode());
            }
        }
    }

    /**
     * The transaction of the store connection, which only commit and rollback end.
     */
    BeanRepositoryTransaction startSubTransaction() throws QAExceptionImpl {
        return _reposFactory.startTransaction();
    }

    /**
     * Empty so that receive and readContent leave their writes in the open transaction for commit
     * or rollback.
     */
    void endSubTransaction() {
    }

    void cleanUpSubTransaction() {
    }

    SimpleMessage getMessageByFilterNoWait(Filter fil, Object[] args, short mode)
            throws QAExceptionImpl {
        return RepositoryManager.receive(this, fil, args, mode);
    }
}
