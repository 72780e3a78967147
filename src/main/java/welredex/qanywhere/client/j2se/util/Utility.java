/*
 * Holds two helpers. The address conversions return their argument unchanged in both directions.
 * The property encoding uses big-endian DataOutputStream: an int count, then for each entry a
 * length-prefixed UTF-8 name, a one-byte type tag and the value in fixed width.
 * unflattenProperties reads that layout back into a new HashMap, so writer and reader must keep
 * the same tag table.
 */
package welredex.qanywhere.client.j2se.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Address forms and the byte form of a message's properties.
 */
public class Utility {

    /**
     * The tag values are written into the data, so renumbering them would make bytes written
     * earlier decode as other types.
     */
    private static final byte T_NULL = 0;
    private static final byte T_BOOLEAN = 1;
    private static final byte T_BYTE = 2;
    private static final byte T_SHORT = 3;
    private static final byte T_INTEGER = 4;
    private static final byte T_LONG = 5;
    private static final byte T_FLOAT = 6;
    private static final byte T_DOUBLE = 7;
    private static final byte T_STRING = 8;

    /**
     * The stored form of an address "agent\queue" is the address itself, so LIKE patterns built
     * from it keep their '\' and '%'.
     */
    public static String toCanonicalAddress(String address) {
        // Null stays null.
        return address;
    }

    /**
     * Inverse of toCanonicalAddress.
     */
    public static String fromCanonicalAddress(String canonical) {
        return canonical;
    }

    /**
     * Writes the count, then per property its name, a type tag and the value.
     */
    public static byte[] flattenProperties(HashMap props) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // HashMap iteration order is unspecified, so equal maps may produce different bytes.
        // Example: {"n" → Integer 7} is 14 bytes: count 1 (4 bytes), name length 1 (4), the byte
        // for n, tag 4, then 7 as 4 bytes.
        out.writeInt(props.size());
        for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // A null key throws NullPointerException in writeString, and a non-String key throws
            // ClassCastException.
            writeString(out, (String) e.getKey());
            Object v = e.getValue();
            // A null value gets a tag with no value bytes, so it survives the round trip as a key
            // mapped to null.
            if (v == null) {
                out.writeByte(T_NULL);
            } else if (v instanceof Boolean) {
                out.writeByte(T_BOOLEAN);
                out.writeBoolean(((Boolean) v).booleanValue());
            } else if (v instanceof Byte) {
                out.writeByte(T_BYTE);
                out.writeByte(((Byte) v).byteValue());
            } else if (v instanceof Short) {
                out.writeByte(T_SHORT);
                out.writeShort(((Short) v).shortValue());
            } else if (v instanceof Integer) {
                out.writeByte(T_INTEGER);
                out.writeInt(((Integer) v).intValue());
            } else if (v instanceof Long) {
                out.writeByte(T_LONG);
                out.writeLong(((Long) v).longValue());
            } else if (v instanceof Float) {
                out.writeByte(T_FLOAT);
                out.writeFloat(((Float) v).floatValue());
            } else if (v instanceof Double) {
                out.writeByte(T_DOUBLE);
                out.writeDouble(((Double) v).doubleValue());
            } else if (v instanceof String) {
                out.writeByte(T_STRING);
                writeString(out, (String) v);
            } else {
                // Any other class, such as Character or byte[], aborts the whole encoding. No
                // partial bytes are returned.
                throw new IOException("Unsupported type of property " + e.getKey() + ": "
                        + v.getClass().getName());
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Reads what flattenProperties wrote. A null array gives an empty map.
     */
    public static HashMap unflattenProperties(byte[] data) throws IOException {
        HashMap props = new HashMap();
        // Null input means no properties. An empty array instead fails with EOFException at
        // readInt.
        if (data == null)
            return props;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The count comes from the data, so a wrong count makes the reads run past the end and
        // throw EOFException.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String name = readString(in);
            Object v;
            byte tag = in.readByte();
            // Each tag rebuilds the same wrapper class that was written, so the decoded map holds
            // values of the original classes.
            switch (tag) {
            case T_NULL:
                v = null;
                break;
            case T_BOOLEAN:
                v = Boolean.valueOf(in.readBoolean());
                break;
            case T_BYTE:
                v = Byte.valueOf(in.readByte());
                break;
            case T_SHORT:
                v = Short.valueOf(in.readShort());
                break;
            case T_INTEGER:
                v = Integer.valueOf(in.readInt());
                break;
            case T_LONG:
                v = Long.valueOf(in.readLong());
                break;
            case T_FLOAT:
                v = Float.valueOf(in.readFloat());
                break;
            case T_DOUBLE:
                v = Double.valueOf(in.readDouble());
                break;
            case T_STRING:
                v = readString(in);
                break;
            default:
                throw new IOException("Unknown property type tag " + tag);
            }
            props.put(name, v);
        }
        return props;
    }

    // Strings are written as a byte count and UTF-8 bytes, so they are not limited to 64K.
    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The length counts UTF-8 bytes, not chars: "é" is 1 char but 2 bytes.
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        // The array is sized from the stored length, so a negative value throws
        // NegativeArraySizeException.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }
}
