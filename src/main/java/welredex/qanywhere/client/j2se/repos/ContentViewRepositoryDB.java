/*
 * Binds a delegating bean repository to the client read-past messages table under correlation name
 * mr, keyed by MsgId alone, with no readable properties listed.
 */
package welredex.qanywhere.client.j2se.repos;

class ContentViewRepositoryDB extends DelegatingBeanRepository {

  public ContentViewRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    delegate.initialize(new ContentViewRepositorySchemaHelper(), MessageObject.class, MessageObject.class);
  }

  
  private static class ContentViewRepositorySchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_messages_client_readpast";
    }
    public String getCorrelationName() {
      return "mr";
    }
    public String[] getKeys() {
      return new String[] { "MsgId" };
    }
    public String[] getIncludeReadableProps() {
      return new String[] { };
    }
    public String[] getIncludeWritableProps() {
      // Props and Content are writable through this view, while DeliveryViewRepositoryDB and
      // MessageViewRepositoryDB exclude Content from writes to the same table.
      return new String[] {
        "MsgId",
        "Props",
        "Content" };
    }
  }
}
