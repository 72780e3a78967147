/*
 * Stores and queries client messages across six bean repositories from one factory: message,
 * delivery and content views serve reads, and base, delivery and content repositories take writes.
 * Lookups filter on MsgId, and the MsgId listings and the count methods run filtered queries
 * mostly against the delivery view. Every method takes a caller's transaction, so several reads
 * and writes can share one unit of work. Writing a whole message touches two repositories in a
 * fixed order, while content bytes are written on their own through addContentBytes.
 */
package welredex.qanywhere.client.j2se.repos;

import java.util.ArrayList;
import java.util.Enumeration;

class SAMessageRepository extends MessageRepository {

    BeanRepository msgViewRepos;
    BeanRepository delivViewRepos;
    BeanRepository contentViewRepos;
    BeanRepository delivRepos;
    BeanRepository repos;
    BeanRepository contentRepos;

    /** Creates a new instance of SAMessageRepository */
    public SAMessageRepository(BeanRepositoryFactory aRepFact, int flag) {
	msgViewRepos = aRepFact.getBeanRepository(MessageViewRepositoryDB.class, flag);
	delivViewRepos = aRepFact.getBeanRepository(DeliveryViewRepositoryDB.class, flag);
	contentViewRepos = aRepFact.getBeanRepository(ContentViewRepositoryDB.class, flag);
	delivRepos = aRepFact.getBeanRepository(DeliveryRepositoryDB.class, flag);
	repos = aRepFact.getBeanRepository(RepositoryDB.class, flag);
	contentRepos = aRepFact.getBeanRepository(ContentRepositoryDB.class, flag);
	// The inherited primaryRepos field is set to the delivery view, not to the message view or a
	// base table.
	primaryRepos = delivViewRepos;
    }

    public MessageObject get(String aMsgId, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// The count passed with each condition matches its number of placeholders, here one, bound to
	// aMsgId; the first matching row of the message view is returned.
	FilterByCondition filter = new FilterByCondition("MsgId = ?", 1, null);

	return (MessageObject)msgViewRepos.getFirstByFilter(filter, new Object[] {aMsgId}, aTransaction);
    }

    public MessageObject get(Filter aFilter, Object[] parms, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// The caller's filter and parms go through unchanged, so the parameter array has to match the
	// filter's placeholders.
	return (MessageObject)msgViewRepos.getFirstByFilter(aFilter, parms, aTransaction);
    }

    public DeliveryObject getDelivery(String aMsgId, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	FilterByCondition filter = new FilterByCondition("MsgId = ?", 1, null);

	return (DeliveryObject)delivViewRepos.getFirstByFilter(filter, new Object[] {aMsgId}, aTransaction);
    }

    public ContentObject getContent(String aMsgId, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	FilterByCondition filter = new FilterByCondition("MsgId = ?", 1, null);

	return (ContentObject)contentViewRepos.getFirstByFilter(filter, new Object[] {aMsgId}, aTransaction);
    }

    public long getContentBytes(String aMsgId, long startPosition, byte[] buffer, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	 FilterByCondition filter = new FilterByCondition("MsgId = ?", 1, null);

         // Reads at most buffer.length bytes of the Content column, starting at startPosition,
         // from the content view rather than the content repository used by the chunk variant.
         return contentViewRepos.getBytes("Content", filter, new Object[] {aMsgId}, startPosition, buffer.length, buffer, aTransaction);
    }

    public long getContentBytesByChunk(String aMsgId, int aSeqNo, long startPosition, byte[] buffer, int size, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// Two placeholders, so the sequence number is boxed as an Integer and bound second.
	FilterByCondition filter = new FilterByCondition("MsgId = ? and Seqno = ?", 2, null);

        // Here size, not buffer.length, bounds the read, so callers should keep size within the
        // buffer.
        return contentRepos.getBytes("Content", filter, new Object[] {aMsgId, new Integer(aSeqNo)}, startPosition, size, buffer, aTransaction);
    }

    public void addContentBytes(MessageObject aMsg, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

         // Content goes only to the content repository; add does not write it.
         contentRepos.add(aMsg, aTransaction);
    }

