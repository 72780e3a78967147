/*
 * Parameterized base for the store tests: JUnit runs every subclass test once per store type. Each
 * instance gets its own store name, so every test starts from an empty store. Helpers configure
 * managers with that store's connection and type, open them in a given mode or as transactional,
 * build and put text messages, check error codes and run raw SQL alongside the manager. Every
 * configured manager is recorded and closed after the test.
 */
package welredex.qanywhere.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import welredex.qanywhere.client.j2se.RepositoryManager;
import welredex.qanywhere.client.j2se.RepositoryTransactionalManager;

/**
 * Runs each test on both store types, every test on a new store of the stand-in (stubs/).
 */
@RunWith(Parameterized.class)
public abstract class StoreCase {

    /**
     * This counter is shared by all instances and bumped under the class lock, so two instances
     * never get the same number.
     */
    private static int stores;

    @Parameters(name = "{0}")
    public static Collection<Object[]> storeTypes() {
        return Arrays.asList(new Object[][] { { "sqlanywhere" }, { "ultralite" } });
    }

    protected final String type;

    protected final String store;

    private final List<QAManagerBase> opened = new ArrayList<QAManagerBase>();

    protected StoreCase(String type) {
        this.type = type;
        synchronized (StoreCase.class) {
            // Example: the third instance made, if it is for ultralite, gets t3u followed by the
            // nanoTime digits. The driver creates a fresh in-memory store for each new name.
            store = "t" + (++stores) + type.charAt(0) + System.nanoTime();
        }
    }

    @After
    public void closeAll() throws Exception {
        // This covers every manager that configure returned, whether it was opened or not, and
        // even if the test already closed it.
        for (QAManagerBase m : opened)
            m.close();
    }

    /** A manager on this test's store, its properties set, not yet opened. */
    protected <M extends QAManagerBase> M configure(M m, String... props) throws QAException {
        m.setProperty("CONNECT_PARAMS", "eng=" + store + ";uid=ml_qa_user;pwd=qanywhere");
        m.setProperty("DATABASE_TYPE", type);
        // props are name, value pairs set after the defaults, so a pair can override
        // CONNECT_PARAMS or DATABASE_TYPE; an odd count fails on the last index.
        for (int i = 0; i < props.length; i += 2)
            m.setProperty(props[i], props[i + 1]);
        opened.add(m);
        return m;
    }

    protected QAManager open(int mode, String... props) throws QAException {
        QAManager m = configure(new RepositoryManager(), props);
        m.open((short) mode);
        return m;
    }

    protected QATransactionalManager openTx(String... props) throws QAException {
        QATransactionalManager m = configure(new RepositoryTransactionalManager(), props);
        m.open();
        return m;
    }

    protected QATextMessage text(QAManagerBase m, String body) throws QAException {
        QATextMessage msg = m.createTextMessage();
        msg.setText(body);
        return msg;
    }

    protected String put(QAManagerBase m, String queue, String body) throws QAException {
        QATextMessage msg = text(m, body);
        m.putMessage(queue, msg);
        return msg.getMessageID();
    }

    protected static String body(QAMessage msg) throws QAException {
        // Null stays null, so assertions on an empty queue read naturally; a binary message fails
        // the cast.
        return msg == null ? null : ((QATextMessage) msg).getText();
    }

    protected static void assertError(int code, Call call) {
        try {
            call.run();
            // fail throws AssertionError, which is not a QAException and so passes through the
            // catch; any other exception also escapes.
            fail("no error " + code);
        } catch (QAException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    protected interface Call {
        void run() throws QAException;
    }

    /** Runs SQL on the store as the agent would, through the stand-in; a query's first value. */
    protected Object agentSql(String sql) throws SQLException {
        // Each call opens a fresh connection and always closes it. It returns null for statements
        // without a result set and for empty results.
        Connection c = DriverManager.getConnection("jdbc:msgstore:eng=" + store);
        try {
            Statement s = c.createStatement();
            if (!s.execute(sql))
                return null;
            ResultSet rs = s.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            c.close();
        }
    }
}
