/*
 * Holds a message's headers, a HashMap of properties and the body bookkeeping the subclasses build
 * on: content mode 1 while writing, 2 while reading, readIndex as the read position, and, for a
 * body kept in the store, its part ids and lengths. writeContent must run before readContent for
 * such a body, since readContent finds bytes through the arrays it fills. readContent reads under
 * the manager lock in its own subtransaction, either straight from the parts or through an
 * Inflater when the ias_Compressed property is TRUE. Typed property getters check the stored
 * value's type and report error 1002.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.QAMessage;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.res.ResMan;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Base of the text and binary messages: headers, properties and the body state. A body is
 * written while the content mode is 1 and read after reset() (content mode 2). A received body
 * that was not loaded into memory is read from the store's message parts by readContent.
 */
abstract class SimpleMessage implements QAMessage {

    /**
     * Used for errors, the manager lock and store reads.
     */
    RepositoryManagerBase mgrBase;

    /**
     * Byte offset of the next read in the body.
     */
    long readIndex;

    /**
     * One value per name; setting a name again replaces its value, and clearBody leaves the map
     * alone.
     */
    HashMap props = new HashMap();

    /**
     * 1 while the body is written, 2 after reset while it is read.
     */
    private int _contentMode;

    /**
     * False for a body left in the store, which is then read through readContent.
     */
    private boolean _inMemory;

    /**
     * Body size in bytes, set by reset in SimpleBinaryMessage and reported by getBodyLength after
     * it.
     */
    private long _contentSize;

    private String _messageId;

    private String _address;

    private String _replyToAddress;

    private String _inReplyToID;

    private int _priority = 4;

    private Date _timestamp;

    private Date _expiration;

    private boolean _redelivered;

    /**
     * Ids of the parts of a body that is not in memory, in order, and the byte length of each but
     * the last.
     */
    private String[] _partIds;

    private long[] _partLengths;

    /**
     * agentId is this store's agent id; the message is stamped with the time it is created.
     */
    SimpleMessage(String agentId, RepositoryManagerBase mgrBase) {
        this.mgrBase = mgrBase;
        _timestamp = new Date(System.currentTimeMillis());
        _contentMode = 1;
        _inMemory = true;
    }

    public void clearBody() throws QAExceptionImpl {
        _contentMode = 1;
        _inMemory = true;
        // Also puts the body back in memory mode, so a cleared received message is written like a
        // new one.
        readIndex = 0;
    }

    public void reset() throws QAExceptionImpl {
        // Read mode from offset 0; calling it again rewinds.
        _contentMode = 2;
        readIndex = 0;
    }

    int getContentMode() {
        return _contentMode;
    }

    void checkIsWriteable() throws QAExceptionImpl {
        // throwError raises error 1004, so writes after reset fail until clearBody.
        if (_contentMode != 1)
            mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_NOT_WRITEABLE"), 1004);
    }

    void checkIsReadable() throws QAExceptionImpl {
        if (_contentMode != 2)
            mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_NOT_READABLE"), 1005);
    }

    boolean getInternalInMemory() {
        return _inMemory;
    }

    void setInternalInMemory(boolean inMemory) {
        _inMemory = inMemory;
    }

    long getInternalContentSize() {
        return _contentSize;
    }

    void setInternalContentSize(long size) {
        _contentSize = size;
    }

