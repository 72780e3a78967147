/*
 * Sets up the delegate for the delivery stage table. The constructor passes the delegate up and
 * then initializes it with the schema helper below, using MessageObject as both bean classes.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * Maps MessageObject beans to the client delivery stage table, which keeps a copy of each delivery
 * row for store type 2, keyed by message id and address.
 */
class DeliveryStageNoSyncRepositoryDB extends DelegatingBeanRepository {

  public DeliveryStageNoSyncRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    // Must run inside the constructor, so the repository is ready before BeanRepositoryFactory
    // returns it; the superclass forwards to this same delegate object.
    delegate.initialize(new DeliveryStageNoSyncRepositorySchemaHelper(), MessageObject.class, MessageObject.class);
  }

  
  private static class DeliveryStageNoSyncRepositorySchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_delivery_stage_client";
    }
    /**
     * ds is the alias that Filter.getJoins receives as corr for this table.
     */
    public String getCorrelationName() {
      return "ds";
    }
    public String[] getKeys() {
      return new String[] { "MsgId","Address" };
    }
  }
}
