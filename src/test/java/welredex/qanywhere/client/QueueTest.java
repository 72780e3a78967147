/*
 * Exercises how managers find messages, both without removing them and by removing them. It covers
 * selectors over properties and headers, browsing by store, queue, address and id, cancelling,
 * queue depths, store properties and the sync flag. Local helpers put messages carrying color,
 * size and priority, and turn enumerations or repeated selector gets into body lists. Several
 * tests read or write store tables directly through agentSql, either to set up an upload size or
 * to check what a manager left behind.
 */
package welredex.qanywhere.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

/**
 * Selectors, browsing, cancelling, queue depths, store properties and the sync flag.
 */
public class QueueTest extends StoreCase {

    public QueueTest(String type) {
        super(type);
    }

    /**
     * Puts a text message carrying the properties the selectors test, and returns its id for later
     * browse or cancel calls.
     */
    private String put(QAManager m, String queue, String body, String color, int size, int priority)
            throws QAException {
        QATextMessage msg = text(m, body);
        msg.setStringProperty("color", color);
        msg.setIntProperty("size", size);
        msg.setPriority(priority);
        m.putMessage(queue, msg);
        return msg.getMessageID();
    }

    /**
     * Consumes the enumeration; every element must be a text message, since body casts it.
     */
    private static List<String> bodies(Enumeration e) throws QAException {
        List<String> list = new ArrayList<String>();
        while (e.hasMoreElements())
            list.add(body((QAMessage) e.nextElement()));
        return list;
    }

    /**
     * Unlike browsing, each get removes the matched message, so this drains every match and stops
     * at the first null.
     */
    private List<String> select(QAManager m, String queue, String rule) throws QAException {
        List<String> list = new ArrayList<String>();
        for (QAMessage msg; (msg = m.getMessageBySelectorNoWait(queue, rule)) != null;)
            list.add(body(msg));
        return list;
    }

    @Test
    public void selectorsPickMatchingMessagesInQueueOrder() throws Exception {
        QAManager m = open(0);
        put(m, "q", "red5", "red", 5, 4);
        put(m, "q", "red2", "red", 2, 4);
        put(m, "q", "blue9", "blue", 9, 4);
        put(m, "q", "red7", "red", 7, 4);
        put(m, "q", "urgent", "gr'een", 1, 9);
        // browseMessagesBySelector takes no queue, and here q is the only queue. Browsing first
        // leaves red5 and red7 in place for the select below.
        assertEquals(Arrays.asList("red5", "red7"),
                bodies(m.browseMessagesBySelector("color = 'red' AND size > 3")));
        assertEquals(Arrays.asList("red5", "red7"), select(m, "q", "color = 'red' AND size > 3"));
        // ias_Priority matches the priority header, so only the message put with priority 9
        // qualifies.
        assertEquals(Collections.singletonList("urgent"), select(m, "q", "ias_Priority > 5"));
        assertNull(m.getMessageBySelectorNoWait("q", "color = 'none'"));
        // A selector cut off after = is a syntax error with code 1023, not a null result.
        assertError(1023, () -> m.getMessageBySelectorNoWait("q", "color = "));
        // After the two selects only red2 and blue9 remain, in put order.
        assertEquals(Arrays.asList("red2", "blue9"), bodies(m.browseMessagesByQueue("q")));
    }

