/*
 * Wraps one store connection so that several repository calls can share its transaction and end it
 * together. commit and rollback act on the whole connection, and each turns a QASQLException into
 * a BeanRepositoryException with the same message and error code.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.dbi.QAConnection;
import welredex.qanywhere.dbi.QASQLException;

/**
 * The open transaction of one store connection.
 */
public class BeanRepositoryTransaction {

    private final QAConnection conn;

    /**
     * Only code in this package creates one. RepositoryFactoryDB.startTransaction passes its own
     * connection, so every transaction it returns runs on that connection.
     */
    BeanRepositoryTransaction(QAConnection conn) {
        this.conn = conn;
    }

    public QAConnection getConnection() {
        return conn;
    }

    public void commit() throws BeanRepositoryException {
        try {
            conn.commit();
        } catch (QASQLException e) {
            throw new BeanRepositoryException(e.getMessage(), e.getErrorCode());
        }
    }

    public void rollback() throws BeanRepositoryException {
        try {
            conn.rollback();
        } catch (QASQLException e) {
            throw new BeanRepositoryException(e.getMessage(), e.getErrorCode());
        }
    }
}
