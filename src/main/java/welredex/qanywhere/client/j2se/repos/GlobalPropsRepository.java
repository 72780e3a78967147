/*
 * Declares the store property lookups, all names or one by name, each run in the caller's
 * transaction.
 */
package welredex.qanywhere.client.j2se.repos;

import java.util.Enumeration;

/**
 * The store properties.
 */
public abstract class GlobalPropsRepository extends AbstractRepository {

    public abstract Enumeration getNames(BeanRepositoryTransaction txn)
            throws BeanRepositoryException;

    /**
     * Returns the whole row, so the caller also gets Last_Modified.
     */
    public abstract GlobalPropertyObject get(String name, BeanRepositoryTransaction txn)
            throws BeanRepositoryException;
}