    public void add(MessageObject aMsg, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// The base row is added before the delivery row, and both writes share the caller's
	// transaction.
	repos.add(aMsg, aTransaction);

	delivRepos.add(aMsg, aTransaction);
    }

    public Enumeration getMsgIdsByQueue(String aQueue, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// Keeps rows on this queue with Status 1 or 10, where Status 10 passes whatever its expiry and
	// Status 1 needs Expires null or later than now, and drops rows with the 16 bit of Kind set.
	FilterByCondition filter = new FilterByCondition("Address = ? and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null or Expires > current timestamp) and Kind & 16 = 0 ", 1, SchemaNames.BASIC_ORDER_BY);

        return delivViewRepos.getValues("MsgId", filter, new Object[] {aQueue}, false, aTransaction);
    }

    public Enumeration getMsgIdsById(String aMsgId, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

        FilterByCondition filter = new FilterByCondition("MsgId = ?", 1, SchemaNames.BASIC_ORDER_BY);

        return delivViewRepos.getValues("MsgId", filter, new Object[] {aMsgId}, false, aTransaction);
    }

    public Enumeration getMsgIdsBySelector(String aSelector, java.util.ArrayList params, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// The selector is wrapped in parentheses, so a top-level OR inside it cannot escape the
	// exclusions. The caller's params fill the selector, and the single extra parameter fills
	// "Address <> ?".
	FilterBySelector filter = new FilterBySelector(null,
						       "(" + aSelector + ") and " + "Address <> ? and Kind & 16 = 0 ",
						       1, 
						       params, 
						       SchemaNames.BASIC_ORDER_BY);

        // The caller's params fill the selector, and "Q" fills Address <> ?, so rows whose address
        // is exactly "Q" never appear.
        return msgViewRepos.getValues("MsgId", filter, new String [] {"Q"}, false, aTransaction);
    }

    public Enumeration getMsgIds(BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// No status or expiry test here: every row with an address other than "Q" and the 16 bit of
	// Kind clear is listed.
	FilterByCondition filter = new FilterByCondition("Address <> ? and Kind & 16 = 0 ", 1, SchemaNames.BASIC_ORDER_BY);

        return delivViewRepos.getValues("MsgId", filter, new String [] {"Q"}, false, aTransaction);
    }




    public int countAllIncoming(String aQueue, String aQueueMgr, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// all incoming messages on queues other than this one
	FilterByCondition filter = new FilterByCondition("Address <> ? and (Originator <> ? ) and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null  or Expires > current timestamp) and Kind & 16 = 0 ", 2, null);

        // Each count method runs count(Seqno) on the delivery view and casts the scalar to
        // Integer.
        Object scalar = delivViewRepos.getScalar("count(Seqno)", filter, new Object[] {aQueue, aQueueMgr}, aTransaction);
	
	return ((Integer)scalar).intValue();
    }

    public int countAllOutgoing(String aQueue, String aQueueMgr, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// all outgoing message on this queue manager
	FilterByCondition filter = new FilterByCondition("Address not like ? and (Originator = ? ) and (Status = 1 ) and (SyncStatus in (0,3)) and (Expires is null or Expires > current timestamp) and Kind & 16 = 0 ", 2, null);

        Object scalar = delivViewRepos.getScalar("count(Seqno)", filter, new Object[] {aQueue, aQueueMgr}, aTransaction);
	
	return ((Integer)scalar).intValue();
    }

    public int countIncoming(String aQueue, String aQueueMgr, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// all incoming message on this queue
	FilterByCondition filter = new FilterByCondition("Address = ? and (Originator <> ? ) and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null  or Expires > current timestamp) and Kind & 16 = 0 ", 2, null);

        Object scalar = delivViewRepos.getScalar("count(Seqno)", filter, new Object[] {aQueue, aQueueMgr}, aTransaction);
	
	return ((Integer)scalar).intValue();
    }


    public int countOutgoing(String aQueue, String aQueueMgr, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// all outgoing message on this queue
	FilterByCondition filter = new FilterByCondition("Address = ? and (Originator = ? ) and (Status = 1 ) and (SyncStatus in (0,3)) and (Expires is null or Expires > current timestamp) and Kind & 16 = 0 ", 2, null);

        Object scalar = delivViewRepos.getScalar("count(Seqno)", filter, new Object[] {aQueue, aQueueMgr}, aTransaction);
	
	return ((Integer)scalar).intValue();
    }

