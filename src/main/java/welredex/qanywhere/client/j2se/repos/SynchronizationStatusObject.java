/*
 * A plain bean with one getter and setter per field and no logic. ml_user starts as null and
 * sync_flag as 0 until they are set.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The agent's sync status row: the agent (Ml_user) and the flags it is asked to act on.
 */
public class SynchronizationStatusObject {

    private String ml_user;
    private int sync_flag;

    public String getMl_user() {
        return ml_user;
    }

    public void setMl_user(String ml_user) {
        this.ml_user = ml_user;
    }

    public int getSync_flag() {
        return sync_flag;
    }

    public void setSync_flag(int sync_flag) {
        this.sync_flag = sync_flag;
    }

}
