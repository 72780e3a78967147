/*
 * Sits at the bottom of the bean chain ContentObject, DeliveryObject, MessageObject and adds
 * header fields. Each repository DB class here passes this class to initialize as both bean
 * classes.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * A whole message part as stored: its content, its delivery and its message headers.
 */
public class MessageObject extends DeliveryObject {

    private String originator;
    private int priority;
    /**
     * Stored and returned as given, not copied; null until set.
     */
    private java.util.Date expires;

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public java.util.Date getExpires() {
        return expires;
    }

    public void setExpires(java.util.Date expires) {
        this.expires = expires;
    }

}