    /**
     * Keeps the part ids of a body that stays in the store, and counts the bytes of every part
     * but the last so that readContent can find the part holding a body offset.
     */
    void writeContent(BeanRepositoryTransaction txn, UnackedMsg msg) throws QAExceptionImpl {
        _partIds = msg.getMsgPartIds();
        // Entries start at 0; the last part's entry stays 0 because the loop below stops before
        // the last part.
        _partLengths = new long[_partIds.length];
        byte[] buf = new byte[65536];
        try {
            // Each part's length is found by reading it through in 64 KiB chunks at the running
            // offset until a read returns 0 or less. Example: a 100000-byte part reads 65536, then
            // 34464, then 0, giving 100000.
            for (int i = 0; i < _partIds.length - 1; i++) {
                for (;;) {
                    long read = mgrBase.getMsgRepos().getContentBytes(_partIds[i],
                            _partLengths[i], buf, txn);
                    if (read <= 0)
                        break;
                    _partLengths[i] += read;
                }
            }
        } catch (BeanRepositoryException e) {
            mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
                    e.getMessage(), 1007, e.getErrorCode());
        }
    }

    /**
     * Reads the next bytes of a body that is not in memory, from readIndex and across its parts,
     * into buf and advances readIndex. A compressed body is uncompressed, so readIndex and the
     * count are those of the original body. Returns the count read, 0 at the end of the body.
     */
    long readContent(byte[] buf) throws QAExceptionImpl {
        int filled = 0;
        // The lock, the open check and the subtransaction all cover one read, so the parts are
        // read in one store transaction.
        synchronized (mgrBase._mgrLock) {
            mgrBase.checkIsOpen();
            try {
                BeanRepositoryTransaction txn = mgrBase.startSubTransaction();
                // Only the Boolean TRUE counts; a string "true" reads the stored bytes as they
                // are.
                if (Boolean.TRUE.equals(props.get("ias_Compressed")))
                    filled = readUncompressed(buf, txn);
                else
                    filled = readStored(readIndex, buf, txn);
                mgrBase.endSubTransaction();
            } catch (BeanRepositoryException e) {
                mgrBase.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
                        e.getMessage(), 1007, e.getErrorCode());
            } catch (DataFormatException e) {
                mgrBase.throwError("Failed to uncompress message content", 1007);
            } finally {
                mgrBase.cleanUpSubTransaction();
            }
        }
        // readIndex moves by what was read, counted in original body bytes for a compressed body.
        readIndex += filled;
        return filled;
    }

    /**
     * Reads the stored bytes from the given offset, across the parts, into buf. Returns the count
     * read, 0 at the end.
     */
    private int readStored(long offset, byte[] buf, BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        int filled = 0;
        int part = 0;
        // Walks to the part holding offset. Example: part lengths 100 and 50 before the last,
        // offset 120: part 0 is skipped (offset becomes 20) and the walk stops at part 1.
        while (part < _partIds.length - 1 && offset >= _partLengths[part]) {
            offset -= _partLengths[part];
            part++;
        }
        // A read may run on into the next part, so a character cut at a part boundary comes
        // back whole.
        while (filled < buf.length && part < _partIds.length) {
            // The first read goes straight into buf; later reads use a fresh array for the free
            // tail, which is copied in after.
            byte[] dest = (filled == 0) ? buf : new byte[buf.length - filled];
            long read = mgrBase.getMsgRepos().getContentBytes(_partIds[part], offset, dest, txn);
            // A read of 0 or less ends this part; the next one starts at its offset 0.
            if (read <= 0) {
                part++;
                offset = 0;
                continue;
            }
            if (dest != buf)
                System.arraycopy(dest, 0, buf, filled, (int) read);
            filled += read;
            offset += read;
        }
        // Less than buf.length only when the last part has been read to its end.
        return filled;
    }

    /**
     * Uncompresses the stored parts, joined in order, from their start, skips the readIndex bytes
     * already read and fills buf with the bytes that follow. Returns the count, 0 at the end.
     */
    private int readUncompressed(byte[] buf, BeanRepositoryTransaction txn)
            throws BeanRepositoryException, DataFormatException {
        // A fresh Inflater per call inflates from the first stored byte, so each read pays again
        // for the bytes before readIndex.
        Inflater inflater = new Inflater();
        try {
            byte[] in = new byte[65536];
            byte[] skipped = new byte[65536];
            long stored = 0;
            long skip = readIndex;
            int filled = 0;
            // Stops when buf is full, the stream ends, a preset dictionary is needed, or the parts
            // give no more input.
            while (filled < buf.length && !inflater.finished() && !inflater.needsDictionary()) {
                if (inflater.needsInput()) {
                    // Compressed input is fetched 64 KiB at a time from stored, the offset into
                    // the joined parts.
                    int read = readStored(stored, in, txn);
                    if (read <= 0)
                        break;
                    stored += read;
                    inflater.setInput(in, 0, read);
                }
                // Bytes before readIndex are inflated into a scratch array and dropped. Example:
                // readIndex 70000 drops 65536, then 4464, then fills buf.
                if (skip > 0)
                    skip -= inflater.inflate(skipped, 0, (int) Math.min(skip, skipped.length));
                else
                    filled += inflater.inflate(buf, filled, buf.length - filled);
            }
            return filled;
        } finally {
            // end releases the Inflater's native memory on every exit.
            inflater.end();
        }
    }

    public String getMessageID() {
        return _messageId;
    }

    void setInternalMessageId(String id) {
        _messageId = id;
    }

    public String getAddress() {
        return _address;
    }

    void setAddress(String address) {
        _address = address;
    }

    public String getReplyToAddress() {
        return _replyToAddress;
    }

    public void setReplyToAddress(String address) {
        _replyToAddress = address;
    }

    public String getInReplyToID() {
        return _inReplyToID;
    }

    public void setInReplyToID(String id) {
        _inReplyToID = id;
    }

    public int getPriority() {
        return _priority;
    }

    public void setPriority(int priority) {
        _priority = priority;
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    void setInternalTimestamp(Date timestamp) {
        _timestamp = timestamp;
    }

    public Date getExpiration() {
        return _expiration;
    }

    void setInternalExpiration(Date expiration) {
        _expiration = expiration;
    }

    public boolean getRedelivered() {
        return _redelivered;
    }

    void setInternalRedelivered(boolean redelivered) {
        _redelivered = redelivered;
    }

    public Object getProperty(String name) {
        return props.get(name);
    }

    public void setProperty(String name, Object value) {
        props.put(name, value);
    }

    public Enumeration getPropertyNames() {
        // Enumerates the live key set, so setting a new property while enumerating fails the
        // enumeration.
        return Collections.enumeration(props.keySet());
    }

    public boolean getBooleanProperty(String name) throws QAExceptionImpl {
        // Only a Boolean value passes; a String such as "true" gives error 1002.
        return ((Boolean) getTypedProperty(name, Boolean.class)).booleanValue();
    }

    public void setBooleanProperty(String name, boolean value) {
        props.put(name, Boolean.valueOf(value));
    }

    public int getIntProperty(String name) throws QAExceptionImpl {
        // Any Number passes and is narrowed by intValue: a Long 4294967297 reads as 1, and a
        // Double 2.9 as 2.
        return ((Number) getTypedProperty(name, Number.class)).intValue();
    }

    public void setIntProperty(String name, int value) {
        props.put(name, Integer.valueOf(value));
    }

    public long getLongProperty(String name) throws QAExceptionImpl {
        return ((Number) getTypedProperty(name, Number.class)).longValue();
    }

    public void setLongProperty(String name, long value) {
        props.put(name, Long.valueOf(value));
    }

    /**
     * Any value is given as its text; a missing property is null.
     */
    public String getStringProperty(String name) {
        Object value = props.get(name);
        // Example: an Integer 5 reads as "5".
        return (value == null) ? null : value.toString();
    }

    public void setStringProperty(String name, String value) {
        props.put(name, value);
    }

    /**
     * The value of the property when it is of the given type; error 1002 when it is missing or of
     * another type.
     */
    private Object getTypedProperty(String name, Class type) throws QAExceptionImpl {
        Object value = props.get(name);
        if (value == null)
            mgrBase.throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
                    ResMan.getString("IDS_QANYLIB_PROP_NOT_EXIST", name), 1002);
        if (!type.isInstance(value))
            mgrBase.throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
                    ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR", name), 1002);
        return value;
    }
}
