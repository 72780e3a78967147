/*
 * Binds a delegating bean repository to the client message properties table, one
 * MessagePropsObject bean per row keyed by MsgId and Name. A message can therefore hold several
 * named properties, and the property lists stay as SchemaHelperAdapter defines them.
 */
package welredex.qanywhere.client.j2se.repos;

class MessagePropsRepositoryDB extends DelegatingBeanRepository {

  public MessagePropsRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    delegate.initialize(new MessagePropsRepositorySchemaHelper(), MessagePropsObject.class, MessagePropsObject.class);
  }

  
  private static class MessagePropsRepositorySchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_repository_props_client";
    }
    public String getCorrelationName() {
      return "mp";
    }
    public String[] getKeys() {
      return new String[] { "MsgId","Name" };
    }
  }
}
