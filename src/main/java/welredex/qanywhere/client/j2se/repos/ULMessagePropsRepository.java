/*
 * Obtains the message properties repository from the factory and makes it the primary repository;
 * every operation is inherited.
 */
package welredex.qanywhere.client.j2se.repos;

class ULMessagePropsRepository extends MessagePropsRepository {

    BeanRepository msgPropsRepos;

    /** Creates a new instance of ULMessagePropsRepository */
    public ULMessagePropsRepository(BeanRepositoryFactory aRepFact, int flag) {

        msgPropsRepos = aRepFact.getBeanRepository(MessagePropsNoSyncRepositoryDB.class,flag);

        primaryRepos = msgPropsRepos;
    }
}
