/*
 * Binds a delegating bean repository to the client read-past messages table under correlation name
 * dr, the same name the delivery table uses, keyed by MsgId and Address.
 */
package welredex.qanywhere.client.j2se.repos;

class DeliveryViewRepositoryDB extends DelegatingBeanRepository {

  public DeliveryViewRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    delegate.initialize(new DeliveryViewRepositorySchemaHelper(), MessageObject.class, MessageObject.class);
  }

  
  private static class DeliveryViewRepositorySchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_messages_client_readpast";
    }
    public String getCorrelationName() {
      return "dr";
    }
    public String[] getKeys() {
      return new String[] { "MsgId","Address" };
    }
    public String[] getIncludeReadableProps() {
      return new String[] { };
    }
    public String[] getExcludeWritableProps() {
      // These match DeliveryRepositoryDB's exclusions but are written out again rather than
      // shared, so a change to one list must be copied to the other by hand.
      return new String[] { 
        "Verbiage",
        "Props",
        "Content",
        "Seqno" };
    }
  }
}
