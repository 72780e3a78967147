/*
 * Contract shared by the plain and transactional managers. After open, messages are made with
 * createTextMessage or createBinaryMessage, put to a destination, and taken back by blocking,
 * timed or non-blocking receives, optionally narrowed by a selector rule. Listeners set per
 * destination receive in the background between start and stop. Store properties are typed name
 * and value pairs kept in the message store, apart from the properties of any one message.
 */
package welredex.qanywhere.client;

import java.util.Enumeration;

/**
 * What every manager offers: its properties, messages put to and got from queues addressed
 * "agent\queue" (or "queue" for one of this agent's), browsing, cancelling, queue depths, store
 * properties and the background listeners.
 */
public interface QAManagerBase {

    String getProperty(String name) throws QAException;

    /**
     * Manager settings such as CONNECT_PARAMS and DATABASE_TYPE, set before open as the example
     * does.
     */
    void setProperty(String name, String value) throws QAException;

    void close() throws QAException;

    void reOpen() throws QAException;

    /**
     * Begins background delivery to the listeners set below; stop pauses it.
     */
    void start() throws QAException;

    void stop() throws QAException;

    QABinaryMessage createBinaryMessage() throws QAException;

    QATextMessage createTextMessage() throws QAException;

    void putMessage(String destination, QAMessage msg) throws QAException;

    /**
     * Like putMessage, with a time to live after which the message expires.
     */
    void putMessageTimeToLive(String destination, QAMessage msg, long timeToLive) throws QAException;

    QAMessage getMessage(String destination) throws QAException;

    QAMessage getMessageTimeout(String destination, long timeout) throws QAException;

    /**
     * Returns null at once when no message waits, which the receive loops rely on to end.
     */
    QAMessage getMessageNoWait(String destination) throws QAException;

    /**
     * The selector rule narrows which waiting message is taken.
     */
    QAMessage getMessageBySelector(String destination, String selector) throws QAException;

    QAMessage getMessageBySelectorTimeout(String destination, String selector, long timeout)
            throws QAException;

    QAMessage getMessageBySelectorNoWait(String destination, String selector) throws QAException;

    /**
     * Each browse returns an Enumeration of messages without receiving them: all, one destination,
     * one queue, one message id, or those a selector rule matches.
     */
    Enumeration browseMessages() throws QAException;

    Enumeration browseMessages(String destination) throws QAException;

    Enumeration browseMessagesByQueue(String queueName) throws QAException;

    Enumeration browseMessagesByID(String messageID) throws QAException;

    Enumeration browseMessagesBySelector(String rule) throws QAException;

    boolean cancelMessage(String messageID) throws QAException;

    /**
     * type: 1 incoming, 2 outgoing, 3 local, 0 incoming and outgoing.
     */
    int getQueueDepth(short type) throws QAException;

    /**
     * Depth of one destination, with the same type codes as above.
     */
    int getQueueDepth(String destination, short type) throws QAException;

    void triggerSendReceive() throws QAException;

    /**
     * One listener per destination; the QAMessageListener2 variants also hand the manager to the
     * callback.
     */
    void setMessageListener(String destination, QAMessageListener listener) throws QAException;

    void setMessageListenerBySelector(String destination, String selector,
            QAMessageListener listener) throws QAException;

    void setMessageListener2(String destination, QAMessageListener2 listener) throws QAException;

    void setMessageListenerBySelector2(String destination, String selector,
            QAMessageListener2 listener) throws QAException;

    QAMessageListener getMessageListener(String destination) throws QAException;

    QAMessageListener2 getMessageListener2(String destination) throws QAException;

    /**
     * Untyped read of a store property; the typed getters below read the same store.
     */
    Object getStoreProperty(String name) throws QAException;

    boolean getBooleanStoreProperty(String name) throws QAException;

    byte getByteStoreProperty(String name) throws QAException;

    short getShortStoreProperty(String name) throws QAException;

    int getIntStoreProperty(String name) throws QAException;

    long getLongStoreProperty(String name) throws QAException;

    float getFloatStoreProperty(String name) throws QAException;

    double getDoubleStoreProperty(String name) throws QAException;

    String getStringStoreProperty(String name) throws QAException;

    boolean propertyExists(String name) throws QAException;

    Enumeration getStorePropertyNames() throws QAException;

    /**
     * Writes a store property, kept in the store apart from any message.
     */
    void setStoreProperty(String name, Object value) throws QAException;

    void setBooleanStoreProperty(String name, boolean value) throws QAException;

    void setByteStoreProperty(String name, byte value) throws QAException;

    void setShortStoreProperty(String name, short value) throws QAException;

    void setIntStoreProperty(String name, int value) throws QAException;

    void setLongStoreProperty(String name, long value) throws QAException;

    void setFloatStoreProperty(String name, float value) throws QAException;

    void setDoubleStoreProperty(String name, double value) throws QAException;

    void setStringStoreProperty(String name, String value) throws QAException;
}
