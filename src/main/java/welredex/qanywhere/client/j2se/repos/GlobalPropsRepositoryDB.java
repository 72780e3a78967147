/*
 * Binds a delegating bean repository to the client global properties table, mapping rows to
 * GlobalPropertyObject beans keyed by Client and Name. No include or exclude lists are overridden,
 * so the helper keeps what SchemaHelperAdapter defines.
 */
package welredex.qanywhere.client.j2se.repos;

class GlobalPropsRepositoryDB extends DelegatingBeanRepository {

  public GlobalPropsRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    delegate.initialize(new GlobalPropsRepositorySchemaHelper(), GlobalPropertyObject.class, GlobalPropertyObject.class);
  }

  
  private static class GlobalPropsRepositorySchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_global_props_client";
    }
    public String getCorrelationName() {
      return "gr";
    }
    public String[] getKeys() {
      return new String[] { "Client","Name" };
    }
  }
}
