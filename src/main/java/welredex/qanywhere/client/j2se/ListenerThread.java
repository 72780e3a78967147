/*
 * Runnable loop driven by _state, which other threads set: STARTED delivers, STOPPED only waits,
 * CLOSED ends the loop. Each pass runs one delivery round, then any requested reset(), then waits
 * on the background sync agent. Delivery receives each message through the manager with its own
 * mode and hands it to the listener outside the manager lock.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.QAMessageListener;
import welredex.qanywhere.client.QAMessageListener2;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.res.ResMan;

/**
 * The background receiver of a manager. While started, each round hands the messages waiting for
 * every destination with a listener to that listener; between rounds, and while stopped, it waits
 * on the background sync agent for at most the receiver interval. It ends once closed.
 */
class ListenerThread implements Runnable {

    static final int STATE_STARTED = 1;

    static final int STATE_STOPPED = 2;

    static final int STATE_CLOSED = 3;

    private RepositoryManagerBase mgr;

    /**
     * Volatile so a change made by another thread is seen on the next check; starts STOPPED, so
     * nothing is delivered before start.
     */
    private volatile int _state = STATE_STOPPED;

    /**
     * Passed unchanged to waitOn as the longest wait between passes.
     */
    private volatile int _receiverInterval;

    private volatile boolean _reset = false;

    /**
     * Set false in run's finally, even when run ends by an exception.
     */
    private volatile boolean _active = true;

    ListenerThread(RepositoryManagerBase mgr) {
        this.mgr = mgr;
    }

    void setState(int state) {
        _state = state;
    }

    void setReceiverInterval(int interval) {
        _receiverInterval = interval;
    }

    /**
     * Asks for the manager's reset() once the current round is done.
     */
    void setReset(boolean reset) {
        _reset = reset;
    }

    /**
     * False once the thread has ended.
     */
    boolean isActive() {
        return _active;
    }

    public void run() {
        try {
            while (_state != STATE_CLOSED) {
                if (_state == STATE_STARTED)
                    deliverAll();
                // The flag is cleared before reset(), so a request made while reset runs is kept
                // for the next pass.
                if (_reset) {
                    _reset = false;
                    try {
                        mgr.reset();
                    } catch (QAExceptionImpl e) {
                        // already logged by throwError
                    }
                }
                // Checked again so that a close made during the round does not cost one more wait.
                if (_state == STATE_CLOSED)
                    break;
                try {
                    mgr._bgSyncAgent.waitOn(_receiverInterval);
                } catch (BeanRepositoryException e) {
                    mgr.logError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
                            e.getMessage(), 1007);
                }
            }
        } finally {
            _active = false;
        }
    }

    /**
     * Hands every waiting message of each destination with a listener to that listener.
     */
    private void deliverAll() {
        // Destinations are taken once per round; one added later is served on the next round.
        Object[] destinations = mgr._msgListeners.keySet().toArray();
        for (int i = 0; i < destinations.length; i++) {
            String destination = (String) destinations[i];
            // Rechecked per message, so stop or close ends delivery after the current message and
            // later destinations are passed over.
            while (_state == STATE_STARTED) {
                String selector;
                int type;
                Object listener;
                synchronized (mgr._mgrLock) {
                    // Read under the lock for each message, so a replaced listener takes effect at
                    // once; a removed one ends this destination.
                    ListenerInfo info = (ListenerInfo) mgr._msgListeners.get(destination);
                    if (info == null)
                        break;
                    selector = info.getSelector();
                    type = info.getType();
                    listener = info.getMsgListener();
                }
                SimpleMessage msg;
                try {
                    // A failed receive, already reported by throwError, moves on to the next
                    // destination; null means none waits.
                    msg = mgr.getMessageNoWait(destination, mgr.getMode(), selector);
                } catch (QAExceptionImpl e) {
                    // already logged by throwError
                    break;
                }
                if (msg == null)
                    break;
                try {
                    if (type == 1)
                        ((QAMessageListener) listener).onMessage(msg);
                    else
                        ((QAMessageListener2) listener).onMessage(mgr, msg);
                } catch (RuntimeException e) {
                    // A listener's runtime exception is logged with code 1008, and delivery goes
                    // on with the next message.
                    mgr.logError(ResMan.getString("IDS_QANYLIB_LISTENER_ERROR", destination),
                            e.toString(), 1008);
                }
            }
        }
    }
}
