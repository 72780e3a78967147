/*
 * Tests a manager's listener thread and cross-manager wake-ups. Each instance receives a store
 * type, passed on to StoreCase, which also supplies open, put and body. Results cross threads
 * through a blocking queue or a Future with a bounded wait, so a missing message fails the test
 * instead of hanging it.
 */
package welredex.qanywhere.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Listeners called by the background thread, and receivers woken by another manager's put.
 */
public class ListenerTest extends StoreCase {

    public ListenerTest(String type) {
        super(type);
    }

    private static String next(BlockingQueue<String> got) throws InterruptedException {
        // Waits up to 10 seconds and returns null if nothing came, which then fails the
        // assertEquals.
        return got.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void listenersReceiveUntilStoppedAndCloseEndsTheThread() throws Exception {
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        final QAManager m = open(0);
        QAManager sender = open(0);
        // Both listener kinds are set before start(). The second also checks that it is handed the
        // manager it was registered on.
        m.setMessageListener("q", msg -> got.add(read(msg)));
        m.setMessageListener2("q2", (mgr, msg) -> got.add(mgr == m ? read(msg) : "wrong"));
        m.start();
        put(sender, "q", "one");
        assertEquals("one", next(got));
        put(sender, "q2", "two");
        assertEquals("two", next(got));

        // After stop, a put must stay undelivered for 1.5 seconds. After start, that same message
        // arrives, so stopping does not drop it.
        m.stop();
        put(sender, "q", "three");
        assertNull(got.poll(1500, TimeUnit.MILLISECONDS));
        m.start();
        assertEquals("three", next(got));

        // close must return within 5 seconds, which shows that the listener thread ends promptly.
        long t = System.currentTimeMillis();
        m.close();
        assertTrue(System.currentTimeMillis() - t < 5000);
    }

    /**
     * Turns a body-read failure into text, so the listener never throws and the mismatch shows up
     * in assertEquals.
     */
    private static String read(QAMessage msg) {
        try {
            return body(msg);
        } catch (QAException e) {
            return e.toString();
        }
    }

    @Test
    public void putsGoThroughWhileAnotherThreadWaitsOnTheSameManager() throws Exception {
        final QAManager m = open(0);
        final AtomicBoolean done = new AtomicBoolean();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Future<Object> waiter = pool.submit(new Callable<Object>() {
                public Object call() throws Exception {
                    while (!done.get())
                        m.getMessageTimeout("empty", 5);
                    return null;
                }
            });
            for (int i = 0; i < 100; i++)
                put(m, "q", "m" + i);
            done.set(true);
            // get rethrows any exception from the waiter, so a failure there fails this test.
            waiter.get(5, TimeUnit.SECONDS);
        } finally {
            pool.shutdownNow();
        }
        assertEquals(100, m.getQueueDepth("q", (short) 3));
    }

    @Test
    public void blockedReceiverIsWokenByAPutFromAnotherManager() throws Exception {
        final QAManager receiver = open(0);
        QAManager sender = open(0);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Future<String> blocking = pool.submit(new Callable<String>() {
                public String call() throws Exception {
                    return body(receiver.getMessage("q"));
                }
            });
            // The sleep gives the receiver time to block in getMessage before the other manager's
            // put, so the test exercises the wake-up path.
            Thread.sleep(500);
            put(sender, "q", "wake");
            assertEquals("wake", blocking.get(5, TimeUnit.SECONDS));
        } finally {
            // shutdownNow interrupts a receiver that is still blocked after a failed assertion.
            pool.shutdownNow();
        }
    }
}
