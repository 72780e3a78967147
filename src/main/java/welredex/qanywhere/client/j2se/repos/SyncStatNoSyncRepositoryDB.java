/*
 * Passes its delegate straight to the SyncStatRepositoryDB constructor and overrides nothing, so
 * every operation behaves as it does there.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The sync status table for store type 2: the same table and mapping as SyncStatRepositoryDB.
 */
class SyncStatNoSyncRepositoryDB extends SyncStatRepositoryDB {

  public SyncStatNoSyncRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);
  }
}