    @Test
    public void selectorOperators() throws Exception {
        open(0).close();
        agentSql("insert into ml_qa_user_group.ml_qa_global_props_client (Name, Value)"
                + " values ('ias_MaxUploadSize', '10')");
        QAManager m = open(0);
        put(m, "q", "a", "red", 1, 4);
        put(m, "q", "b", "it's", 2, 4);
        put(m, "q", "c", "blue", 3, 4);
        QATextMessage split = text(m, "a body in parts");
        split.setPriority(9);
        m.putMessage("q", split);
        // AND binds tighter than OR. In the first case c has size 3 but fails color = 'x', so only
        // a matches; if OR came first, nothing would. The split message has no color or size, so
        // NOT LIKE and the size comparisons leave it out. 'it''s' doubles the quote to match the
        // value it's.
        String[][] cases = { { "color = 'red' OR size = 3 AND color = 'x'", "a" },
                { "ias_Priority = 9 OR color = 'x'", "a body in parts" },
                { "(color = 'red' OR size = 3) AND NOT color = 'red'", "c" },
                { "color LIKE 'bl%'", "c" }, { "color NOT LIKE '%e%'", "b" },
                { "color = 'it''s'", "b" }, { "size >= 2 AND size <> 3", "b" },
                { "size <= 1", "a" }, { "missing IS NULL AND size < 2", "a" },
                { "color IS NOT NULL AND missing IS NOT NULL", "" } };
        // The case text is the assertion message, and an empty expectation means no message
        // matched.
        for (String[] c : cases)
            assertEquals(c[0], c[1], String.join(",", bodies(m.browseMessagesBySelector(c[0]))));
        // Unbalanced parentheses, an unclosed literal, an unknown character and a leading AND must
        // each fail with 1023.
        for (String bad : new String[] { "(color = 'red'", "color = 'red')", "color = 'red",
                "color = # 1", "AND size = 1" })
            assertError(1023, () -> m.browseMessagesBySelector(bad));
    }

    @Test
    public void browsingLeavesMessagesInTheirQueues() throws Exception {
        QAManager m = open(0);
        String id = put(m, "q1", "one");
        put(m, "q1", "two");
        put(m, "q2", "three");
        // browseMessages with no argument spans both queues in put order.
        assertEquals(Arrays.asList("one", "two", "three"), bodies(m.browseMessages()));
        assertEquals(Arrays.asList("one", "two"), bodies(m.browseMessagesByQueue("q1")));
        // The address form is the store id, a backslash and the queue name.
        assertEquals(Arrays.asList("three"), bodies(m.browseMessages(store + "\\q2")));
        assertEquals(Arrays.asList("one"), bodies(m.browseMessagesByID(id)));
        // The browses removed nothing, so the first messages are still there to get.
        assertEquals("one", body(m.getMessageNoWait("q1")));
        assertEquals("three", body(m.getMessageNoWait("q2")));
    }

    @Test
    public void cancelOnlyUnsentMessages() throws Exception {
        QAManager m = open(0);
        // other\q names a queue outside this store, and the test expects this message in the depth
        // filtered by 2.
        String out = put(m, "other\\q", "outgoing");
        assertEquals(1, m.getQueueDepth((short) 2));
        assertTrue(m.cancelMessage(out));
        assertEquals(0, m.getQueueDepth((short) 2));
        assertFalse(m.cancelMessage("ID:unknown"));
        String local = put(m, "q", "local");
        m.getMessageNoWait("q");
        // A local message that was already received cannot be cancelled: error 1019.
        assertError(1019, () -> m.cancelMessage(local));

        agentSql("insert into ml_qa_user_group.ml_qa_global_props_client (Name, Value)"
                + " values ('ias_MaxUploadSize', '10')");
        // reOpen follows the new upload size of 10, so the next outgoing body is put in parts.
        m.reOpen();
        String split = put(m, "other\\q", "a body in parts");
        String seqnos = "select count(distinct Seqno) from ml_qa_user_group.ml_qa_delivery_client";
        Object before = agentSql(seqnos);
        assertTrue(m.cancelMessage(split));
        // Cancelling the split message must leave the number of distinct Seqno values in the
        // delivery table unchanged. agentSql returns the count, and the two counts are compared as
        // Objects.
        assertEquals(before, agentSql(seqnos));
    }

    @Test
    public void browsedMessagesCarryTheirStatus() throws Exception {
        QAManager m = open(0);
        put(m, "q", "received");
        put(m, "q", "waiting");
        m.cancelMessage(put(m, "other\\q", "cancelled"));
        m.getMessageNoWait("q");
        List<Integer> statuses = new ArrayList<Integer>();
        for (Enumeration e = m.browseMessages(); e.hasMoreElements();)
            statuses.add(((QAMessage) e.nextElement()).getIntProperty("ias_Status"));
        // Browse follows put order, so each expected value belongs to the message put in the same
        // position.
        assertEquals(Arrays.asList(20, 1, 40), statuses);

        QAManager streamed = open(1, "MAX_IN_MEMORY_MESSAGE_SIZE", "10");
        String id = put(streamed, "other\\q", "a text over the limit");
        streamed.cancelMessage(id);
        QAMessage cancelled = (QAMessage) streamed.browseMessagesByID(id).nextElement();
        // A cancelled message whose body was over the limit of 10 gives null from its first
        // readText.
        assertNull(((QATextMessage) cancelled).readText(100));
    }

