/*
 * Wraps one JDBC connection and adds an in-process notification count on top. sendNotification
 * only records the queue name in unsent. commit first commits the JDBC work, then hands each
 * recorded name to every connection in the static open list. There deliver raises that name's
 * pending count and wakes waiters, while rollback discards the recorded names. getNotification
 * waits on its own connection's monitor until its count is positive, then takes one. The event
 * text is never stored, so a notification carries only its count.
 */
package welredex.qanywhere.dbi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One connection to the message store, opened from its connect parameters
 * ("eng=...;uid=...;pwd=...") through the JDBC URL prefix URL_PREFIX, with auto-commit off.
 * <p>
 * It also carries the store's notification queues. A notification sent on one connection is
 * delivered, when that connection commits, to every connection of this process that is open, and
 * each keeps a count of the notifications it has not yet taken with getNotification.
 */
public class QAConnection {

    public static final String URL_PREFIX = "jdbc:msgstore:";

    /**
     * Shared by all instances and guarded by its own monitor. A connection joins in the
     * constructor and leaves in close, so only open connections receive deliveries.
     */
    private static final List open = new ArrayList();

    private final Connection conn;

    /**
     * Maps a queue name to an Integer count of notifications not yet taken, guarded by this
     * connection's monitor.
     */
    private final HashMap pending = new HashMap();

    /**
     * Holds one entry per send since the last commit or rollback, so two sends before a commit
     * deliver two notifications.
     */
    private final List unsent = new ArrayList();

    public QAConnection(String connectParams) throws QASQLException {
        try {
            conn = DriverManager.getConnection(URL_PREFIX + connectParams);
            // With auto-commit off, work becomes visible only at commit, which is also when
            // notifications go out.
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new QASQLException(e);
        }
        // Registration comes only after a successful open, so a failed open never joins the list.
        synchronized (open) {
            open.add(this);
        }
    }

    public Connection getConnection() {
        return conn;
    }

    public void commit() throws QASQLException {
        try {
            // The JDBC commit runs first. If it throws, the names stay in unsent for the next
            // successful commit, unless a rollback clears them.
            conn.commit();
        } catch (SQLException e) {
            throw new QASQLException(e);
        }
        ArrayList names;
        // Names are copied and cleared under one lock, so a send that races this commit goes out
        // with the next commit, not twice.
        synchronized (unsent) {
            names = new ArrayList(unsent);
            unsent.clear();
        }
        // Every open connection gets each name, this one included, and even without
        // createNotificationQueue. Locks are taken in the order open, then each connection.
        // Example: with three open connections and two sends of q, each count for q rises by 2.
        synchronized (open) {
            for (int i = 0; i < names.size(); i++)
                for (int j = 0; j < open.size(); j++)
                    ((QAConnection) open.get(j)).deliver((String) names.get(i));
        }
    }

    public void rollback() throws QASQLException {
        // unsent is cleared before the JDBC rollback, so the recorded sends are dropped even if
        // that rollback throws.
        synchronized (unsent) {
            unsent.clear();
        }
        try {
            conn.rollback();
        } catch (SQLException e) {
            throw new QASQLException(e);
        }
    }

    public void close() throws QASQLException {
        // The connection leaves the list first, so no delivery reaches it after this point, even
        // if the JDBC close then fails.
        synchronized (open) {
            open.remove(this);
        }
        try {
            conn.close();
        } catch (SQLException e) {
            throw new QASQLException(e);
        }
    }

    /**
     * Starts the named queue of this connection with no notification waiting.
     */
    public synchronized void createNotificationQueue(String name) throws QASQLException {
        pending.put(name, new Integer(0));
    }

    public synchronized void destroyNotificationQueue(String name) throws QASQLException {
        pending.remove(name);
        // Wakes waiters on this connection. They see count 0 for the removed name and keep waiting
        // until their timeout.
        notifyAll();
    }

    /**
     * Sends one notification to the named queue when this connection commits.
     */
    public void sendNotification(String name, String event) throws QASQLException {
        synchronized (unsent) {
            unsent.add(name);
        }
    }

    /**
     * Takes one notification from the named queue, waiting up to timeout milliseconds for it;
     * returns whether one came.
     */
    public synchronized boolean getNotification(String name, int timeout) throws QASQLException {
        // A timeout of 0 or less returns at once with whatever is pending, unlike Object.wait(0),
        // which waits without limit.
        long end = System.currentTimeMillis() + timeout;
        for (;;) {
            int count = count(name);
            if (count > 0) {
                pending.put(name, new Integer(count - 1));
                return true;
            }
            // The remaining time is recomputed after every wake-up, so wake-ups meant for other
            // queues don't extend the total wait.
            long remain = end - System.currentTimeMillis();
            if (remain <= 0)
                return false;
            try {
                wait(remain);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }

    private synchronized void deliver(String name) {
        // Called only from commit while open is held. A notification that arrives with nobody
        // waiting is kept in the count.
        pending.put(name, new Integer(count(name) + 1));
        notifyAll();
    }

    private int count(String name) {
        Integer n = (Integer) pending.get(name);
        // Callers hold this connection's monitor. A name that is absent counts as 0.
        return n == null ? 0 : n.intValue();
    }
}
