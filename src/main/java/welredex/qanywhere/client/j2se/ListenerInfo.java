/*
 * Mutable holder for one destination's listener entry. ListenerThread copies its selector, type
 * and listener under the manager lock before each delivery, so a change takes effect at the next
 * message.
 */
package welredex.qanywhere.client.j2se;

/**
 * The listener set for one destination, with its selector (null for none). Type 1 is a
 * QAMessageListener, type 2 a QAMessageListener2.
 */
class ListenerInfo {

    private String _selector;

    private int _type;

    private Object _listener;

    ListenerInfo(String selector, int type, Object listener) {
        _selector = selector;
        _type = type;
        _listener = listener;
    }

    int getType() {
        return _type;
    }

    String getSelector() {
        return _selector;
    }

    void setSelector(String selector) {
        _selector = selector;
    }

    Object getMsgListener() {
        return _listener;
    }

    void setMsgListener(Object listener) {
        _listener = listener;
    }
}
