/*
 * Binds a delegating bean repository to the client content table; the constructor passes the
 * delegate a schema helper plus MessageObject as both bean classes.
 */
package welredex.qanywhere.client.j2se.repos;

class ContentRepositoryDB extends DelegatingBeanRepository {

  public ContentRepositoryDB(BeanRepositoryDB delegate) throws NoSuchMethodException {
    super(delegate);

    delegate.initialize(new ContentRepositorySchemaHelper(), MessageObject.class, MessageObject.class);
  }

  
  private static class ContentRepositorySchemaHelper extends SchemaHelperAdapter {
    public String getTableName() {
      return "ml_qa_user_group.ml_qa_repository_content_client";
    }
    public String getCorrelationName() {
      return "mrc";
    }
    public String[] getKeys() {
      // Rows are keyed by message id together with sequence number, so one MsgId can appear on
      // several rows.
      return new String[] { "MsgId","Seqno" };
    }
    public String[] getIncludeReadableProps() {
      return new String[] {
        "MsgId",
        "Seqno",
        "Content" };
    }
    public String[] getIncludeWritableProps() {
      // Writes reuse the read list, so a column added there is both read and written.
      return getIncludeReadableProps();
    }
  }
}
