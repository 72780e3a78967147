/*
 * A bean identified by message id and property name; MessagePropsRepository.get fills its value
 * from the row with the same pair.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * One property of one message part, kept as text.
 */
public class MessagePropsObject {

    private String msgId;
    private String name;
    private String value;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
