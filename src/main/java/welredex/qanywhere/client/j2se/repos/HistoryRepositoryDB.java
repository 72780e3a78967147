/*
 * Sets up the history table mapping with alias hr and key MsgId plus Status, using MessageObject
 * as both bean classes.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * Maps MessageObject beans to the client history table, one row for each message id and status
 * the message part has had.
 */
class HistoryRepositoryDB extends DelegatingBeanRepository {

  public HistoryRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    delegate.initialize(new HistoryRepositorySchemaHelper(), MessageObject.class, MessageObject.class);
  }

  
  private static class HistoryRepositorySchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_history_client";
    }
    public String getCorrelationName() {
      return "hr";
    }
    public String[] getKeys() {
      // Status in the key lets the key filters single out one row per part and status.
      return new String[] { "MsgId","Status" };
    }
  }
}
