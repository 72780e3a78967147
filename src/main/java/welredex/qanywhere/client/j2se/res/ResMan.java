/*
 * Loads messages.properties from this class's package once, during class initialization, and
 * answers every later lookup from that static table without reading the file again.
 */
package welredex.qanywhere.client.j2se.res;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Message texts by id, read once from messages.properties beside this class. "{0}" in a text is
 * replaced by the argument. An unknown id is returned as it is.
 */
public class ResMan {

    private static final Properties _texts = load();

    private static Properties load() {
        Properties p = new Properties();
        InputStream in = ResMan.class.getResourceAsStream("messages.properties");
        // If the resource is missing, the table stays empty, so every id comes back unchanged.
        if (in != null) {
            // An IOException from load or close is swallowed, so reading the texts never stops the
            // class from initializing.
            try {
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return p;
    }

    public static String getString(String id) {
        return _texts.getProperty(id, id);
    }

    public static String getString(String id, String arg) {
        // Replaces every "{0}", not just the first, and a null arg becomes the text null. Example:
        // the text "Queue {0} is full" with arg q1 gives "Queue q1 is full".
        return getString(id).replace("{0}", String.valueOf(arg));
    }
}
