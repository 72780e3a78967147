/*
 * Sets up the delegate for the message table alone, with alias mr and key MsgId and no join.
 * MessageNoSyncRepositoryDB maps the same table and alias but adds the delivery join.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * Maps MessageObject beans to the client message table (id, content size, properties and
 * content), keyed by message id.
 */
class RepositoryDB extends DelegatingBeanRepository {

  public RepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    delegate.initialize(new RepositorySchemaHelper(), MessageObject.class, MessageObject.class);
  }

  
  private static class RepositorySchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_repository_client";
    }
    public String getCorrelationName() {
      return "mr";
    }
    public String[] getKeys() {
      return new String[] { "MsgId" };
    }
  }
}
