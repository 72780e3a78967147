/*
 * Couples a sync status repository with database notifications on a "clientq" queue, gated by an
 * open flag. The repository factory is either supplied by the caller or created and opened by the
 * constructor. simpleInitialize or initialize then sets open, and initialize also reads the agent
 * id from the stored sync status. Before opening and after close, synchronize, signalWaiters and
 * waitOn return at once, canSynchronize is false and getAgentId returns null. receiverInitialize
 * also creates the notification queue, which close destroys, and close closes a factory this agent
 * opened itself.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.client.j2se.QAExceptionImpl;
import welredex.qanywhere.client.j2se.RepositoryManagerBase;
import welredex.qanywhere.dbi.QAConnection;
import welredex.qanywhere.dbi.QASQLException;

class ULSyncAgent implements SyncAgent {
	
	private String agentId = null;
	private Object syncLock = new Object();
	private RepositoryFactory reposFactory;
	private SyncStatRepository syncRepos;
	private boolean open = false;
	private boolean createQueue = false;
	private boolean reposFactoryOpened = false;
	
	public ULSyncAgent( RepositoryFactory factory ) throws QAExceptionImpl, BeanRepositoryException {
		
		reposFactory = factory;
		syncRepos = reposFactory.createSyncStatRepository();
			
	}
	
	/**
	 * This constructor opens its own factory and records that it did, so close will close it; a
	 * factory passed to the other constructor is left for its caller to close.
	 */
	public ULSyncAgent( RepositoryManagerBase repos ) throws QAExceptionImpl, BeanRepositoryException {
		
		reposFactory = new RepositoryFactoryDB( repos );
		reposFactory.open();
		reposFactoryOpened = true;
		syncRepos = reposFactory.createSyncStatRepository();
		
	}
	
	public void synchronize( int ops, BeanRepositoryTransaction txn ) throws BeanRepositoryException {
				
		if( !open )
			return;

		syncRepos.update( ops, txn  );

	}

	public void synchronize( int ops ) throws BeanRepositoryException {
				
		if( !open )
			return;
		
		syncRepos.update( ops );

	}

	public void signalWaiters( BeanRepositoryTransaction txn ) throws BeanRepositoryException { 
		
		if( !open )
			return;

		try {
 		 	// Posts "recv" to "clientq" on the caller's transaction; this is the notification
 		 	// waitOn wakes on.
 		 	txn.getConnection().sendNotification( "clientq", "recv" );
 		}
 		catch( QASQLException qae ) {
			throw new BeanRepositoryException( qae.getMessage(), qae.getErrorCode() );
    	}

	}
			
	/**
	 * Both time arguments are ignored, and the result depends only on open.
	 */
	public boolean canSynchronize( long currentTime, long lastSynched ) {
		
		if( !open )
			return false;
				
		return true;

	}

	public void waitOn( int timeout ) throws BeanRepositoryException {

		// Because waitOn holds syncLock while waiting, close, which takes the same lock, blocks
		// until this call returns.
		synchronized( syncLock ) {

			if( !open )
				return;
		
			try {
				
				// Waits in a transaction of its own and commits it after the queue is drained.
				BeanRepositoryTransaction txn = reposFactory.startTransaction();

				QAConnection conn = txn.getConnection();
				if( conn.getNotification( "clientq", timeout ) )
					while( conn.getNotification( "clientq", 0 ) );

				txn.commit();

			}
			catch( QASQLException qae ) {
				throw new BeanRepositoryException( qae.getMessage(), qae.getErrorCode() );
			}
			catch( QAExceptionImpl qae ) {
				// Ignore for now.
			}

		}

	}
	
	public void interruptWaitOn() throws BeanRepositoryException {
		
		// no-op;

	}
	
	public void simpleInitialize() throws BeanRepositoryException {

		if( open )
			return;
		
		createQueue = false;
		open = true;
		
	}

	public void receiverInitialize( String amlId ) throws BeanRepositoryException {

		createQueue = true;
		// createQueue is set before initialize so the queue gets created; initialize runs without
		// a caller transaction.
		initialize( amlId, null );
		
	}

	public void initialize( String amlId, BeanRepositoryTransaction txn ) throws BeanRepositoryException {
		
		if( open )
			return;

		SynchronizationStatusObject syncDb = null;
		try {
			// With no caller transaction, the sync status is read on its own. A missing row leaves
			// agentId null but the agent still opens.
			syncDb = ( txn == null ) ? syncRepos.get() : syncRepos.get( txn );
			agentId = syncDb.getMl_user();
		}
		catch( NotFoundException nfe ) {}
			
		open = true;

		if( createQueue ) {

			try {

				// Without txn, the queue is created and committed in a separate transaction;
				// otherwise the creation joins the caller's transaction.
				if( txn == null ) {
						
					BeanRepositoryTransaction createQueueTxn = reposFactory.startTransaction();
					QAConnection conn = createQueueTxn.getConnection();
					conn.createNotificationQueue( "clientq" );
					createQueueTxn.commit();
					
				}
		
				else
					txn.getConnection().createNotificationQueue( "clientq" );
				
			}
			
			catch( QASQLException qae ) {
				throw new BeanRepositoryException( qae.getMessage(), qae.getErrorCode() );
			}
			catch( QAExceptionImpl qae ) {
				// Ignore for now.
			}
			
		}

	}

	public void close() throws QAExceptionImpl, BeanRepositoryException {
	
		if( !open )
			return;

		synchronized( syncLock ) {
			
			open = false;

			// The factory this agent opened is closed even when destroying the queue fails.
			try {
				if( createQueue ) {
		
					try {
		
						BeanRepositoryTransaction createQueueTxn = reposFactory.startTransaction();
						QAConnection conn = createQueueTxn.getConnection();
						conn.destroyNotificationQueue( "clientq" );
						createQueueTxn.commit();
		
					}
				
					catch( QASQLException qae ) {
						throw new BeanRepositoryException( qae.getMessage(), qae.getErrorCode() );
					}

				}
			}
			finally {
				// Only a factory opened by the second constructor is closed here.
				if( reposFactoryOpened )
					reposFactory.close();
			}
			
		}
		
	}

	public String getAgentId() {
		
		if( !open )
			return null;
		
		return agentId;

	}

}
