/*
 * Sets up the delegate for the client delivery table with a schema helper, using MessageObject as
 * both bean classes; the identity column is excluded from writes.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * Maps MessageObject beans to the client delivery table, keyed by message id and address, for
 * store type 2.
 */
class DeliverySyncRepositoryDB extends DelegatingBeanRepository {

  public DeliverySyncRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    // Runs after super(delegate) has stored the same object, so forwarded calls reach the
    // initialized mapping.
    delegate.initialize(new DeliverySyncRepositorySchemaHelper(), MessageObject.class, MessageObject.class);
  }

  
  private static class DeliverySyncRepositorySchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_delivery_client";
    }
    /**
     * dr is also the alias MessageNoSyncRepositoryDB gives this table in its join.
     */
    public String getCorrelationName() {
      return "dr";
    }
    public String[] getKeys() {
      return new String[] { "MsgId","Address" };
    }
    /**
     * The identity Seqno is never written: an insert gets the next one and an update keeps it.
     */
    public String[] getExcludeWritableProps() {
      return new String[] { "Seqno" };
    }
  }
}
