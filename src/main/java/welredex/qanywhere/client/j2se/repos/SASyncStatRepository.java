/*
 * Reads and records synchronization status: both update overloads call a stored procedure with the
 * last-sync value, one inside the caller's transaction and one without, and both get overloads
 * return the first row of the sync status repository. The repository is also set as the inherited
 * primary repository.
 */
package welredex.qanywhere.client.j2se.repos;

class SASyncStatRepository extends SyncStatRepository {

    
    BeanRepository syncStatRepos;

    /** Creates a new instance of SASyncStatRepository */
    public SASyncStatRepository(BeanRepositoryFactory aRepFact, int flag) {

        syncStatRepos = aRepFact.getBeanRepository(SyncStatRepositoryDB.class,flag);

        primaryRepos = syncStatRepos;
    }


    public void update(int lastSync, BeanRepositoryTransaction aTrans) throws BeanRepositoryException {

        customStatement("call ml_qa_user_group.ml_qa_update_sync_status( ? )", 
                        new Object[] {new Integer(lastSync)}, 
                        false, 
                        aTrans);
    }

    public void update(int lastSync) throws BeanRepositoryException {

        customStatement("call ml_qa_user_group.ml_qa_update_sync_status( ? )", 
                        new Object[] {new Integer(lastSync)}, 
                        false);
    }

    public SynchronizationStatusObject get() throws BeanRepositoryException {

        // With a null filter and no parameters, whichever row the repository yields first is
        // returned.
        return (SynchronizationStatusObject)syncStatRepos.getFirstByFilter(null, null);
    }

    public SynchronizationStatusObject get(BeanRepositoryTransaction aTrans) throws BeanRepositoryException {

        return (SynchronizationStatusObject)syncStatRepos.getFirstByFilter(null, null, aTrans);
   }
}
