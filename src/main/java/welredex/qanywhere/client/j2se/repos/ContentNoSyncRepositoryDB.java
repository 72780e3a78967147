/*
 * Gives store type 2 its own content repository class, which passes the delegate unchanged to
 * ContentRepositoryDB's setup.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The client content table for store type 2: the same table and mapping as ContentRepositoryDB.
 */
class ContentNoSyncRepositoryDB extends ContentRepositoryDB {

  public ContentNoSyncRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);
  }
}
