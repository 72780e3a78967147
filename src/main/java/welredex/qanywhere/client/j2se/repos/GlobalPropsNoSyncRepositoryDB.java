/*
 * Gives store type 2 its own class, which passes the delegate unchanged to GlobalPropsRepository's
 * setup.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The global properties table for store type 2: the same table and mapping as GlobalPropsRepositoryDB.
 */
class GlobalPropsNoSyncRepositoryDB extends GlobalPropsRepositoryDB {

  public GlobalPropsNoSyncRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);
  }
}
