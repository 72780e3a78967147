/*
 * Binds a delegating bean repository to the client delivery table, with MessageObject beans keyed
 * by message id and address. The schema helper excludes the same properties on reads and writes,
 * so Content and Props never pass through this repository.
 */
package welredex.qanywhere.client.j2se.repos;

class DeliveryRepositoryDB extends DelegatingBeanRepository {

  public DeliveryRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    delegate.initialize(new DeliveryRepositorySchemaHelper(), MessageObject.class, MessageObject.class);
  }

  
  private static class DeliveryRepositorySchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_delivery_client";
    }
    public String getCorrelationName() {
      return "dr";
    }
    public String[] getKeys() {
      return new String[] { "MsgId","Address" };
    }
    /**
     * Reads from and writes to this table leave out these four columns.
     */
    public String[] getExcludeReadableProps() {
      return new String[] { 
        "Verbiage",
        "Props",
        "Content",
        "Seqno" };
    }
    public String[] getExcludeWritableProps() {
      // Returning the read list keeps the two exclusion lists in step.
      return getExcludeReadableProps();
    }
  }
}
