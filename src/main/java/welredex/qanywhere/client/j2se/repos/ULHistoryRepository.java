/*
 * Records history entries by routing add to upsert on the history repository, so an entry whose
 * key already exists is updated rather than inserted again.
 */
package welredex.qanywhere.client.j2se.repos;

class ULHistoryRepository extends HistoryRepository {

    BeanRepository historyRepos;

    public ULHistoryRepository(BeanRepositoryFactory aRepFact, int flag) {

        historyRepos = aRepFact.getBeanRepository(HistoryRepositoryDB.class,flag);

        primaryRepos = historyRepos;
    }

    public void add(Object aEntry, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

        historyRepos.upsert(aEntry, aTransaction);
    }
}