    public int countAllLocal(String aQueue, String aQueueMgr, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// all local message for this queue manager
	FilterByCondition filter = new FilterByCondition("Address <> ? and (Originator = ? ) and Target = ? and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null  or Expires > current timestamp) and Kind & 16 = 0 ", 3, null);

        Object scalar = delivViewRepos.getScalar("count(Seqno)", filter, new Object[] {aQueue, aQueueMgr, aQueueMgr}, aTransaction);
	
	return ((Integer)scalar).intValue();
    }

    public int countLocal(String aQueue, String aQueueMgr, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// all local message on this queue
	FilterByCondition filter = new FilterByCondition("Address = ? and (Originator = ? ) and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null  or Expires > current timestamp) and Kind & 16 = 0 ", 2, null);

	Object scalar = delivViewRepos.getScalar("count(Seqno)", filter, new Object[] {aQueue, aQueueMgr}, aTransaction);
	
	return ((Integer)scalar).intValue();
    }

    public void update(MessageObject aMsg, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// Delivery is updated before the base row, the reverse of the order add uses.
	delivRepos.update(aMsg, aTransaction);
	repos.update(aMsg, aTransaction);
    }

    public void updateContent(ContentObject aMsg, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// Content objects are updated through the base repository, not the content repository.
	repos.update(aMsg, aTransaction);
    }
    
    public void updateDelivery(DeliveryObject anObj, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	delivRepos.update(anObj, aTransaction);
    }

    // update the synchronize processed according to the message 
    // IDs passed in.  Returns true if all of the changes could be accepted
    // for synchronizing.  Returns false if one or more could not be accepted.
    public boolean canCancelMessages(String [] msgIDs, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

        // A null or empty array returns false before any statement is built.
        if (msgIDs == null || msgIDs.length == 0) {
            return false;
        }
	
	StringBuffer statement = new StringBuffer("MsgId in ( ");

	// For three IDs the loop yields "MsgId in ( ?,?,?)", with the closing parenthesis attached to
	// the last placeholder.
	for (int i = 0; i < msgIDs.length; i++) {
	    statement.append(((i == msgIDs.length - 1) ? "?)" : "?,"));
	}

	// Runs an update of the SyncStatus column over the rows whose MsgId is in the list, with the
	// IDs bound in order.
	delivRepos.update(new String [] {"SyncStatus"}, 
			  new String [] {"SyncStatus"}, 
			  null,										    
			  new FilterByCondition(statement.toString(), msgIDs.length, null),
			  msgIDs, 
			  aTransaction);

	// The inherited getScalar counts listed rows that still have Status below 20 and SyncStatus
	// outside 1 and 3.
	Object scalar = getScalar("count(Seqno)", 
				  new FilterByCondition(statement.toString() + " and " + "Status < 20 and SyncStatus not in( 1, 3)", msgIDs.length, null),
				  msgIDs,
				  aTransaction);

	// True only when the count equals the number of IDs: for three IDs with two qualifying rows
	// the count is 2, so the result is false.
	return ((Integer)scalar).intValue() == msgIDs.length;
    }

    // Calls the client wait hook; error code -299 is ignored.
    public void waitOn(int repliesSize, BeanRepositoryTransaction aTransaction) 
	    throws BeanRepositoryException {
        // repliesSize is boxed and bound as the second argument of the hook call.
        Object[] parms = {"", new Integer(repliesSize)};

        try {
	        customStatement("call ml_qa_user_group.ml_qa_client_wait_hook( ?, ? )",
	                        parms,
	                        false,
	                        aTransaction);
        }
        catch (BeanRepositoryException e) {
            int errorCode = e.getErrorCode();
            if (errorCode != -299) {
                // Any error code other than -299 is rethrown unchanged.
                throw e;
            }
        }
    }

    public Object getComputedValue(String column, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

	// Computed values come from the base repository.
	return repos.getComputedValue(column, aTransaction);
    }
}
