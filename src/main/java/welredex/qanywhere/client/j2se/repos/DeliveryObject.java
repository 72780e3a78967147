/*
 * Adds a delivery row's fields to the content bean, so one object carries both. MessageObject
 * extends it, and the delivery repositories map MessageObject beans that include these fields.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The delivery of one message part to an address: target agent, status and who received it.
 */
public class DeliveryObject extends ContentObject {

    /**
     * Together with the inherited msgId, this is the key of both delivery tables (see
     * DeliverySyncRepositoryDB).
     */
    private String address;
    private String target;
    /**
     * Also a key column of the history table, together with msgId, which gives one history row for
     * each status a part has had.
     */
    private int status;
    /**
     * Stored and returned as given, not copied; null until set.
     */
    private java.util.Date statusTime;
    private int syncStatus;
    private String receiverId;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public java.util.Date getStatusTime() {
        return statusTime;
    }

    public void setStatusTime(java.util.Date statusTime) {
        this.statusTime = statusTime;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

}
