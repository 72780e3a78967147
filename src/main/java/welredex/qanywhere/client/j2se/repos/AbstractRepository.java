/*
 * Passes each write, scalar read and custom statement straight to primaryRepos, so a subclass must
 * set that field before any of these calls. The transaction, when given, is handed on unchanged,
 * letting several calls share one commit.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * What every repository does through its primary bean repository.
 */
public abstract class AbstractRepository {

    /**
     * Package-private, so it is assigned from within this package; every method below uses it.
     */
    BeanRepository primaryRepos;

    public void add(Object obj, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        primaryRepos.add(obj, txn);
    }

    public void update(Object obj, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        primaryRepos.update(obj, txn);
    }

    public void upsert(Object obj, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        primaryRepos.upsert(obj, txn);
    }

    public void remove(Object obj, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        primaryRepos.remove(obj, txn);
    }

    public Object getScalar(String expr, Filter filter, Object[] params,
            BeanRepositoryTransaction txn) throws BeanRepositoryException {
        return primaryRepos.getScalar(expr, filter, params, txn);
    }

    public Object customStatement(String sql, Object[] params, boolean query)
            throws BeanRepositoryException {
        // The overload without a transaction passes null, so the statement commits by itself
        // rather than joining a caller's work.
        return primaryRepos.customStatement(sql, params, query, null);
    }

    public Object customStatement(String sql, Object[] params, boolean query,
            BeanRepositoryTransaction txn) throws BeanRepositoryException {
        return primaryRepos.customStatement(sql, params, query, txn);
    }
}
