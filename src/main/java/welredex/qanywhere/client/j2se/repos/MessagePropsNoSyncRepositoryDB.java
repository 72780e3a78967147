/*
 * Gives store type 2 its own class, which passes the delegate unchanged to
 * MessagePropsRepositoryDB's setup.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The message properties table for store type 2: the same table and mapping as MessagePropsRepositoryDB.
 */
class MessagePropsNoSyncRepositoryDB extends MessagePropsRepositoryDB {

  public MessagePropsNoSyncRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);
  }
}
