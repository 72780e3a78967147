/*
 * Binds the sync status bean repository to the ml_qaagent_sync_status table with correlation name
 * "ss" and the single key column Ml_user, by initializing the delegated database with a schema
 * helper and SynchronizationStatusObject as both bean classes.
 */
package welredex.qanywhere.client.j2se.repos;

class SyncStatRepositoryDB extends DelegatingBeanRepository {

    public SyncStatRepositoryDB(BeanRepositoryDB database) throws NoSuchMethodException {

	super(database);

	database.initialize(new SyncStatRepositorySchemaHelper(), 
                            SynchronizationStatusObject.class, 
                            SynchronizationStatusObject.class
			   );
    }
    
    private static class SyncStatRepositorySchemaHelper extends SchemaHelperAdapter {

        public String getTableName() { 
            return "ml_qa_user_group.ml_qaagent_sync_status";
        }

        public String getCorrelationName() { 
            return "ss";
        }

        public String [] getKeys() {

            return new String [] {
                "Ml_user"
            };

        }
    }
}
