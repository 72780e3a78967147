/*
 * Exercises a manager end to end against a local message store. It sets the connection parameters
 * and store type, opens in mode 0, and puts two text messages (one with a string property) and a
 * four-byte binary message to the queue example of its own agent. It then prints the local queue
 * depth and drains that queue with non-blocking receives, printing each body. Last it writes and
 * reads back one store property and closes the manager.
 */
import welredex.qanywhere.client.QABinaryMessage;
import welredex.qanywhere.client.QAManager;
import welredex.qanywhere.client.QAMessage;
import welredex.qanywhere.client.QATextMessage;
import welredex.qanywhere.client.j2se.RepositoryManager;

/**
 * Example caller: opens a manager on a new store, puts two text messages and one binary message
 * to a queue of its own agent, gets them back and prints them. Argument: the store type,
 * sqlanywhere (the default) or ultralite.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String type = args.length > 0 ? args[0] : "sqlanywhere";
        QAManager mgr = new RepositoryManager();
        mgr.setProperty("CONNECT_PARAMS", "eng=example;uid=ml_qa_user;pwd=qanywhere");
        mgr.setProperty("DATABASE_TYPE", type);
        // Mode 0 marks each receive received at once, so the loop below needs no acknowledge call.
        mgr.open((short) 0);

        // A destination without a backslash is a queue of this manager's own agent.
        QATextMessage text = mgr.createTextMessage();
        text.setText("Hello");
        mgr.putMessage("example", text);
        text = mgr.createTextMessage();
        text.setText("Hello again");
        text.setStringProperty("color", "blue");
        mgr.putMessage("example", text);
        QABinaryMessage bin = mgr.createBinaryMessage();
        bin.writeBinary(new byte[] {1, 2, 3, 4}, 0, 4);
        mgr.putMessage("example", bin);
        System.out.println("local queue depth: " + mgr.getQueueDepth((short) 3));

        for (QAMessage msg; (msg = mgr.getMessageNoWait("example")) != null;) {
            if (msg instanceof QATextMessage) {
                System.out.println("text: " + ((QATextMessage) msg).getText()
                        + ", color: " + msg.getProperty("color"));
            } else {
                // The buffer is sized to the whole body, so the one readBinary call fills it.
                byte[] body = new byte[(int) ((QABinaryMessage) msg).getBodyLength()];
                ((QABinaryMessage) msg).readBinary(body);
                System.out.println("binary: " + java.util.Arrays.toString(body));
            }
        }

        mgr.setStringStoreProperty("example.owner", "Example");
        System.out.println("store property example.owner: "
                + mgr.getStringStoreProperty("example.owner"));
        mgr.close();
    }
}
