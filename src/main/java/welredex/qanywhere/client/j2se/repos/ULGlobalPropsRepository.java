/*
 * Keeps global properties in a repository obtained from the factory, with name lookup, name
 * listing and removal by name. Each add, update and upsert first stamps Last_Modified with one
 * more than the stored end progress, read inside the same transaction, and only then hands the
 * bean to the superclass. The progress is read through this class's own get, so the lookup order
 * matters.
 */
package welredex.qanywhere.client.j2se.repos;

import java.util.Enumeration;

class ULGlobalPropsRepository extends GlobalPropsRepository {

    BeanRepository globalPropRepos;

    /** Creates a new instance of ULGlobalPropsRepository */
    public ULGlobalPropsRepository(BeanRepositoryFactory aRepFact, int flag) {

        globalPropRepos = aRepFact.getBeanRepository(GlobalPropsNoSyncRepositoryDB.class,flag);

        primaryRepos = globalPropRepos;
    }

    public Enumeration getNames(BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {
        
        return globalPropRepos.getValues("Name", null, null, true, aTransaction);
    }
    
    public void add(Object obj, BeanRepositoryTransaction aTransaction) throws BeanRepositoryException {

        GlobalPropertyObject gp = (GlobalPropertyObject)obj;

        // Stamping comes before super.add so the stored row carries the new value.
        gp.setLast_Modified(getNextStoredProgress(aTransaction));

        super.add(gp, aTransaction);
    }

    public void update(Object obj, BeanRepositoryTransaction aTransaction) throws BeanRepositoryException {

        GlobalPropertyObject gp = (GlobalPropertyObject)obj;

        gp.setLast_Modified(getNextStoredProgress(aTransaction));

        super.update(gp, aTransaction);
    }

    public void upsert(Object obj, BeanRepositoryTransaction aTransaction) throws BeanRepositoryException {

        GlobalPropertyObject gp = (GlobalPropertyObject)obj;

        gp.setLast_Modified(getNextStoredProgress(aTransaction));

        super.upsert(gp, aTransaction);
    }

    public GlobalPropertyObject get(String aProp, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

        // Ordering by Client ascending means that, when several rows share a name, the first by
        // Client is returned.
        FilterByKeys filter = new FilterByKeys(new String [] {"Name"}, new String [] {"Client ASC"}); 
       
        return (GlobalPropertyObject)globalPropRepos.getFirstByFilter(filter, new String [] {aProp}, aTransaction);
    }

    public void remove(String aName, BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

        // Only Name is set on the bean passed to the inherited remove.
        GlobalPropertyObject gp = new GlobalPropertyObject();
        
        gp.setName(aName);

        remove(gp, aTransaction);
    }



    /**
     * Next value is the stored end progress plus one, read inside the same transaction. "41.7"
     * parses to 41.7, truncates to 41 and gives 42. A value that is missing, null or not a number
     * gives 1.
     */
    private Long getNextStoredProgress(BeanRepositoryTransaction aTransaction) 
        throws BeanRepositoryException {

        long progress;

        try {
            GlobalPropertyObject gp = get("ias_Stored_End_Progress", aTransaction);

            // The cast truncates toward zero and saturates: "-3.9" gives -3, then -2; "NaN" gives
            // 0, then 1; a value at or beyond Long.MAX_VALUE stays there and the increment wraps
            // to Long.MIN_VALUE.
            progress = (long)Double.parseDouble(gp.getValue());

            progress++;
        }
        catch (NumberFormatException | NullPointerException | NotFoundException e) {
            progress = 1;
        }


        return new Long(progress);

    }
}
