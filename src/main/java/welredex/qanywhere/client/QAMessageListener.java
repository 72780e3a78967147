/*
 * Single-method callback taking one message per call.
 */
package welredex.qanywhere.client;

/**
 * Called by the manager's background thread with each message received for its destination.
 */
public interface QAMessageListener {

    void onMessage(QAMessage msg);
}
