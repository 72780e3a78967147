/*
 * Header fields, a property map and a body that is written first and read after reset(). Typed
 * property getters fail when the value is missing or of another type; getProperty and
 * getStringProperty return null for a missing name.
 */
package welredex.qanywhere.client;

import java.util.Date;
import java.util.Enumeration;

public interface QAMessage {

    void clearBody() throws QAException;

    /**
     * Makes a written body readable from its start.
     */
    void reset() throws QAException;

    String getMessageID() throws QAException;

    String getAddress() throws QAException;

    String getReplyToAddress() throws QAException;

    void setReplyToAddress(String address) throws QAException;

    String getInReplyToID() throws QAException;

    void setInReplyToID(String id) throws QAException;

    /**
     * Priority starts at 4 in SimpleMessage.
     */
    int getPriority() throws QAException;

    void setPriority(int priority) throws QAException;

    /**
     * Set when the message object is created.
     */
    Date getTimestamp() throws QAException;

    Date getExpiration() throws QAException;

    boolean getRedelivered() throws QAException;

    Object getProperty(String name) throws QAException;

    void setProperty(String name, Object value) throws QAException;

    Enumeration getPropertyNames() throws QAException;

    boolean getBooleanProperty(String name) throws QAException;

    void setBooleanProperty(String name, boolean value) throws QAException;

    /**
     * In SimpleMessage any stored Number is accepted and narrowed, so a Long 4294967297 reads as
     * 1.
     */
    int getIntProperty(String name) throws QAException;

    void setIntProperty(String name, int value) throws QAException;

    long getLongProperty(String name) throws QAException;

    void setLongProperty(String name, long value) throws QAException;

    String getStringProperty(String name) throws QAException;

    void setStringProperty(String name, String value) throws QAException;
}
