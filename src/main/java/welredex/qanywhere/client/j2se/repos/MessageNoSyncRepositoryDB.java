/*
 * Configures the delegate to read messages through an inner join from the message table to the
 * delivery table. A message with no delivery row is not returned, and a message with several
 * delivery rows comes back once for each row.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * Reads MessageObject beans from the client message table (mr) joined with its delivery rows (dr)
 * for store type 2. The delivery side hands on its message id as Delivery_MsgId only, so a bare
 * MsgId in a condition means mr.MsgId.
 */
class MessageNoSyncRepositoryDB extends DelegatingBeanRepository {

  public MessageNoSyncRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    delegate.initialize(new MessageNoSyncSchemaHelper(), MessageObject.class, MessageObject.class);
  }

  
  private static class MessageNoSyncSchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_repository_client";
    }
    public String getCorrelationName() {
      return "mr";
    }
    /**
     * The key is MsgId alone, although the join can give several rows per MsgId.
     */
    public String[] getKeys() {
      return new String[] { "MsgId" };
    }
    public String getJoin() {
      // The subquery renames MsgId to Delivery_MsgId so the joined result carries no second MsgId
      // column.
      return "JOIN (SELECT MsgId AS Delivery_MsgId, Address, Target, Originator, Priority, Kind,"
          + " Expires, Status, StatusTime, SyncStatus, ReceiverId, Seqno"
          + " FROM ml_qa_user_group.ml_qa_delivery_client) dr ON dr.Delivery_MsgId = mr.MsgId";
    }
  }
}
