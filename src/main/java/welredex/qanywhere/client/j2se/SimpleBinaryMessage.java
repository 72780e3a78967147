/*
 * Byte body kept in memory for a message made locally: writeBinary appends to a growing buffer,
 * reset copies it to a fixed array and switches to reading, and readBinary walks that array by
 * readIndex. For a received body left in the store, readBinary goes through readContent instead.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.QABinaryMessage;

import java.io.ByteArrayOutputStream;

/**
 * BinaryMessage implementation. Bytes are written to _writeBytes; reset() in content mode 1 moves
 * them to _readBytes for reading. A received body that was not loaded into memory is read from
 * the store.
 */
class SimpleBinaryMessage extends SimpleMessage implements QABinaryMessage {

    private ByteArrayOutputStream _writeBytes;

    private byte[] _readBytes;

    public SimpleBinaryMessage(String addr, RepositoryManagerBase mgrBase) throws QAExceptionImpl {
        super(addr, mgrBase);
        // Sets up the empty buffer that writeBinary needs.
        clearBody();
    }

    public void clearBody() throws QAExceptionImpl {
        super.clearBody();
        _writeBytes = new ByteArrayOutputStream();
        _readBytes = null;
    }

    public void reset() throws QAExceptionImpl {
        if (getContentMode() == 1) {
            // Only a body still being written is copied; a second reset in read mode keeps the
            // array and rewinds.
            _readBytes = _writeBytes.toByteArray();
            setInternalContentSize(_readBytes.length);
        }
        super.reset();
    }

    public void writeBinary(byte[] value, int offset, int length) throws QAExceptionImpl {
        checkIsWriteable();
        _writeBytes.write(value, offset, length);
    }

    /**
     * Reads the next bytes of the body into dest; returns how many, -1 at the end.
     */
    public int readBinary(byte[] dest) throws QAExceptionImpl {
        checkIsReadable();
        if (!getInternalInMemory()) {
            long read = readContent(dest);
            // readContent returns 0 at the end, which becomes -1 here.
            return (read <= 0) ? -1 : (int) read;
        }
        if (readIndex >= _readBytes.length)
            return -1;
        // Example: a 4-byte body read with a 3-byte dest returns 3, then 1, then -1.
        int count = (int) Math.min(dest.length, _readBytes.length - readIndex);
        System.arraycopy(_readBytes, (int) readIndex, dest, 0, count);
        readIndex += count;
        return count;
    }

    /**
     * The bytes written so far, or the readable body after reset().
     */
    byte[] getContentBytes() {
        return (getContentMode() == 1) ? _writeBytes.toByteArray() : _readBytes;
    }

    public long getBodyLength() {
        return (getContentMode() == 1) ? _writeBytes.size() : getInternalContentSize();
    }
}
