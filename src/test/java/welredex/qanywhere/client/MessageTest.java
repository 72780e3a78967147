/*
 * Builds text and binary messages, puts them through managers opened on a fresh store and compares
 * everything that comes back. Small helpers make repeatable bodies and read them back in chunks.
 * The same body can therefore be checked whole through getText or piece by piece through readText
 * and readBinary. MAX_IN_MEMORY_MESSAGE_SIZE, COMPRESSION_LEVEL and an ias_MaxUploadSize row
 * written straight into the store choose which store paths a body takes.
 */
package welredex.qanywhere.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

/**
 * Text and binary messages put and got back whole: headers, properties, large, split and
 * compressed bodies.
 */
public class MessageTest extends StoreCase {

    public MessageTest(String type) {
        super(type);
    }

    private static String longText(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; b.length() < n; i++)
            b.append("line ").append(i).append(" \u00e9\u20ac; ");
        return b.substring(0, n);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with n gives the same bytes on every run for a given length.
        new Random(n).nextBytes(b);
        return b;
    }

    private static String readAllText(QATextMessage msg) throws QAException {
        return readAllText(msg, 333);
    }

    private static String readAllText(QATextMessage msg, int size) throws QAException {
        StringBuilder b = new StringBuilder();
        // The loop ends only when readText gives null, so an empty string in the middle would not
        // stop it.
        for (String s; (s = msg.readText(size)) != null;)
            b.append(s);
        return b.toString();
    }

    private static byte[] readAllBinary(QABinaryMessage msg) throws QAException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[250];
        // Stops when readBinary gives 0 or less, copying the n bytes it filled on each turn.
        for (int n; (n = msg.readBinary(buf)) > 0;)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void textMessageKeepsBodyHeadersAndProperties() throws Exception {
        QAManager m = open(0);
        QATextMessage msg = text(m, "hello \u00e9");
        msg.setPriority(7);
        msg.setReplyToAddress("other\\replies");
        msg.setInReplyToID("ID:earlier");
        msg.setStringProperty("color", "red");
        msg.setIntProperty("size", 3);
        msg.setLongProperty("big", 1L << 40);
        msg.setBooleanProperty("flag", true);
        // A 60 second time to live gives the message an expiration later than now, which is
        // checked below.
        m.putMessageTimeToLive("q", msg, 60000);

        QATextMessage got = (QATextMessage) m.getMessageTimeout("q", 1000);
        assertEquals("hello \u00e9", got.getText());
        assertEquals(msg.getMessageID(), got.getMessageID());
        // The received address is qualified with the store id and a backslash.
        assertEquals(store + "\\q", got.getAddress());
        assertEquals(7, got.getPriority());
        assertEquals("other\\replies", got.getReplyToAddress());
        assertEquals("ID:earlier", got.getInReplyToID());
        assertEquals("red", got.getStringProperty("color"));
        assertEquals(3, got.getIntProperty("size"));
        assertEquals(1L << 40, got.getLongProperty("big"));
        assertTrue(got.getBooleanProperty("flag"));
        assertEquals(msg.getTimestamp(), got.getTimestamp());
        assertTrue(got.getExpiration().getTime() > System.currentTimeMillis());
        assertEquals(store, got.getStringProperty("ias_Originator"));
        // The first get removed the message, so a short wait finds nothing.
        assertNull(m.getMessageTimeout("q", 200));

        // readText still starts at the beginning after getText has read the whole body.
        assertEquals("hello \u00e9", got.readText(Integer.MAX_VALUE));

        QATextMessage reused = text(m, "");
        reused.reset();
        // An empty body reads as an empty string on the first read, not as null.
        assertEquals("", reused.readText(5));
        reused.clearBody();
        reused.setText("n\uD83D\uDE00w");
        reused.reset();
        assertEquals("n\uD83D\uDE00", reused.readText(2));
        assertEquals("w", reused.readText(2));
    }

    @Test
    public void binaryMessageKeepsBody() throws Exception {
        QAManager m = open(0);
        QABinaryMessage msg = m.createBinaryMessage();
        byte[] data = bytes(700);
        // The two writes append: 300 bytes, then 400, give one 700-byte body.
        msg.writeBinary(data, 0, 300);
        msg.writeBinary(data, 300, 400);
        msg.setStringProperty("kind", "bin");
        m.putMessage("q", msg);
        QABinaryMessage got = (QABinaryMessage) m.getMessageNoWait("q");
        assertEquals(700, got.getBodyLength());
        assertEquals("bin", got.getStringProperty("kind"));
        assertArrayEquals(data, readAllBinary(got));
    }

    @Test
    public void largeBodiesAreStreamedFromTheStore() throws Exception {
        String big = longText(5000);
        byte[] data = bytes(5000);
        // With a 1000 limit, the 5000-char text and the 5000-byte binary both exceed the in-memory
        // size. Reading the text 1000 chars at a time takes five chunks.
        QAManager m = open(1, "MAX_IN_MEMORY_MESSAGE_SIZE", "1000");
        put(m, "q", big);
        QABinaryMessage bin = m.createBinaryMessage();
        bin.writeBinary(data, 0, data.length);
        m.putMessage("q", bin);
        assertEquals(big, readAllText((QATextMessage) m.getMessageNoWait("q"), 1000));
        assertArrayEquals(data, readAllBinary((QABinaryMessage) m.getMessageNoWait("q")));
        // longText(999) puts the surrogate pair at positions 999 and 1000, straddling the 1000
        // boundary, so streaming must not split it.
        String emoji = longText(999) + "\uD83D\uDE00" + longText(1000);
        put(m, "q", emoji);
        assertEquals(emoji, readAllText((QATextMessage) m.getMessageNoWait("q"), 1000));

        QATransactionalManager t = openTx("MAX_IN_MEMORY_MESSAGE_SIZE", "1000");
        put(t, "tq", big);
        t.commit();
        // One readText with no practical bound returns the whole streamed body at once.
        assertEquals(big, readAllText((QATextMessage) t.getMessageNoWait("tq"), Integer.MAX_VALUE));

        QAManager implicit = open(0, "MAX_IN_MEMORY_MESSAGE_SIZE", "1000");
        put(implicit, "iq", big);
        // Mode 0 refuses to get a body larger than the in-memory size, failing with 1012, while
        // mode 1 and the transactional manager above stream it.
        assertError(1012, () -> implicit.getMessageNoWait("iq"));
    }

    @Test
    public void splitAndCompressedBodiesComeBackWhole() throws Exception {
        open(0).close();
        // This 256 ias_MaxUploadSize row is written before m is opened, so the 3000-char and
        // 3000-byte bodies below are stored in parts.
        agentSql("insert into ml_qa_user_group.ml_qa_global_props_client (Name, Value)"
                + " values ('ias_MaxUploadSize', '256')");
        String big = longText(3000);
        byte[] data = bytes(3000);
        QAManager m = open(0);
        put(m, "q", big);
        QABinaryMessage bin = m.createBinaryMessage();
        bin.writeBinary(data, 0, data.length);
        m.putMessage("q", bin);
        assertEquals(big, body(m.getMessageNoWait("q")));
        assertArrayEquals(data, readAllBinary((QABinaryMessage) m.getMessageNoWait("q")));
        // Each body stored in parts came back as one message, and nothing else remains.
        assertNull(m.getMessageNoWait("q"));

        QAManager z = open(0, "COMPRESSION_LEVEL", "9");
        put(z, "z", big);
        assertEquals(big, body(z.getMessageNoWait("z")));
        QATextMessage twice = text(z, big);
        // The same message object is put twice, first through z, which compresses, then through m,
        // which sets no compression level. The copy got from m must still read back whole.
        z.putMessage("z", twice);
        m.putMessage("plain", twice);
        assertEquals(big, body(m.getMessageNoWait("plain")));

        QAManager streamed = open(1, "MAX_IN_MEMORY_MESSAGE_SIZE", "500");
        put(streamed, "s", big);
        // Queue s now holds three bodies: streamed's own text, and z's compressed text and binary.
        // All are read back through the streaming manager in mode 1 with a 500 limit.
        put(z, "s", big);
        bin = z.createBinaryMessage();
        bin.writeBinary(data, 0, data.length);
        z.putMessage("s", bin);
        assertEquals(big, readAllText((QATextMessage) streamed.getMessageNoWait("s")));
        assertEquals(big, readAllText((QATextMessage) streamed.getMessageNoWait("s")));
        QABinaryMessage got = (QABinaryMessage) streamed.getMessageNoWait("s");
        assertEquals(data.length, got.getBodyLength());
        assertArrayEquals(data, readAllBinary(got));
    }
}
