/*
 * Serves global properties by name from the bean repository the factory returns for
 * GlobalPropsRepositoryDB. The constructor also sets that repository as the superclass's primary
 * repository. Listing names, looking one up and removing one each pass the caller's transaction
 * on.
 */
package welredex.qanywhere.client.j2se.repos;

import java.util.Enumeration;

class SAGlobalPropsRepository extends GlobalPropsRepository {

  BeanRepository globalPropRepos;

  public SAGlobalPropsRepository(BeanRepositoryFactory factory, int lockType) {
    globalPropRepos = factory.getBeanRepository(GlobalPropsRepositoryDB.class, lockType);
    super.primaryRepos = globalPropRepos;
  }

  public Enumeration getNames(BeanRepositoryTransaction transaction) throws BeanRepositoryException {
    return globalPropRepos.getValues("Name", null, null, true, transaction);
  }

  public GlobalPropertyObject get(String name, BeanRepositoryTransaction transaction) throws BeanRepositoryException {
    // Filters on Name only and sorts by Client ascending before taking the first match. When
    // several clients set the same name, the row with the lowest Client value comes back.
    return (GlobalPropertyObject)globalPropRepos.getFirstByFilter(new FilterByKeys(new String[] { "Name" }, new String[] { "Client ASC" }), new String[] { name }, transaction);
  }

  public void remove(String name, BeanRepositoryTransaction transaction) throws BeanRepositoryException {
    GlobalPropertyObject key = new GlobalPropertyObject();
    key.setName(name);
    remove(key, transaction);
  }
}
