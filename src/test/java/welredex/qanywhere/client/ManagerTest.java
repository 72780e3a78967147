/*
 * Each test opens managers through the StoreCase helpers on a fresh store, puts text messages and
 * checks what later gets see. Many tests close one manager and open a second on the same store,
 * because whether a message survives depends on the open mode, acknowledgement, commit or rollback
 * and the delivery limit. Observing through a second manager shows the store's state rather than
 * one manager's memory. StoreCase closes every manager again after each test.
 */
package welredex.qanywhere.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Opening and closing managers, the three acknowledgement modes, the delivery limit and logging.
 */
public class ManagerTest extends StoreCase {

    public ManagerTest(String type) {
        super(type);
    }

    @Test
    public void openReOpenAndClose() throws Exception {
        QAManager m = open(0, "COMPRESSION_LEVEL", "0", "RECEIVER_INTERVAL", "1000");
        // reOpen on a manager that is already open must leave it usable: the put and get below go
        // through the same object.
        m.reOpen();
        put(m, "q", "after reopen");
        assertEquals("after reopen", body(m.getMessageNoWait("q")));
        m.close();
        // Any call after close is expected to fail with code 1021 and exactly this message text.
        try {
            m.getMessageNoWait("q");
            fail();
        } catch (QAException e) {
            assertEquals(1021, e.getErrorCode());
            assertEquals("The manager is not open", e.getMessage());
        }
    }

    @Test
    public void badPropertyValuesFailOpen() throws Exception {
        String[][] bad = { { "LOG_LEVEL", "9" }, { "COMPRESSION_LEVEL", "10" },
                { "DATABASE_TYPE", "other" }, { "RECEIVER_INTERVAL", "-1" },
                { "MAX_IN_MEMORY_MESSAGE_SIZE", "x" } };
        // The error may come from setProperty inside configure or from open; assertError only
        // checks that one of them throws 1000.
        for (String[] p : bad)
            assertError(1000, () -> open(0, p[0], p[1]));
        // An unknown property name is rejected by setProperty itself, before any open, and with a
        // different code than a bad value.
        assertError(1010, () -> configure(new welredex.qanywhere.client.j2se.RepositoryManager())
                .setProperty("NO_SUCH", "1"));
    }

    @Test
    public void implicitAcknowledgementTakesTheMessage() throws Exception {
        QAManager m = open(0);
        put(m, "q", "once");
        assertEquals("once", body(m.getMessageNoWait("q")));
        // A second manager on the same store finds nothing, so in mode 0 receiving alone removed
        // the message.
        assertNull(open(0).getMessageNoWait("q"));
    }

    @Test
    public void unacknowledgedMessageIsRedelivered() throws Exception {
        QAManager first = open(1);
        put(first, "q", "a");
        QAMessage msg = first.getMessageNoWait("q");
        assertFalse(msg.getRedelivered());
        assertEquals(1, msg.getIntProperty("ias_DeliveryCount"));
        // Unacknowledged, the message is not handed out twice by the same manager; only a new
        // manager sees it again.
        assertNull(first.getMessageNoWait("q"));
        first.close();

        QAManager second = open(1);
        msg = second.getMessageNoWait("q");
        assertEquals("a", body(msg));
        assertTrue(msg.getRedelivered());
        // On the second delivery the count rises from 1 to 2 and the redelivered flag turns on.
        assertEquals(2, msg.getIntProperty("ias_DeliveryCount"));
        second.acknowledge(msg);
        second.close();
        assertNull(open(1).getMessageNoWait("q"));
    }

    @Test
    public void acknowledgeAllAcknowledgesEveryReceivedMessage() throws Exception {
        QAManager m = open(1);
        put(m, "q", "a");
        put(m, "q", "b");
        assertNotNull(m.getMessageNoWait("q"));
        assertNotNull(m.getMessageNoWait("q"));
        m.acknowledgeAll();
        m.close();
        assertNull(open(1).getMessageNoWait("q"));
    }

    @Test
    public void rollbackReturnsMessagesAndCommitTakesThem() throws Exception {
        QATransactionalManager m = openTx();
        put(m, "q", "t");
        // A put in the transactional manager stays invisible to other managers until commit.
        assertNull("not visible before commit", open(0).getMessageNoWait("q"));
        m.commit();
        assertEquals("t", body(m.getMessageNoWait("q")));
        // Rollback undoes the get, so the same message comes back; the later commit makes the
        // second get final.
        m.rollback();
        assertEquals("t", body(m.getMessageNoWait("q")));
        m.commit();
        assertNull(m.getMessageNoWait("q"));
        assertNull(open(0).getMessageNoWait("q"));
    }

    @Test
    public void deliveryLimitStopsRedelivery() throws Exception {
        QAManager m = open(1);
        m.setIntStoreProperty("ias_MaxDeliveryAttempts", 2);
        put(m, "q", "limited");
        m.close();
        // Trace with the limit at 2: the first open gets count 1 and the second gets count 2, each
        // closing without acknowledging. A third attempt would be a third delivery, so it gets
        // null.
        for (int i = 1; i <= 2; i++) {
            QAManager r = open(1);
            assertEquals(i, r.getMessageNoWait("q").getIntProperty("ias_DeliveryCount"));
            r.close();
        }
        assertNull(open(1).getMessageNoWait("q"));

        // The same manager object is opened again after close and runs into the limit again, this
        // time with reOpen between gets instead of new managers.
        m.open((short) 1);
        put(m, "q", "again");
        for (int i = 1; i <= 2; i++) {
            assertEquals("again", body(m.getMessageNoWait("q")));
            m.reOpen();
        }
        assertNull(m.getMessageNoWait("q"));
        // A null value removes the limit property, as storeProperties shows for other names.
        m.setStringStoreProperty("ias_MaxDeliveryAttempts", null);
        open(1).close();
    }

    @Test
    public void logsWithPasswordMasked() throws Exception {
        File log = File.createTempFile("qalog", ".log");
        log.deleteOnExit();
        QAManager m = configure(new welredex.qanywhere.client.j2se.RepositoryManager(),
                "LOG_FILE", log.getPath(), "LOG_LEVEL", "6");
        // CONNECT_PARAMS is set again after configure, so this password, not the helper's, is the
        // one the log must mask.
        m.setProperty("CONNECT_PARAMS", "eng=" + store + ";uid=ml_qa_user;pwd=Secret9");
        m.open((short) 0);
        String id = put(m, "q", "logged");
        m.getMessageNoWait("q");
        m.close();
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("pwd=****"));
        // Lower-casing catches the password in any letter case.
        assertFalse(text.toLowerCase().contains("secret9"));
        // indexOf and lastIndexOf differ only when the message id occurs at least twice in the
        // log.
        assertTrue(text.indexOf(id) != text.lastIndexOf(id));
    }
}
