/*
 * Wraps one byte array and turns it into a zlib stream, or back, in a single call, collecting the
 * output in 4096-byte pieces. The native zlib state is released in finally blocks whether or not
 * the call succeeds.
 */
package welredex.qanywhere.client.j2se.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses or uncompresses a whole message body with zlib. A null body stays null.
 */
public class CompressHelper {

    private byte[] _data;

    public CompressHelper(byte[] data) {
        _data = data;
    }

    /**
     * Returns the body compressed at the given level (0 to 9).
     */
    public byte[] compressAll(int level) {
        if (_data == null)
            return null;
        Deflater deflater = new Deflater(level);
        try {
            deflater.setInput(_data);
            // finish() must come before the loop. Without it, deflate never reaches the end of the
            // stream, finished() stays false and the loop never ends. Empty input still yields a
            // short valid stream.
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // end() frees the native zlib memory at once, instead of waiting for garbage
            // collection.
            deflater.end();
        }
    }

    /**
     * Returns the body uncompressed.
     */
    public byte[] uncompressAll() throws DataFormatException {
        if (_data == null)
            return null;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(_data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop stops at the end of the zlib stream, so any bytes after it are ignored.
            // Corrupt data makes inflate itself throw DataFormatException.
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // inflate returns 0 without finishing when the data is cut short or needs a preset
                // dictionary. Throwing here stops the loop from spinning forever on such input.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("compressed body is incomplete");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }
}
