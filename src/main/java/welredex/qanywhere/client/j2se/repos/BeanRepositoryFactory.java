/*
 * Builds bean repositories by reflection. Each call wraps this factory's one store connection in a
 * new BeanRepositoryDB and passes it to the requested class's constructor, so every repository it
 * makes shares that connection.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.dbi.QAConnection;

/**
 * Creates the bean repositories of one store connection.
 */
class BeanRepositoryFactory {

    private final QAConnection conn;

    BeanRepositoryFactory(QAConnection conn) {
        this.conn = conn;
    }

    /**
     * A new dbClass (a DelegatingBeanRepository with a public constructor taking a
     * BeanRepositoryDB) over this factory's connection. flag is not used.
     */
    public BeanRepository getBeanRepository(Class dbClass, int flag) {
        try {
            return (BeanRepository) dbClass.getConstructor(new Class[] { BeanRepositoryDB.class })
                    .newInstance(new Object[] { new BeanRepositoryDB(conn) });
        } catch (ReflectiveOperationException e) {
            // Every reflective failure becomes an unchecked IllegalArgumentException that names
            // the class and keeps the cause: a missing constructor, an abstract class, or a
            // constructor that threw (arriving as InvocationTargetException).
            throw new IllegalArgumentException(dbClass.getName() + ": " + e, e);
        }
    }
}
