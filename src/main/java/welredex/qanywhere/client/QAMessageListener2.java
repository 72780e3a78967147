/*
 * Callback whose onMessage gets the receiving manager along with the message.
 */
package welredex.qanywhere.client;

/**
 * Like QAMessageListener, but also handed the manager that received the message.
 */
public interface QAMessageListener2 {

    void onMessage(QAManagerBase mgr, QAMessage msg);
}