    @Test
    public void queueDepths() throws Exception {
        QAManager m = open(0);
        put(m, "q", "a");
        put(m, "q", "b");
        put(m, "other\\q", "c");
        // Two messages sit on q and one is outgoing. The calls with a named queue show filter 3
        // counting the q messages and filter 2 the outgoing one; filters 1 and 0 give 0 and 1.
        assertEquals(2, m.getQueueDepth((short) 3));
        assertEquals(2, m.getQueueDepth("q", (short) 3));
        assertEquals(1, m.getQueueDepth((short) 2));
        assertEquals(1, m.getQueueDepth("other\\q", (short) 2));
        assertEquals(0, m.getQueueDepth((short) 1));
        assertEquals(1, m.getQueueDepth((short) 0));
        m.getMessageNoWait("q");
        // The receive drops the q count from 2 to 1.
        assertEquals(1, m.getQueueDepth("q", (short) 3));
    }

    @Test
    public void storeProperties() throws Exception {
        QAManager m = open(0);
        m.setBooleanStoreProperty("b", true);
        m.setIntStoreProperty("i", 42);
        m.setDoubleStoreProperty("d", 1.5);
        m.setStoreProperty("s", "text");
        assertTrue(m.getBooleanStoreProperty("b"));
        // A boolean true reads back as the string 1.
        assertEquals("1", m.getStringStoreProperty("b"));
        assertEquals(42, m.getIntStoreProperty("i"));
        assertEquals(1.5, m.getDoubleStoreProperty("d"), 0);
        assertEquals("text", m.getStoreProperty("s"));
        // A null value deletes the property, so propertyExists turns false.
        m.setStringStoreProperty("s", null);
        assertFalse(m.propertyExists("s"));
        assertTrue(Collections.list(m.getStorePropertyNames()).containsAll(Arrays.asList("b", "i", "d")));
        m.setStringStoreProperty("device.Type", "phone");
        m.setStringStoreProperty("phone.color", "black");
        // device.color resolves through device.Type: its value, phone, is used as the prefix, and
        // phone.color holds black.
        assertEquals("black", m.getStringStoreProperty("device.color"));
        assertFalse(m.propertyExists("nothing"));
        // Code 1026 is expected both for b.x and for reading the text phone as an int.
        assertError(1026, () -> m.getIntStoreProperty("b.x"));
        assertError(1026, () -> m.getIntStoreProperty("device.Type"));
        // Names starting with ias_ cannot be set through this call and fail with 1027.
        assertError(1027, () -> m.setStringStoreProperty("ias_Mine", "1"));

        String table = "ml_qa_user_group.ml_qa_global_props_client";
        String progress = " where Name = 'ias_Stored_End_Progress'";
        // A new store is created with ias_Stored_End_Progress at 0. Setting a property must still
        // work when that row holds null and when it is gone.
        agentSql("update " + table + " set Value = null" + progress);
        m.setStringStoreProperty("s", "after null progress");
        agentSql("delete from " + table + progress);
        m.setStringStoreProperty("s", "without progress");
        assertEquals("without progress", m.getStringStoreProperty("s"));
    }

    @Test
    public void putAndTriggerRaiseTheSyncFlag() throws Exception {
        QAManager m = open(0);
        String flag = "select Sync_flag from ml_qa_user_group.ml_qaagent_sync_status";
        // Sync_flag starts at 0 in a new store, as seeded on creation.
        assertEquals(0, ((Number) agentSql(flag)).intValue());
        m.triggerSendReceive();
        assertEquals(1, ((Number) agentSql(flag)).intValue());
        put(m, "other\\q", "out");
        // The outgoing put ORs another bit onto the 1 left by triggerSendReceive, giving 3.
        assertEquals(3, ((Number) agentSql(flag)).intValue());
    }
}
