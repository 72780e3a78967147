/*
 * Implements the message store over five bean repositories taken from one factory at a single
 * transaction level. Message lookups, selector listings and outgoing counts go through the message
 * repository, while queue listings and incoming or local counts go through the delivery-sync
 * repository. Whole-message content is read from the base repository, and chunked content is read
 * from and written to the content repository. Writes fan out to two or three repositories, all
 * under the caller's transaction. Every method takes that transaction and reports failures as
 * BeanRepositoryException, including the notification wait in waitOn.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.dbi.QAConnection;
import welredex.qanywhere.dbi.QASQLException;

import java.util.ArrayList;
import java.util.Enumeration;

class ULMessageRepository extends MessageRepository  {

  BeanRepository delivSyncRepos;
  BeanRepository msgRepos;
  BeanRepository repos;
  BeanRepository delivStageRepos;
  BeanRepository contentRepos;
  
  /**
   * Every repository is obtained for the same txnLevel, and primaryRepos, which the base class
   * holds, is pointed at the delivery-sync repository.
   */
  public ULMessageRepository( BeanRepositoryFactory factory, int txnLevel ) {

    delivSyncRepos = factory.getBeanRepository( DeliverySyncRepositoryDB.class, txnLevel );
    delivStageRepos = factory.getBeanRepository( DeliveryStageNoSyncRepositoryDB.class, txnLevel );
    repos = factory.getBeanRepository( RepositoryDB.class, txnLevel );
    msgRepos = factory.getBeanRepository( MessageNoSyncRepositoryDB.class, txnLevel );
    contentRepos = factory.getBeanRepository( ContentNoSyncRepositoryDB.class, txnLevel );
    primaryRepos = delivSyncRepos;

  }

  // get( String msgId, BeanRepositoryTransaction txn )
  public MessageObject get( String msgId, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

    // Matches on MsgId with one bound value and no ordering, and returns the first row that
    // matches, so a repeated MsgId still yields one object.
    FilterByCondition filter = new FilterByCondition( "MsgId = ?", 1, null );
	return (MessageObject)msgRepos.getFirstByFilter( filter, new Object [] { msgId }, txn );

  }

  // get( Filter filter, Object [] values, BeanRepositoryTransaction txn )
  public MessageObject get( Filter filter, Object [] values, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	return (MessageObject)msgRepos.getFirstByFilter( filter, values, txn );

  }

  // getDelivery( String msgId, BeanRepositoryTransaction txn )
  public DeliveryObject getDelivery( String msgId, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

    // Same MsgId lookup on the message repository as get, returned as a DeliveryObject.
    FilterByCondition filter = new FilterByCondition( "MsgId = ?", 1, null );
	return (DeliveryObject)msgRepos.getFirstByFilter( filter, new Object [] { msgId }, txn );

  }

  // getContent( String msgId, BeanRepositoryTransaction txn )
  public ContentObject getContent( String msgId, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	FilterByCondition filter = new FilterByCondition( "MsgId = ?", 1, null );
	// Whole content is looked up in the base repository, not in the content repository that
	// addContentBytes writes to.
	return (ContentObject)repos.getFirstByFilter( filter, new Object [] { msgId }, txn );

  }

  // getContentBytes( String msgId, long startOffset, byte [] buf, BeanRepositoryTransaction txn )
  public long getContentBytes( String msgId, long startOffset, byte [] buf, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	String valueName = "Content";
	FilterByCondition filter = new FilterByCondition( "MsgId = ?", 1, null );
	// Reads the Content column of the matching row starting at startOffset and asks for at most
	// buf.length bytes; e.g. a 4096-byte buffer at offset 8192 requests up to 4096 bytes beginning
	// at byte 8192.
	return repos.getBytes( valueName, filter, new Object [] { msgId }, startOffset, buf.length, buf, txn );

  }

  // add( MessageObject msg, BeanRepositoryTransaction txn )
  public void add( MessageObject msg, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

    // Writes the same message to the base, delivery-sync and delivery-stage repositories in that
    // order, all within txn.
    repos.add( msg, txn );    
    delivSyncRepos.add( msg, txn );
    delivStageRepos.add( msg, txn );

  }
  
  // getMsgIdsByQueue( String destAddr, BeanRepositoryTransaction txn )
  public Enumeration getMsgIdsByQueue( String destAddr, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	String valueName = "MsgId";
	// Keeps rows for destAddr whose Status is 1 or 10. A Status 10 row is kept even when it is
	// past Expires, while a Status 1 row needs no Expires or one still in the future. Rows with
	// bit 16 of Kind set are dropped.
	String filterStr = "Address = ? and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null or Expires > current timestamp) and Kind & 16 = 0 ";
    FilterByCondition filterByCondition = new FilterByCondition( filterStr, 1, SchemaNames.BASIC_ORDER_BY );
    return delivSyncRepos.getValues( valueName, filterByCondition, new Object [] { destAddr }, false, txn );

  }
  
  // getMsgIdsById( String msgId, BeanRepositoryTransaction txn )
  public Enumeration getMsgIdsById( String msgId, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	String valueName = "MsgId";
	String filterStr = "MsgId = ?";
    // Same column and ordering as getMsgIdsByQueue but with no status, expiry or Kind checks, so
    // any delivery row for msgId is listed.
    FilterByCondition filterByCondition = new FilterByCondition( filterStr, 1, SchemaNames.BASIC_ORDER_BY );
    return delivSyncRepos.getValues( valueName, filterByCondition, new Object [] { msgId }, false, txn );

  }

  // getMsgIdsBySelector( String selector, ArrayList bindvalues, BeanRepositoryTransaction txn )
  public Enumeration getMsgIdsBySelector( String selector, ArrayList bindvalues, BeanRepositoryTransaction txn ) throws BeanRepositoryException {
	  	 
	String valueName = "mr.MsgId";
	// The caller's selector is wrapped in parentheses, so a top-level OR in it cannot escape the
	// exclusions. Its placeholders bind from bindvalues, and the trailing dr.Address placeholder
	// is the single extra value counted by the 1.
	String filterStr = "(" + selector + ") and dr.Address <> ? and Kind & 16 = 0 ";
	FilterBySelector filterBySelector = new FilterBySelector( null, filterStr, 1, bindvalues, SchemaNames.BASIC_ORDER_BY );
    // The one bound value "Q" fills the trailing dr.Address placeholder, so rows whose address
    // equals "Q" are excluded.
    return msgRepos.getValues( valueName, filterBySelector, new String [] { "Q" }, false, txn );

  }
  
  // getMsgIds( BeanRepositoryTransaction txn )
  public Enumeration getMsgIds( BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	String valueName =  "MsgId";
	// Lists every delivery row except those addressed to the bound "Q" and those with Kind bit 16
	// set, with no status or expiry check.
	String filterStr = "Address <> ? and Kind & 16 = 0 ";
	FilterByCondition filterByCondition = new FilterByCondition( filterStr, 1, SchemaNames.BASIC_ORDER_BY );
    return delivSyncRepos.getValues( valueName, filterByCondition, new String [] { "Q" }, false, txn );

  }

  // countAllIncoming( destAddr, conn, txn )
  public int countAllIncoming( String destAddr, String conn, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	String aggrExpr = "count(Seqno)";
	// Counts live deliveries (Status 1 or 10, under the same expiry rule as getMsgIdsByQueue) that
	// are not addressed to destAddr and not originated by conn. The 2 matches the bound values,
	// which bind as destAddr and then conn.
	String filterStr = "Address <> ? and (Originator <> ? ) and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null  or Expires > current timestamp) and Kind & 16 = 0 ";
    FilterByCondition filterByCondition = new FilterByCondition( filterStr, 2, null );
    return (int)delivSyncRepos.getScalar( aggrExpr, filterByCondition, new Object [] { destAddr, conn }, txn );
 
  }
 
  // countAllOutgoing( destAddr, conn, txn )
  public int countAllOutgoing( String destAddr, String conn, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	  String aggrExpr = "count(Seqno)";
	  // Counts on the message repository the rows from conn with Status 1, SyncStatus 0 or 3 and
	  // no expiry passed, whose address is not like destAddr. Because of the like, % or _ in
	  // destAddr act as wildcards, and Status 10 gets no exemption from Expires.
	  String filterStr = "dr.Address not like ? and (Originator = ? ) and (Status = 1 ) and (SyncStatus in (0,3)) and (Expires is null or Expires > current timestamp) and Kind & 16 = 0 ";
	  FilterByCondition filterByCondition = new FilterByCondition( filterStr, 2, null );
	  return (int)msgRepos.getScalar( aggrExpr, filterByCondition, new Object [] { destAddr, conn }, txn );
 
  }
 
  // countIncoming( destAddr, conn, txn )
  public int countIncoming( String destAddr, String conn, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	String aggrExpr = "count(Seqno)";
	// Same as countAllIncoming but limited to rows whose Address equals destAddr.
	String filterStr = "Address = ? and (Originator <> ? ) and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null  or Expires > current timestamp) and Kind & 16 = 0 ";
    FilterByCondition filterByCondition = new FilterByCondition( filterStr, 2, null );
    return (int)delivSyncRepos.getScalar( aggrExpr, filterByCondition, new Object [] { destAddr, conn }, txn );
 
  }
 
  // countOutgoing( destAddr, conn, txn )
  public int countOutgoing( String destAddr, String conn, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	  String aggrExpr = "count(Seqno)";
	  // Same as countAllOutgoing but uses an exact dr.Address match, so destAddr is not treated as
	  // a pattern.
	  String filterStr = "dr.Address = ? and (Originator = ? ) and (Status = 1 ) and (SyncStatus in (0,3)) and (Expires is null or Expires > current timestamp) and Kind & 16 = 0 ";
	  FilterByCondition filterByCondition = new FilterByCondition( filterStr, 2, null );
	  return (int)msgRepos.getScalar( aggrExpr, filterByCondition, new Object [] { destAddr, conn }, txn );
 
  }

  // countAllLocal( destAddr, conn, txn )
  public int countAllLocal( String destAddr, String conn, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	String aggrExpr = "count(Seqno)";
	// conn is bound twice, once for Originator and once for Target, so three values are declared.
	// For example, destAddr "A" and conn "C" count live rows from C targeted at C whose Address is
	// not A.
	String filterStr = "Address <> ? and (Originator = ? ) and Target = ? and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null  or Expires > current timestamp) and Kind & 16 = 0 ";
    FilterByCondition filterByCondition = new FilterByCondition( filterStr, 3, null );
    return (int)delivSyncRepos.getScalar( aggrExpr, filterByCondition, new Object [] { destAddr, conn, conn }, txn );
 
  }

  // countLocal( destAddr, conn, txn )
  public int countLocal( String destAddr, String conn, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	String aggrExpr = "count(Seqno)";
	// Counts live rows for destAddr originated by conn; unlike countAllLocal, there is no Target
	// check.
	String filterStr = "Address = ? and (Originator = ? ) and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null  or Expires > current timestamp) and Kind & 16 = 0 ";
    FilterByCondition filterByCondition = new FilterByCondition( filterStr, 2, null );
    return (int)delivSyncRepos.getScalar( aggrExpr, filterByCondition, new Object [] { destAddr, conn }, txn );
 
  }
 
  // update( MessageObject msg, BeanRepositoryTransaction txn )
  public void update( MessageObject msg, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	// Updates the delivery-stage, base and delivery-sync repositories in that order, which differs
	// from the order add uses; all three calls use txn.
	delivStageRepos.update( msg, txn );
	repos.update( msg, txn );
	delivSyncRepos.update( msg, txn );

  }
  
  // updateContent( ContentObject what, BeanRepositoryTransaction txn )
  public void updateContent( ContentObject what, BeanRepositoryTransaction txn ) throws BeanRepositoryException {
	  
	// Content updates go only to the base repository.
	repos.update( what, txn );

  }
  
  // updateDelivery( DeliveryObject deliv, BeanRepositoryTransaction txn )
  public void updateDelivery( DeliveryObject deliv, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	// Updates only the two delivery repositories; the base repository's row is not written.
	delivStageRepos.update( deliv, txn );
	delivSyncRepos.update( deliv, txn );
	  
  }
  
  // canCancelMessages( String [] msgIds, BeanRepositoryTransaction txn )
  public boolean canCancelMessages( String [] msgIds, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	// Null or empty input returns false without any database call.
	if( msgIds == null || msgIds.length == 0 )
		return false;	
		  
	StringBuffer sb = new StringBuffer( "MsgId in ( " );
	// Builds one placeholder per id; for three ids the condition is "MsgId in ( ?,?,?)".
	for( int i=0; i < msgIds.length; i++ )
		sb.append( (i == msgIds.length - 1) ? "?)" : "?," );
	
	String cond = sb.toString();
	String [] values = { "SyncStatus" };
	String [] names = { "SyncStatus" };
    FilterByCondition filterByCond = new FilterByCondition( cond, msgIds.length, null );
	// Runs an update of the SyncStatus column on the delivery-stage rows for these ids inside txn,
	// before the count below reads them in the same transaction.
	delivStageRepos.update( values, names, null, filterByCond, msgIds, txn );  
	
	// Prefixing mr. turns the same buffer into "mr.MsgId in ( ?,?,?)" for the message repository's
	// query.
	sb.insert( 0, "mr." );
	String aggrExpr = "count(Seqno)";
	// Only ids whose Status is below 20 and whose SyncStatus is neither 1 nor 3 are counted.
	cond = sb.toString() + " and Status < 20 and SyncStatus not in( 1, 3)";
    FilterByCondition filterByCondition = new FilterByCondition( cond, msgIds.length, null );
    Object res = msgRepos.getScalar( aggrExpr, filterByCondition, msgIds, txn );
    
    // True only when every passed id is counted. For example, three ids with one of them at Status
    // 20 give a count of 2 and return false.
    return  ((Integer)res).intValue() == msgIds.length;
    
  }
  
  // waitOn( int timeout, BeanRepositoryTransaction txn )
  public void waitOn( int timeout, BeanRepositoryTransaction txn ) throws BeanRepositoryException {
	  
	  try {
		  QAConnection conn = txn.getConnection();
	      // Blocks for up to timeout on "clientq". Once one notification arrives, zero-timeout
	      // polls drain any others already queued, so several signals wake the caller once.
	      if( conn.getNotification( "clientq", timeout ) )
	    	  while( conn.getNotification( "clientq", 0 ) );
	  }
	  catch( QASQLException qae ) {
			// The database message and error code carry over into the BeanRepositoryException.
			throw new BeanRepositoryException( qae.getMessage(), qae.getErrorCode() );
	  }

  }
  
  // getComputedValue( String expr, BeanRepositoryTransaction txn )
  public Object getComputedValue( String expr, BeanRepositoryTransaction txn ) throws BeanRepositoryException {
	  
	  return repos.getComputedValue( expr, txn );
	  
  }

  // addContentBytes( MessageObject msg, BeanRepositoryTransaction txn )
  public void addContentBytes( MessageObject msg, BeanRepositoryTransaction txn ) throws BeanRepositoryException {

	  // Chunks are stored in the content repository, which getContentBytesByChunk reads by MsgId
	  // and Seqno.
	  contentRepos.add( msg, txn );

  }
  
  // getContentBytesByChunk( String msgId, int seqno, long startOffset, byte [] buf, int length, BeanRepositoryTransaction txn )
  public long getContentBytesByChunk( String msgId, int seqno, long startOffset, byte [] buf, int length, BeanRepositoryTransaction txn ) throws BeanRepositoryException {
	   
	String valueName = "Content";
	FilterByCondition filter = new FilterByCondition( "MsgId = ? and Seqno = ?", 2, null );
	// Unlike getContentBytes, the caller supplies length instead of it being taken from
	// buf.length, and seqno selects one chunk of the message.
	return contentRepos.getBytes( valueName, filter, new Object [] { msgId, new Integer(seqno) }, startOffset, length, buf, txn );
	  
  }

  // getScalar( String expr, Filter filter, Object [] bindValues, BeanRepositoryTransaction txn )
  public Object getScalar( String expr, Filter filter, Object [] bindValues, BeanRepositoryTransaction txn ) throws BeanRepositoryException {
	  
	// Evaluates expr on the message repository, passing the caller's filter and bind values
	// through unchanged.
	return msgRepos.getScalar( expr, filter, bindValues, txn );
	  
  }

}
