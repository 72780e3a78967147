/*
 * Forwards every BeanRepository call unchanged to one BeanRepositoryDB. A subclass constructor
 * passes that delegate to super and then calls initialize on its own parameter, giving a schema
 * helper and the bean classes. Because both references point to the same object, the forwarding
 * calls see the initialized table once the subclass constructor finishes. The class adds no logic
 * of its own: results, exceptions and transaction handling are all the delegate's.
 */
package welredex.qanywhere.client.j2se.repos;

import java.util.Enumeration;

/**
 * A bean repository that hands every call to the BeanRepositoryDB it was given; subclasses
 * initialize that delegate with their table.
 */
abstract class DelegatingBeanRepository implements BeanRepository {

    /**
     * Typed as the interface, so this class can only forward. Table setup happens in the
     * subclasses through their BeanRepositoryDB parameter.
     */
    private final BeanRepository delegate;

    DelegatingBeanRepository(BeanRepositoryDB delegate) {
        this.delegate = delegate;
    }

    /**
     * The overloads without a transaction argument go to the delegate's matching overloads; which
     * transaction they run in is decided there.
     */
    public Object getFirstByFilter(Filter filter, Object[] params)
            throws BeanRepositoryException {
        return delegate.getFirstByFilter(filter, params);
    }

    public Object getFirstByFilter(Filter filter, Object[] params, BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        return delegate.getFirstByFilter(filter, params, txn);
    }

    /**
     * Returns the delegate's enumeration as is; name, params and distinct are read only by the
     * delegate.
     */
    public Enumeration getValues(String name, Filter filter, Object[] params, boolean distinct,
            BeanRepositoryTransaction txn) throws BeanRepositoryException {
        return delegate.getValues(name, filter, params, distinct, txn);
    }

    public Object getScalar(String expr, Filter filter, Object[] params,
            BeanRepositoryTransaction txn) throws BeanRepositoryException {
        return delegate.getScalar(expr, filter, params, txn);
    }

    /**
     * buffer, start and length pass through untouched; the long result is whatever the delegate
     * reports.
     */
    public long getBytes(String column, Filter filter, Object[] params, long start, int length,
            byte[] buffer, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        return delegate.getBytes(column, filter, params, start, length, buffer, txn);
    }

    public void add(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        delegate.add(bean, txn);
    }

    public void update(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        delegate.update(bean, txn);
    }

    /**
     * Kept apart from add and update so the delegate decides between insert and update from the
     * bean's key values.
     */
    public void upsert(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        delegate.upsert(bean, txn);
    }

    public void remove(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException {
        delegate.remove(bean, txn);
    }

    /**
     * Sets the columns from the expressions on every row the filter finds. expressionParams fill
     * the expressions and params fill the filter, each list bound on its own.
     */
    public void update(String[] columns, String[] expressions, Object[] expressionParams,
            Filter filter, Object[] params) throws BeanRepositoryException {
        delegate.update(columns, expressions, expressionParams, filter, params);
    }

    public void update(String[] columns, String[] expressions, Object[] expressionParams,
            Filter filter, Object[] params, BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        delegate.update(columns, expressions, expressionParams, filter, params, txn);
    }

    public Object getComputedValue(String statement, BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        return delegate.getComputedValue(statement, txn);
    }

    /**
     * query tells the delegate whether sql returns rows; the returned Object is the delegate's
     * result either way.
     */
    public Object customStatement(String sql, Object[] params, boolean query,
            BeanRepositoryTransaction txn) throws BeanRepositoryException {
        return delegate.customStatement(sql, params, query, txn);
    }
}
