/*
 * Declares the storage operations the message store offers for one bean class. These are reads of
 * one row, one column or one expression driven by a Filter and its bound parameters, writes keyed
 * on the bean, bulk updates by SQL expression, and raw statements. Every method takes an optional
 * BeanRepositoryTransaction so a caller can group several calls into one commit. Any failure comes
 * back as a BeanRepositoryException.
 */
package welredex.qanywhere.client.j2se.repos;

import java.util.Enumeration;

/**
 * Reads and writes beans of one class in one table or view of the message store. A call given no
 * transaction runs in one of its own, committed at once.
 */
public interface BeanRepository {

    /**
     * Same as the overload below with no transaction, so the read runs and commits by itself.
     */
    Object getFirstByFilter(Filter filter, Object[] params) throws BeanRepositoryException;

    /**
     * The first bean the filter finds, in the filter's order; NotFoundException when none.
     */
    Object getFirstByFilter(Filter filter, Object[] params, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * The values of one column (or expression) of the rows the filter finds.
     */
    Enumeration getValues(String name, Filter filter, Object[] params, boolean distinct,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;

    /**
     * The value of an expression such as "count(Seqno)" over the rows the filter finds; an
     * integral number comes back as an Integer.
     */
    Object getScalar(String expr, Filter filter, Object[] params, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * Reads up to length bytes of a binary column of the first row the filter finds, from byte
     * start, into buffer; returns how many were read, or -1 once the column has no more bytes.
     */
    long getBytes(String column, Filter filter, Object[] params, long start, int length,
            byte[] buffer, BeanRepositoryTransaction txn) throws BeanRepositoryException;

    /**
     * Inserts the bean as a new row; upsert is the method for a bean whose row may already exist.
     */
    void add(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException;

    /**
     * Writes the bean over the row with its keys.
     */
    void update(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException;

    /**
     * Updates the row with the bean's keys, or adds it when there is none.
     */
    void upsert(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException;

    /**
     * Deletes the row whose key columns match the bean's key values.
     */
    void remove(Object bean, BeanRepositoryTransaction txn) throws BeanRepositoryException;

    /**
     * Bulk update without a transaction; the change commits as soon as it succeeds.
     */
    void update(String[] columns, String[] expressions, Object[] expressionParams, Filter filter,
            Object[] params) throws BeanRepositoryException;

    /**
     * Sets each column to its SQL expression (the expressions' own parameters bound first, then
     * the filter's) in the rows the filter finds, or in every row when the filter is null.
     */
    void update(String[] columns, String[] expressions, Object[] expressionParams, Filter filter,
            Object[] params, BeanRepositoryTransaction txn) throws BeanRepositoryException;

    /**
     * Runs a statement that returns one value, such as "SELECT uuidtostr( newid() )".
     */
    Object getComputedValue(String statement, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * Runs any statement with its parameters; a query hands back its first value, anything else
     * null. A null transaction runs it in one of its own.
     */
    Object customStatement(String sql, Object[] params, boolean query,
            BeanRepositoryTransaction txn) throws BeanRepositoryException;
}
