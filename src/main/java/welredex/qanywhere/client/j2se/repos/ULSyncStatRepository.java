/*
 * Keeps the synchronization status record through one bean repository. update ORs operation bits
 * into its Sync_flag column, and get reads the first row with no filter. Both update variants
 * retry when the row was changed after being read, waiting a second between tries.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.dbi.QASQLException;

class ULSyncStatRepository extends SyncStatRepository {
	
	BeanRepository syncStatRepos;
	/**
	 * The error code both update methods treat as a concurrent change worth retrying.
	 */
	private static final int SQLE_ROW_UPDATED_SINCE_READ = -208;

	public ULSyncStatRepository( BeanRepositoryFactory factory, int txnLevel ) {
		
		syncStatRepos = factory.getBeanRepository( SyncStatNoSyncRepositoryDB.class, txnLevel );
		primaryRepos = syncStatRepos;
		
	}
	

	// update( int ops, BeanRepositoryTransaction txn )
	public void update( int ops, BeanRepositoryTransaction txn ) throws BeanRepositoryException { 
				
	// Up to three attempts with one second between them. If all three hit the conflict, the last
	// conflict is thrown.
	for( int i=0; i < 3; i++ ) {

		try {
			// Sets Sync_flag to the expression "Sync_flag | ops", so bits are only added and never
			// cleared. For example, a flag of 1 with ops 4 becomes 5.
			syncStatRepos.update( new String [] { "Sync_flag" }, 
								new String [] { "Sync_flag | " + ops }, 
								null, 
								null, 
								null, 
								txn );
			break;
		}
		catch( BeanRepositoryException bre ) {
			if( bre.getErrorCode() == SQLE_ROW_UPDATED_SINCE_READ && i < 2 ) {
				try {
					Thread.sleep(1000L);
				}
				catch( InterruptedException ie ) {}
				continue;
			}
			else
				throw bre;
	    }
					
	}

	try {
	 	// Sent only once the update is written. Only this variant notifies "agentq".
	 	txn.getConnection().sendNotification( "agentq", "recv" );
	}
	catch( QASQLException qae ) {
		throw new BeanRepositoryException( qae.getMessage(), qae.getErrorCode() );
	}


	}

	public void update( int ops ) throws BeanRepositoryException { 
				
	// Same retry as the transaction variant, but run without a caller transaction and with no
	// notification afterwards.
	for( int i=0; i < 3; i++ ) {

		try {
			syncStatRepos.update( new String [] { "Sync_flag" }, 
								new String [] { "Sync_flag | " + ops }, 
								null, 
								null, 
								null );
			break;
		}
		catch( BeanRepositoryException bre ) {
			if( bre.getErrorCode() == SQLE_ROW_UPDATED_SINCE_READ && i < 2 ) {
				try {
					Thread.sleep(1000L);
				}
				catch( InterruptedException ie ) {}
				continue;
			}
			else
				throw bre;
	    }
					
	}

	}

	public SynchronizationStatusObject get() throws BeanRepositoryException {
		
		// Reads the first row, passing no filter and no bind values.
		return (SynchronizationStatusObject)syncStatRepos.getFirstByFilter( null, null );
		
	}
	
	public SynchronizationStatusObject get( BeanRepositoryTransaction txn ) throws BeanRepositoryException {
		
		return (SynchronizationStatusObject)syncStatRepos.getFirstByFilter( null, null, txn );
		
	}

}
