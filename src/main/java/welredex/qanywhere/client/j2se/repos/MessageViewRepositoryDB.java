/*
 * Binds a delegating bean repository to the client read-past messages table under correlation name
 * mv, keyed by MsgId and Address, with MessageObject as the bean class.
 */
package welredex.qanywhere.client.j2se.repos;

class MessageViewRepositoryDB extends DelegatingBeanRepository {

  public MessageViewRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    delegate.initialize(new MessageViewSchemaHelper(), MessageObject.class, MessageObject.class);
  }

  
  private static class MessageViewSchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_messages_client_readpast";
    }
    public String getCorrelationName() {
      return "mv";
    }
    public String[] getKeys() {
      return new String[] { "MsgId","Address" };
    }
    public String[] getIncludeReadableProps() {
      return new String[] { };
    }
    public String[] getExcludeWritableProps() {
      // Unlike the delivery view on the same table, Props stays writable here, and only these
      // three properties are left out.
      return new String[] { 
        "Verbiage",
        "Seqno",
        "Content" };
    }
  }
}
