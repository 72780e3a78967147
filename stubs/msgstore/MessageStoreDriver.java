/*
 * Stand-in for the message store's database server and its JDBC driver, which cannot be had
 * here: a driver for "jdbc:msgstore:<connect parameters>" that hands on to an in-memory H2
 * database named by the eng= parameter. Used by the tests and the example only.
 */
package msgstore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JDBC driver of the message store stand-in. On the first connect to a store name it creates the
 * store from the main schema file, seeds the agent's sync status row and ias_Stored_End_Progress,
 * and defines the store's procedures as aliases of the static methods below. Its connections
 * rewrite the store SQL that H2 lacks and wake wait-hook callers on commit.
 */
public class MessageStoreDriver implements Driver {

    private static final String PREFIX = "jdbc:msgstore:";

    private static final String SCHEMA = "/welredex/qanywhere/messagestore.sql";

    /** H2 settings: kept alive, LIKE without escape character, Value usable as a column name. */
    private static final String H2_SETTINGS = ";DB_CLOSE_DELAY=-1;DEFAULT_ESCAPE=;NON_KEYWORDS=VALUE";

    /** Methods whose first argument is SQL text. */
    private static final String SQL_METHODS =
            " prepareStatement prepareCall nativeSQL execute executeQuery executeUpdate executeLargeUpdate addBatch ";

    private static final Pattern LITERAL = Pattern.compile("'[^']*(?:''[^']*)*'");

    private static final Pattern CURRENT_TIMESTAMP = Pattern.compile("(?i)\\bcurrent\\s+timestamp\\b");

    private static final Pattern BIT_AND = Pattern.compile("([A-Za-z_][\\w.]*)\\s*&\\s*(-?\\d+)");

    private static final Pattern BIT_OR = Pattern.compile("([A-Za-z_][\\w.]*)\\s*\\|(?!\\|)\\s*(-?\\d+)");

    private static final Set created = new HashSet();

    private static final Object commits = new Object();

    private static long commitCount;

    /**
     * Per thread: the commit count at its last return from the wait hook, moved on by its own
     * commits while no other commit came between.
     */
    private static final ThreadLocal seen = new ThreadLocal() {
        protected Object initialValue() {
            return new long[] {-1};
        }
    };

