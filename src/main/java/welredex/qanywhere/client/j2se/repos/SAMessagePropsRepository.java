/*
 * Installs the bean repository that the factory returns for MessagePropsRepositoryDB, with the
 * given lock type, as the superclass's primary repository.
 */
package welredex.qanywhere.client.j2se.repos;

class SAMessagePropsRepository extends MessagePropsRepository {

  BeanRepository msgPropsRepos;

  public SAMessagePropsRepository(BeanRepositoryFactory factory, int lockType) {
    msgPropsRepos = factory.getBeanRepository(MessagePropsRepositoryDB.class, lockType);
    super.primaryRepos = msgPropsRepos;
  }
}
