/*
 * Byte-body message: bytes go in through writeBinary, come out through repeated readBinary calls,
 * and getBodyLength gives the size.
 */
package welredex.qanywhere.client;

public interface QABinaryMessage extends QAMessage {

    void writeBinary(byte[] value, int offset, int length) throws QAException;

    /**
     * Reads the next bytes of the body into dest and returns how many were read, -1 at the end.
     */
    int readBinary(byte[] dest) throws QAException;

    long getBodyLength() throws QAException;
}