    static {
        try {
            DriverManager.registerDriver(new MessageStoreDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String eng = "qanywhere";
        // Only eng= is read from the URL; uid, pwd, the other parameters and info are ignored
        // here, so any user and password connect, unlike a real database server, which checks
        // them.
        String[] params = url.substring(PREFIX.length()).split(";");
        for (int i = 0; i < params.length; i++) {
            int eq = params[i].indexOf('=');
            if (eq > 0 && params[i].substring(0, eq).trim().equalsIgnoreCase("eng")
                    && params[i].substring(eq + 1).trim().length() > 0)
                eng = params[i].substring(eq + 1).trim();
        }
        // Each eng name maps to one in-memory H2 database that lives only as long as the JVM,
        // unlike the real store, which keeps its data on disk.
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + eng + H2_SETTINGS);
        synchronized (created) {
            if (!created.contains(eng)) {
                try {
                    createStore(conn, eng);
                } catch (SQLException e) {
                    conn.close();
                    throw e;
                }
                created.add(eng);
            }
        }
        return (Connection) wrap(conn, Connection.class);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** newid(): a new unique id. */
    public static String newId() {
        return UUID.randomUUID().toString();
    }

    /** uuidtostr(id): the id as text (newid already gives text). */
    public static String uuidToStr(String id) {
        return id;
    }

    /** ml_qa_user_group.ml_qa_update_sync_status(flag): ORs flag into Sync_flag. */
    public static void updateSyncStatus(Connection conn, int flag) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(
                "UPDATE ml_qa_user_group.ml_qaagent_sync_status SET Sync_flag = BITOR(Sync_flag, CAST(? AS INT))");
        try {
            ps.setInt(1, flag);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * ml_qa_user_group.ml_qa_client_wait_hook(name, timeout): returns at once when another commit
     * was made since the caller last looked, else waits up to timeout ms for one.
     */
    public static void waitHook(String name, int timeout) throws InterruptedException {
        synchronized (commits) {
            long[] last = (long[]) seen.get();
            long end = System.currentTimeMillis() + timeout;
            for (long left = timeout; commitCount == last[0] && left > 0;
                    left = end - System.currentTimeMillis())
                commits.wait(left);
            last[0] = commitCount;
        }
    }

    private static void createStore(Connection conn, String eng) throws SQLException {
        Statement st = conn.createStatement();
        try {
            InputStream in = MessageStoreDriver.class.getResourceAsStream(SCHEMA);
            if (in == null)
                throw new SQLException("Schema file not found: " + SCHEMA);
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer sql = new StringBuffer();
                for (String line; (line = r.readLine()) != null;) {
                    if (line.trim().startsWith("--"))
                        continue;
                    sql.append(line).append('\n');
                    if (line.trim().endsWith(";")) {
                        String s = sql.toString().trim();
                        st.execute(rewrite(s.substring(0, s.length() - 1)));
                        sql.setLength(0);
                    }
                }
                if (sql.toString().trim().length() > 0)
                    st.execute(rewrite(sql.toString()));
            } finally {
                in.close();
            }
            String cls = MessageStoreDriver.class.getName();
            st.execute("CREATE ALIAS uuidtostr FOR '" + cls + ".uuidToStr'");
            st.execute("CREATE ALIAS newid FOR '" + cls + ".newId'");
            st.execute("CREATE ALIAS ml_qa_user_group.ml_qa_update_sync_status FOR '" + cls
                    + ".updateSyncStatus'");
            st.execute("CREATE ALIAS ml_qa_user_group.ml_qa_client_wait_hook FOR '" + cls
                    + ".waitHook'");
            PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO ml_qa_user_group.ml_qaagent_sync_status (Ml_user, Sync_flag) VALUES (?, 0)");
            ps.setString(1, eng);
            ps.executeUpdate();
            ps.close();
            ps = conn.prepareStatement(
                    "INSERT INTO ml_qa_user_group.ml_qa_global_props_client (Name, Value) VALUES (?, ?)");
            ps.setString(1, "ias_Stored_End_Progress");
            ps.setString(2, "0");
            ps.executeUpdate();
            ps.close();
        } catch (IOException e) {
            throw new SQLException(e);
        } finally {
            st.close();
        }
    }

    /**
     * Rewrites, outside string literals: current timestamp to LOCALTIMESTAMP, name &amp; n to
     * BITAND(name, n) and name | n to BITOR(name, n).
     */
    static String rewrite(String sql) {
        StringBuffer out = new StringBuffer();
        Matcher m = LITERAL.matcher(sql);
        int at = 0;
        while (m.find()) {
            out.append(rewritePart(sql.substring(at, m.start()))).append(m.group());
            at = m.end();
        }
        return out.append(rewritePart(sql.substring(at))).toString();
    }

    private static String rewritePart(String s) {
        s = CURRENT_TIMESTAMP.matcher(s).replaceAll("LOCALTIMESTAMP");
        s = BIT_AND.matcher(s).replaceAll("BITAND($1, $2)");
        return BIT_OR.matcher(s).replaceAll("BITOR($1, $2)");
    }

    private static Object wrap(final Object target, Class type) {
        return Proxy.newProxyInstance(MessageStoreDriver.class.getClassLoader(),
                new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if (args != null && args.length > 0 && args[0] instanceof String
                        && SQL_METHODS.indexOf(" " + name + " ") >= 0)
                    args[0] = rewrite((String) args[0]);
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (name.equals("createStatement"))
                    return wrap(result, Statement.class);
                if (name.equals("commit")) {
                    synchronized (commits) {
                        long[] last = (long[]) seen.get();
                        if (last[0] == commitCount)
                            last[0]++;
                        commitCount++;
                        commits.notifyAll();
                    }
                }
                return result;
            }
        });
    }
}
