package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.QABinaryMessage;
import welredex.qanywhere.client.QAException;
import welredex.qanywhere.client.QAManager;
import welredex.qanywhere.client.QAManagerBase;
import welredex.qanywhere.client.QAMessage;
import welredex.qanywhere.client.QAMessageListener;
import welredex.qanywhere.client.QAMessageListener2;
import welredex.qanywhere.client.QATextMessage;
import welredex.qanywhere.client.QATransactionalManager;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.repos.ContentObject;
import welredex.qanywhere.client.j2se.repos.DeliveryObject;
import welredex.qanywhere.client.j2se.repos.Filter;
import welredex.qanywhere.client.j2se.repos.FilterByCondition;
import welredex.qanywhere.client.j2se.repos.FilterBySelector;
import welredex.qanywhere.client.j2se.repos.GlobalPropertyObject;
import welredex.qanywhere.client.j2se.repos.GlobalPropsRepository;
import welredex.qanywhere.client.j2se.repos.HistoryRepository;
import welredex.qanywhere.client.j2se.repos.MessageObject;
import welredex.qanywhere.client.j2se.repos.MessagePropsObject;
import welredex.qanywhere.client.j2se.repos.MessagePropsRepository;
import welredex.qanywhere.client.j2se.repos.MessageRepository;
import welredex.qanywhere.client.j2se.repos.NotFoundException;
import welredex.qanywhere.client.j2se.repos.RepositoryFactory;
import welredex.qanywhere.client.j2se.repos.SchemaNames;
import welredex.qanywhere.client.j2se.repos.SyncAgent;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.client.j2se.rules.ExpressionUnparser;
import welredex.qanywhere.client.j2se.rules.ParserException;
import welredex.qanywhere.client.j2se.util.CompressHelper;
import welredex.qanywhere.client.j2se.util.Logger;
import welredex.qanywhere.client.j2se.util.Utility;
import welredex.qanywhere.dbi.QASQLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Public operations generally check that the manager is open once before taking _mgrLock and again
 * inside it, because another thread can close the manager between the two checks; the second check
 * is the one that guards the repository calls.
 */
public abstract class RepositoryManagerBase implements QAManagerBase {

    /**
     * Maps a destination string to the ListenerInfo registered for it, holding the selector, the
     * listener type (1 or 2) and the listener object; changed only under _mgrLock.
     */
    Hashtable _msgListeners = new Hashtable();

    /**
     * Single monitor that serialises repository work and subtransactions across application
     * threads and the listener thread; cleanUpSubTransaction is also taken under it in the
     * blocking get loops.
     */
    Object _mgrLock = new Object();

    /**
     * Foreground repositories and sync agent are all created together in internalOpen from the
     * same factory and share its connection; _msgRepos is cleared by close.
     */
    MessageRepository _msgRepos;

    SyncAgent _syncAgent;

    /**
     * Background sync agent built on a new connection by start, used by the listener side; null
     * until start runs and again after close.
     */
    SyncAgent _bgSyncAgent;

    GlobalPropsRepository _globalPropsRepos;

    MessagePropsRepository _msgPropsRepos;

    HistoryRepository _historyRepos;

    /**
     * Agent id read from the sync agent during open; it prefixes local destinations, fills each
     * part's originator and decides the sync status of new parts.
     */
    String _agentId;

    /**
     * Receiver id generated on open; getMessageNoWait binds it so that rows whose ReceiverId
     * equals it are not fetched again by this manager.
     */
    String _receiverid;

    boolean _isOpen;

    /**
     * Manager mode set by subclasses: 2 makes close and reOpen treat this object as transactional,
     * and 0 forbids messages too large to read into memory.
     */
    short _mode;

    /**
     * Configuration entries accepted by setProperty, read by processParameters at open; it also
     * caches ias_MaxDeliveryAttempts between opens.
     */
    Hashtable _props;

    RepositoryFactory _reposFactory = null;

    private Logger _logger;

    private ListenerThread _listenerThreadObj;

    private Thread _listenerThread;

    /**
     * Store type chosen from DATABASE_TYPE (1 by default, or 2); it picks the SQL dialect that
     * ExpressionUnparser uses for selectors.
     */
    private int _storeType;

    /**
     * Compression level 0 to 9 from COMPRESSION_LEVEL; 0 leaves content uncompressed, any higher
     * level compresses the whole body before it is split.
     */
    private int _compressionLevel;

    /**
     * Largest content size read into memory as a whole; larger messages are streamed. Set at open
     * to 1048576 unless MAX_IN_MEMORY_MESSAGE_SIZE overrides it.
     */
    private long _maxInMemory;

    /**
     * Delivery attempt limit checked by setAndCheckDeliveryCount; -1 means no limit.
     */
    private int _maxDeliveryCount;

    private int _receiverInterval;

    /**
     * Part size used to split outgoing bodies, read from ias_MaxUploadSize; any value of 0 or less
     * keeps each message in a single part.
     */
    private int _maxUploadSize;

    /**
     * True when the store property ias_StoreInitializedAsLocal reads "true", ignoring case.
     */
    private boolean _localOnly;
    
    

    /**
	 * sets default values for the members
	 */
    RepositoryManagerBase() {
        // The factory is created before any repository and gets this manager, so repositories are
        // only built later by internalOpen on the factory's opened connection.
        _reposFactory = RepositoryFactory.createFactory(this);
        _bgSyncAgent = null;
        _msgRepos = null;
        _globalPropsRepos = null;
        _msgPropsRepos = null;
        _historyRepos = null;
        _syncAgent = null;
        _isOpen = false;
        _props = new Hashtable();
        _logger = null;
        _listenerThreadObj = null;
        _listenerThread = null;
        _storeType = 1;
        _compressionLevel = 0;
        _maxInMemory = 0;
        // Default receiver interval, replaced by RECEIVER_INTERVAL at open and handed to the
        // listener thread when start first creates it.
        _receiverInterval = 60000;
        // -1 means no splitting unless the store defines ias_MaxUploadSize.
        _maxUploadSize = -1;
        _localOnly = false;
    }

    /**
     * Closes the manager when it is collected while still open; close returns at once if it is
     * already closed.
     */
    protected void finalize() throws QAExceptionImpl {
        if (_isOpen) {
            close();
        }
    }

    /**
     * Creates the background sync agent and listener thread only the first time; later calls just
     * set the existing thread back to STATE_STARTED. Waiters are then signalled so a blocked fetch
     * re-polls. Any failure closes the thread object and clears it, so the next start builds a
     * fresh thread, and it is reported with error 1008.
     */
    public void start() throws QAExceptionImpl {
        synchronized (_mgrLock) {
            checkIsOpen();
            try {
                if (_bgSyncAgent == null) {
                    _bgSyncAgent = _reposFactory.createSyncAgentNewConn();
                    // The background agent is initialised for receiving before the listener thread
                    // starts, so the thread never sees an uninitialised agent.
                    _bgSyncAgent.receiverInitialize(null);
                }
                if (_listenerThreadObj == null) {
                    _listenerThreadObj = new ListenerThread(this);
                    _listenerThread = new Thread(_listenerThreadObj);
                    _listenerThreadObj
                            .setState(ListenerThread.STATE_STARTED);
                    // The interval is copied when the thread is created, so a RECEIVER_INTERVAL
                    // change made after the first start is not passed to an existing thread.
                    _listenerThreadObj.setReceiverInterval(_receiverInterval);
                    _listenerThread.start();
                } else {
                    _listenerThreadObj.setState(ListenerThread.STATE_STARTED);
                }
                try {
                    BeanRepositoryTransaction t = startSubTransaction();
                    signalWaiters(t);
                    endSubTransaction();
                } catch (BeanRepositoryException ex) {
                    throwError(
                            ResMan.getString("IDS_QANYLIB_INIT_THREAD_ERROR"),
                            ex.getMessage(), 1008,
                            ex.getErrorCode());
                } finally {
                    cleanUpSubTransaction();
                }
            } catch (Exception ex) {
                // On failure a running listener thread is closed and its object cleared, so the
                // next start builds a new one.
                if (_listenerThreadObj != null)
                    _listenerThreadObj.setState(ListenerThread.STATE_CLOSED);
                _listenerThreadObj = null;
                throwError(ResMan.getString("IDS_QANYLIB_INIT_THREAD_ERROR"),
                        1008);
            }
        }
        logInfo(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_STARTED"));
    }

    public void stop() throws QAExceptionImpl {
        // Returns without effect if start never ran; otherwise the thread stays alive in
        // STATE_STOPPED and a later start reuses it.
        if (_listenerThreadObj == null)
            return;
        synchronized (_mgrLock) {
            checkIsOpen();
            _listenerThreadObj.setState(ListenerThread.STATE_STOPPED);
        }
        logInfo(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_STOPPED"));
    }

    /**
     * The open flag is read under the lock, but the shutdown itself runs mostly outside it so the
     * listener thread can take _mgrLock and finish its current work. The finally block always
     * marks the manager closed and drops _msgRepos and the background agent, even when closing
     * fails.
     */
    public void close() throws QAExceptionImpl {
        synchronized (_mgrLock) {
            if (!_isOpen) {
                return;
            }
        }
        try {
            if (_listenerThreadObj != null) {
                _listenerThreadObj.setState(ListenerThread.STATE_CLOSED);
                try {
                    // Repeats once a second until the listener thread reports itself inactive:
                    // each round signals waiters, commits in mode 2, and interrupts the background
                    // agent's wait so a blocked receiver notices STATE_CLOSED.
                    for (;;) {
                        synchronized (_mgrLock) {
                            try {
                                BeanRepositoryTransaction t = startSubTransaction();
                                signalWaiters(t);
                                if (_mode == 2)
                                    ((RepositoryTransactionalManager) this)
                                            .commit();
                                endSubTransaction();
                                this._bgSyncAgent.interruptWaitOn();
                            } catch (BeanRepositoryException e) {
                                logError(ResMan
                                        .getString("IDS_QANYLIB_TERMINATE_ERROR"),
                                        e.getMessage(),
                                        1001);
                            }finally{
                                cleanUpSubTransaction();
                            }
                        }
                        if (!_listenerThreadObj.isActive())
                            break;
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ex) {
                        }
                    }
                } finally {
                    // Cleared in a finally block so a failed shutdown still lets a later start
                    // create a new thread.
                    _listenerThreadObj = null;
                    _listenerThread = null;
                }
            }
            synchronized (_mgrLock) {
                // The background agent is closed before the factory that owns the shared
                // connection.
                if(_bgSyncAgent != null){
                    _bgSyncAgent.close();
                    _bgSyncAgent = null;
                }
                _reposFactory.close();
            }
        } catch (BeanRepositoryException e) {
            throwError(ResMan.getString("IDS_QANYLIB_TERMINATE_ERROR"),
                    e.getMessage(), 1001,
                    e.getErrorCode());
        } catch (QASQLException e) {
            throwError(ResMan.getString("IDS_QANYLIB_TERMINATE_ERROR"),
                    e.getMessage(), 1001,
                    e.getErrorCode());
        } finally {
            _isOpen = false;
            _msgRepos = null;
            _bgSyncAgent = null;
            logInfo(ResMan.getString("IDS_QANYLIB_MGR_CLOSED"));
        }
    }

    /**
     * Creating messages needs no open store; the new message is given the current agent id, which
     * is null before the first open.
     */
    public QABinaryMessage createBinaryMessage() throws QAExceptionImpl {
        return new SimpleBinaryMessage(_agentId, this);
    }

    public QATextMessage createTextMessage() throws QAExceptionImpl {
        return new SimpleTextMessage(_agentId, this);
    }

    /**
     * Blocks until a message arrives; see getMessageBySelector.
     */
    public QAMessage getMessage(String destination) throws QAExceptionImpl {
        return getMessageBySelector(destination, null);
    }

    public QAMessage getMessageTimeout(String destination, long timeout)
            throws QAExceptionImpl {
        return getMessageBySelectorTimeout(destination, null, timeout);
    }

    /**
     * Returns null at once when no message matches, using the manager's current mode.
     */
    public QAMessage getMessageNoWait(String destination)
            throws QAExceptionImpl {
        return getMessageNoWait(destination, _mode, null);
    }

    public QAMessage getMessageBySelectorNoWait(String destination,
            String selector) throws QAExceptionImpl {
        return getMessageNoWait(destination, _mode, selector);
    }

    /**
     * Polls with getMessageNoWait and, when nothing matches, waits on the message repository under
     * the lock with a 60000 value before polling again; there is no exit except a returned message
     * or an exception.
     */
    public QAMessage getMessageBySelector(String destination, String selector)
            throws QAExceptionImpl {
        for (;;) {
            SimpleMessage qamsg = getMessageNoWait(destination, _mode, selector);
            if (qamsg != null) {
                return qamsg; // got a message, return it!
            }
            // a message was not available, go into wait state
            // wait for a new message to be added to the message store
            // or, until timeout occurs
            try {
                synchronized (_mgrLock) {
                    BeanRepositoryTransaction t = startSubTransaction();
                    // Puts signal waiters through the sync agent after storing, which is what ends
                    // this wait early.
                    this._msgRepos.waitOn(60000, t);// try again in 1 min.
                    endSubTransaction();
                }
            } catch (BeanRepositoryException e) {
                throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
                        e.getMessage(), 1007, e
                                .getErrorCode());
            }finally{
                // Under the lock, so that it cannot roll back another thread's subtransaction.
                synchronized (_mgrLock) {
                    cleanUpSubTransaction();
                }
            }
        }
    }

    /**
     * Splits the remaining time into waits of at most 60000. With a timeout of 150000 the waits
     * are 60000, 60000 and then about 30000, after which remain is 0 or less and one last no-wait
     * poll returns a message or null.
     */
    public QAMessage getMessageBySelectorTimeout(String destination,
            String selector, long timeout) throws QAExceptionImpl {
        // Wait length for the current round, recomputed each time from the fixed deadline so slow
        // polls shorten later waits instead of extending the total.
        int t = 0;
        Date expired = new Date(System.currentTimeMillis() + timeout);
        long remain = 0;
        for (;;) {
            remain = expired.getTime() - System.currentTimeMillis();
            if (remain <= 0) {
                // The final poll after the deadline means a zero or negative timeout still checks
                // once for a message.
                return getMessageNoWait(destination, _mode, selector);
            } else if (remain < 60000) {
                t = (int) remain;
            } else {
                t = 60000;
            }
            SimpleMessage qamsg = getMessageNoWait(destination, _mode, selector);
            if (qamsg != null) {
                return qamsg; // got a message, return it!
            }
            // a message was not available, go into wait state
            // wait for a new message to be added to the message store
            // or, until timeout occurs
            try {
                synchronized (_mgrLock) {
                    BeanRepositoryTransaction txn = startSubTransaction();
                    this._msgRepos.waitOn(t, txn);
                    endSubTransaction();
                }
            } catch (BeanRepositoryException e) {
                throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"),
                        e.getMessage(), 1007, e
                                .getErrorCode());
            }finally{
                synchronized (_mgrLock) {
                    cleanUpSubTransaction();
                }
            }
        }
    }

    /**
     * A time-to-live of 0 stores the message with no expiry.
     */
    public void putMessage(String destination, QAMessage msg)
            throws QAExceptionImpl {
        putMessageTimeToLive(destination, msg, 0);
    }

    /**
     * Stores the message as one or more parts, each with a fresh id and a pending delivery to the
     * destination, then raises sync flag 2 and wakes waiters in a second subtransaction. The
     * message object is updated afterwards with the resolved address and the id of its last part,
     * which is the id other calls use for it.
     */
    public void putMessageTimeToLive(String destination, QAMessage message,
            long timeToLive) throws QAExceptionImpl {
        SimpleMessage msg = (SimpleMessage) message;
        // Check if connection to message store is open
        checkIsOpen();
        if (msg == null) {
            throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_ERROR"),
                    ResMan.getString("IDS_QANYLIB_NULL_MSG"),
                    1006);
        }
        if (destination == null || destination.equals("")) {
            throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_ERROR"),
                    ResMan.getString("IDS_QANYLIB_NO_DEST_ERROR"),
                    1003);
        }
        // The put time travels as the ias_Timestamp property, which messageDeliveryToQAMessage
        // reads back into the received message's timestamp.
        msg.setLongProperty("ias_Timestamp", msg.getTimestamp().getTime());
        // Conversion, compression and splitting run before the lock is taken, so a large body does
        // not hold up other threads.
        MessageObject msgs[] = qaMessageToMessageDeliveryObject(msg,
                timeToLive, _maxUploadSize);
        synchronized (_mgrLock) {
            checkIsOpen();
            // Update all message object with destination info
            for (int i = 0; i < msgs.length; i++) {
                // Ids come from the store through getGuid; each part gets its own id with an "ID:"
                // prefix.
                msgs[i].setMsgId("ID:" + getGuid());
                String address = createPendingDelivery(destination, msgs[i]);
                // Only the last part's address and id are copied back to the message, so the last
                // part stands for the whole message.
                if (i == msgs.length - 1) {
                    msg.setAddress(address);
                    msg.setInternalMessageId(msgs[i].getMsgId());
                }
            }
            // A single part already carries its properties from the conversion; with several parts
            // the header with all part ids goes on the last part only.
            if (msgs.length > 1) {
                createMultiPartMsgHeader(msg, msgs);
            }
            try {
                BeanRepositoryTransaction txn = startSubTransaction();
                for (int i = 0; i < msgs.length; i++) {
                    addMessageObjectToRepository(msg, msgs[i], txn);
                }
                // All parts are added in one subtransaction so partial multi-part messages are not
                // committed on their own; signalling happens only after that.
                endSubTransaction();
                txn = startSubTransaction();
                setSyncFlag(2, txn);
                signalWaiters(txn);
                endSubTransaction();
            } catch (BeanRepositoryException e) {
                throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_ERROR"),
                        e.getMessage(), 1006, e
                                .getErrorCode());
            }finally{
                cleanUpSubTransaction();
            }
        }
    }

    /**
     * Builds the property blob for the last part: reply fields, the user properties and
     * ias_MessagePartIds joined with "|". For three parts with ids ID:a, ID:b and ID:c the value
     * is "ID:a|ID:b|ID:c", which the receiver uses to read the body back in order.
     */
    private void createMultiPartMsgHeader(SimpleMessage msg,
            MessageObject[] msgs) throws QAExceptionImpl {
        MessageObject lastMOBJ = msgs[msgs.length - 1];
        byte propsBytes[] = null;
        HashMap propsObj = new HashMap();
        if (msg.getInReplyToID() != null) {
            propsObj.put("QAInReplyToID", msg.getInReplyToID());
        }
        if (msg.getReplyToAddress() != null) {
            // Reply addresses are stored in canonical form and turned back by fromCanonicalAddress
            // in setMessageProperties.
            propsObj.put("QAReplyToAddress", Utility.toCanonicalAddress(msg
                    .getReplyToAddress()));
        }
        StringBuffer part_ids = new StringBuffer();
        for (int i = 0; i < msgs.length; i++) {
            part_ids.append(msgs[i].getMsgId());
            if (i != msgs.length - 1) {
                part_ids.append("|");
            }
        }
        propsObj.put("ias_MessagePartIds", part_ids.toString());
        // User properties are added after the reserved entries, so a property with the same name
        // as a reserved key replaces it in the blob.
        for (Enumeration e = msg.getPropertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            propsObj.put(name, msg.getProperty(name));
        }
        try {
            propsBytes = Utility.flattenProperties(propsObj);
        } catch (IOException e) {
            throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_ERROR"), e
                    .getMessage(), 1006);
        }
        lastMOBJ.setProps(propsBytes);
    }

    /**
     * Writes one part to the message table, the history table and the per-message property table
     * in the caller's subtransaction. A part addressed to this manager's own agent id gets sync
     * status 2; any other target gets 0.
     */
    private void addMessageObjectToRepository(SimpleMessage msg,
            MessageObject msgobj, BeanRepositoryTransaction txn)
            throws BeanRepositoryException, QAExceptionImpl {
        if (msgobj.getTarget().equals(_agentId))
            msgobj.setSyncStatus(2);
        else
            msgobj.setSyncStatus(0);
        _msgRepos.add(msgobj, txn);
        _historyRepos.add(msgobj, txn);
        populateMsgPropTable(msg, msgobj.getMsgId(), txn);
        logInfo(ResMan.getString("IDS_QANYLIB_PUT_MESSAGE", msgobj.getMsgId()));
    }

    /**
     * Counts across all destinations of the given type.
     */
    public int getQueueDepth(short type) throws QAExceptionImpl {
        return this.getQueueDepth(null, type);
    }

    /**
     * Type 1 counts incoming, 2 outgoing, 0 the sum of both, 3 local; any other type counts
     * nothing and returns 0. Without a destination the counts use the agent's System address for
     * incoming and local and a "%" pattern under the agent id for outgoing. A negative count from
     * the repository is reported as error 1015.
     */
    public int getQueueDepth(String destination, short type)
            throws QAExceptionImpl {
        int depth = 0;
        checkIsOpen();
        if (this._agentId == null) {
            throwError(ResMan
                    .getString("IDS_QANYLIB_GETQUEUEDEPTH_ERROR_NO_STORE_ID"),
                    1016);
        }
        synchronized (_mgrLock) {
            checkIsOpen();
            try {
                BeanRepositoryTransaction txn = startSubTransaction();
                String where_source = null;
                if (destination != null) {
                    // A destination with no backslash is first prefixed with the agent id, as on
                    // put, so "q1" counts the same queue that putMessage("q1", ...) writes to.
                    destination = transformAddress(destination);
                    where_source = Utility.toCanonicalAddress(destination);
                }
                // 1 = incoming, 2 = outgoing, 3 = local, 0 = incoming and outgoing
                if ((type == 1)
                        || (type == 0)) {
                    String _canonical = where_source;
                    if (_canonical == null) {
                        _canonical = Utility
                                .toCanonicalAddress(_agentId + "\\System");
                        depth = _msgRepos.countAllIncoming(_canonical,
                                _agentId, txn);
                    } else {
                        depth = _msgRepos.countIncoming(_canonical, _agentId,
                                txn);
                    }
                    if (depth < 0) {
                        throwError(ResMan
                                .getString("IDS_QANYLIB_GETQUEUEDEPTH_ERROR"),
                                1015);
                    }
                }
                if ((type == 2)
                        || (type == 0)) {
                    String _canonical = where_source;
                    if (_canonical == null) {
                        _canonical = Utility
                                .toCanonicalAddress(_agentId + "\\%");
                        depth += this._msgRepos.countAllOutgoing(_canonical,
                                _agentId, txn);
                    } else {
                        depth += this._msgRepos.countOutgoing(_canonical,
                                _agentId, txn);
                    }
                    if (depth < 0) {
                        throwError(ResMan
                                .getString("IDS_QANYLIB_GETQUEUEDEPTH_ERROR"),
                                1015);
                    }
                }
                if (type == 3) {
                    String _canonical = where_source;
                    if (_canonical == null) {
                        _canonical = Utility
                                .toCanonicalAddress(this._agentId + "\\System");
                        depth += this._msgRepos.countAllLocal(_canonical,
                                _agentId, txn);
                    } else {
                        depth += this._msgRepos.countLocal(_canonical, _agentId,
                                txn);
                    }
                    if (depth < 0) {
                        throwError(ResMan
                                .getString("IDS_QANYLIB_GETQUEUEDEPTH_ERROR"),
                                1015);
                    }
                }
                endSubTransaction();
            } catch (BeanRepositoryException e) {
                throwError(ResMan.getString("IDS_QANYLIB_GETQUEUEDEPTH_ERROR"),
                        1015, e.getErrorCode());
            }finally{
                cleanUpSubTransaction();
            }
        }
        return depth;
    }

    public Enumeration browseMessages(String destination)
            throws QAExceptionImpl {
        return browseMessagesByQueue(destination);
    }

    /**
     * Enumerates every message; the enumerator keeps this manager and fetches through it, so the
     * manager must stay open while the enumeration is used.
     */
    public Enumeration browseMessages() throws QAExceptionImpl {
        synchronized (_mgrLock) {
            checkIsOpen();
            return new BrowseEnumerator(1, null, this);
        }
    }

    public Enumeration browseMessagesByQueue(String queueName)
            throws QAExceptionImpl {
        synchronized (_mgrLock) {
            checkIsOpen();
            // Mode 2 restricts browsing to one queue name; modes 3 and 4 below take a message id
            // and a selector rule.
            return new BrowseEnumerator(2,
                    queueName, this);
        }
    }

    public Enumeration browseMessagesByID(String messageID)
            throws QAExceptionImpl {
        synchronized (_mgrLock) {
            checkIsOpen();
            return new BrowseEnumerator(3, messageID,
                    this);
        }
    }

    public Enumeration browseMessagesBySelector(String ruleString)
            throws QAExceptionImpl {
        synchronized (_mgrLock) {
            checkIsOpen();
            return new BrowseEnumerator(4,
                    ruleString, this);
        }
    }

    /**
     * Returns false when the id is unknown. Otherwise a message can be cancelled only while it has
     * status 1 (set by createPendingDelivery) and sync status other than 1, and only if the
     * repository agrees all of its parts can be cancelled; any other case throws error 1019. A
     * cancelled message gets status 40, is retargeted to its originator and recorded in history.
     */
    public boolean cancelMessage(String messageID) throws QAExceptionImpl {
        synchronized (_mgrLock) {
            checkIsOpen();
            MessageObject msgObj = null;
            try {
                BeanRepositoryTransaction txn = startSubTransaction();
                try {
                    msgObj = _msgRepos.get(messageID, txn);
                } catch (NotFoundException e) {
                    // The not-found path ends the subtransaction itself because it returns early;
                    // the finally block still runs cleanUpSubTransaction.
                    endSubTransaction();
                    return false; // ignore msg not found
                }
                if (msgObj.getStatus() != 1
                        || msgObj.getSyncStatus() == 1)
                    throwError(ResMan
                            .getString("IDS_QANYLIB_MSG_CANCEL_ERROR_SENT"),
                            1019);
                // UnackedMsg supplies the part ids of the message, so a multi-part message is
                // checked and updated as a whole.
                UnackedMsg um = new UnackedMsg(msgObj);
                String[] msg_parts = um.getMsgPartIds();
                if (this._msgRepos.canCancelMessages(msg_parts, txn)) {
                    msgObj.setStatus(40);
                    msgObj.setStatusTime(new Date(System.currentTimeMillis()));
                    msgObj.setSyncStatus(0);
                    msgObj.setTarget(msgObj.getOriginator());
                    _msgRepos.updateDelivery(msgObj, txn);
                    _historyRepos.add(msgObj, txn);
                    // The same status is written to every earlier part; the last part was updated
                    // through msgObj just above.
                    this.updateMultiMsgParts(um, txn);
                    setSyncFlag(2, txn);
                } else {
                    throwError(ResMan
                            .getString("IDS_QANYLIB_MSG_CANCEL_ERROR_SENT"),
                            1019);
                }
                endSubTransaction();
                logInfo(ResMan.getString("IDS_QANYLIB_MSG_CANCELLED",
                        messageID), 6);
            } catch (BeanRepositoryException e) {
                throwError(e.getMessage(), ResMan
                        .getString("IDS_QANYLIB_MSG_CANCEL_ERROR"),
                        1018, e.getErrorCode());
            }finally{
                cleanUpSubTransaction();
            }
            return true;
        }
    }

    /**
     * Raises sync flag 1 in its own subtransaction; what the sync agent does with it is outside
     * this class.
     */
    public void triggerSendReceive() throws QAExceptionImpl {
        synchronized (_mgrLock) {
            checkIsOpen();
            try {
                BeanRepositoryTransaction txn = startSubTransaction();
                setSyncFlag(1, txn);
                endSubTransaction();
            } catch (BeanRepositoryException e) {
                throwError(ResMan.getString("IDS_QANYLIB_PROP_STORE_ERROR"), e
                        .getMessage(), 1027, e
                        .getErrorCode());
            }finally{
                cleanUpSubTransaction();
            }
        }
    }

    public void setMessageListener(String destination, QAMessageListener listener)
            throws QAExceptionImpl {
        internalSetMessageListener(destination, null, listener, 1);
    }
    
    public void setMessageListenerBySelector(String destination, String selector, QAMessageListener listener)
            throws QAExceptionImpl {
        internalSetMessageListener(destination, selector, listener, 1);
    }
    public void setMessageListener2(String destination, QAMessageListener2 listener)
            throws QAExceptionImpl {
        internalSetMessageListener(destination, null, listener, 2);
    }
    
    public void setMessageListenerBySelector2(String destination, String selector, QAMessageListener2 listener)
            throws QAExceptionImpl {
        internalSetMessageListener(destination, selector, listener, 2);
    }

    /**
     * A null or empty destination fails with error 1003. A null listener removes any entry for the
     * destination. An entry of the same type (1 for QAMessageListener, 2 for QAMessageListener2)
     * is updated in place; otherwise it is replaced, so each destination holds at most one
     * listener.
     */
    private void internalSetMessageListener(String destination, String selector, Object listener, int type)
    throws QAExceptionImpl {
        if (destination == null || destination.equals("")) {
            throwError(ResMan.getString("IDS_QANYLIB_NO_DEST_ERROR"),
                    1003);
        }
        synchronized (_mgrLock) {
            ListenerInfo info = ((ListenerInfo) _msgListeners.get(destination));
            if (listener == null) {
                _msgListeners.remove(destination);
                return;
            }
            
            if (info != null && info.getType() == type) {
                info.setSelector(selector);
                info.setMsgListener(listener);
            } else {
                ListenerInfo li = new ListenerInfo(selector, type, listener);
                _msgListeners.put(destination, li);
            }
        }
    }
    
    /**
     * Returns the stored listener cast to the first listener interface; the entry for a
     * destination can hold either type, as set by internalSetMessageListener.
     */
    public QAMessageListener getMessageListener(String destination) throws QAExceptionImpl 
    {
        checkIsOpen();
        ListenerInfo li = ((ListenerInfo) _msgListeners.get(destination));
        if(li != null && li.getMsgListener() != null){
            return (QAMessageListener)li.getMsgListener();
        }
        return null;
    }
    
    public QAMessageListener2 getMessageListener2(String destination) throws QAExceptionImpl 
    {
        checkIsOpen();
        ListenerInfo li = ((ListenerInfo) _msgListeners.get(destination));
        if(li != null && li.getMsgListener() != null){
            return (QAMessageListener2)li.getMsgListener();
        } 
        return null;
    }

    /**
     * All store properties are kept as strings, so the untyped getter returns the string form, for
     * example "1" for a boolean set to true.
     */
    public Object getStoreProperty(String name) throws QAExceptionImpl {
        return getStringStoreProperty(name);
    }

    /**
     * Booleans are stored as "1" and "0" by setBooleanStoreProperty; any other stored text fails
     * with error 1026, and a missing property fails in checkPropertyExists.
     */
    public boolean getBooleanStoreProperty(String name) throws QAExceptionImpl {
        boolean bval = false;
        Object val = null;
        try {
            String s = checkPropertyExists(name);
            if (s.toLowerCase().equals("1"))
                bval = true;
            else if (s.toLowerCase().equals("0"))
                bval = false;
            else
                throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), ResMan
                    .getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
                    1026);
        }
        return bval;
    }

    /**
     * The numeric getters parse the stored string; text that does not parse for the type, such as
     * "300" read as a byte, fails with error 1026.
     */
    public byte getByteStoreProperty(String name) throws QAExceptionImpl {
        byte byteval = 0;
        try {
            String s = checkPropertyExists(name);
            byteval = Byte.parseByte(s);
        } catch (NumberFormatException e) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), ResMan
                    .getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
                    1026);
        }
        return byteval;
    }

    public short getShortStoreProperty(String name) throws QAExceptionImpl {
        short shortval = 0;
        try {
            String s = checkPropertyExists(name);
            shortval = Short.parseShort(s);
        } catch (NumberFormatException e) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), ResMan
                    .getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
                    1026);
        }
        return shortval;
    }

    public int getIntStoreProperty(String name) throws QAExceptionImpl {
        int intval = 0;
        try {
            String s = checkPropertyExists(name);
            intval = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), ResMan
                    .getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
                    1026);
        }
        return intval;
    }

    public long getLongStoreProperty(String name) throws QAExceptionImpl {
        long longval = 0;
        try {
            String s = checkPropertyExists(name);
            longval = Long.parseLong(s);
        } catch (NumberFormatException e) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), ResMan
                    .getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
                    1026);
        }
        return longval;
    }

    public float getFloatStoreProperty(String name) throws QAExceptionImpl {
        float flval = 0.0f;
        try {
            String s = checkPropertyExists(name);
            flval = Float.parseFloat(s);
        } catch (NumberFormatException e) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), ResMan
                    .getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
                    1026);
        }
        return flval;
    }

    public double getDoubleStoreProperty(String name) throws QAExceptionImpl {
        double doubleval = 0.0;
        try {
            String s = checkPropertyExists(name);
            doubleval = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), ResMan
                    .getString("IDS_QANYLIB_PROP_CAST_ERROR", name),
                    1026);
        }
        return doubleval;
    }

    /**
     * Looks the name up directly and, when absent, falls back through a type indirection: for
     * "Foo.Bar" it reads "Foo.Type" and, if that holds "T", returns the value of "T.Bar". A name
     * with no dot or ending in a dot has no fallback and returns null.
     */
    public String getStringStoreProperty(String name) throws QAExceptionImpl {
        checkIsOpen();
        if (name == null || name.length() == 0) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), ResMan
                    .getString("IDS_QANYLIB_INVALID_PROP_NAME", name),
                    1026);
        }
        // Names longer than 128 characters are rejected here and in setStringStoreProperty.
        if (name.length() > 128) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
                    ResMan.getString("IDS_QANYLIB_PROP_NAME_TOO_LONG", name),
                    1026);
        }
        String value = null;
        synchronized (_mgrLock) {
            checkIsOpen();
            GlobalPropertyObject o = getStorePropertyObject(name);
            if (o != null) 
                return o.getValue();
            // fall back to "<type>.<suffix>" where <type> is the value of "<prefix>.Type"
            int index = name.indexOf(".");
            if (index >= 0 && index < name.length() - 1) {
                String typeName = name.substring(0, index) + ".Type";
                String type = null;
                o = getStorePropertyObject(typeName);
                if (o != null) {
                    type = o.getValue();
                }
                if (type != null) {
                    o = getStorePropertyObject(type + "."
                            + name.substring(index + 1));
                    if (o != null) {
                        value = o.getValue();
                    }
                }
            }
            return value;
        }
    }

    /**
     * A property reached only through the ".Type" fallback also counts as existing.
     */
    public boolean propertyExists(String name) throws QAExceptionImpl {
        return getStringStoreProperty(name) != null;
    }

    /**
     * Dispatches on the value's wrapper type so each value is stored in the same text form as the
     * typed setter would use; any other object is stored through toString, and null goes to the
     * string setter.
     */
    public void setStoreProperty(String name, Object value)
            throws QAExceptionImpl {
        checkIsOpen();
        if(value == null)
            setStringStoreProperty(name, null);
        else if (value instanceof Boolean)
            setBooleanStoreProperty(name, ((Boolean) value).booleanValue());
        else if (value instanceof Byte)
            setByteStoreProperty(name, ((Byte) value).byteValue());
        else if (value instanceof Double)
            setDoubleStoreProperty(name, ((Double) value).doubleValue());
        else if (value instanceof Short)
            setShortStoreProperty(name, ((Short) value).shortValue());
        else if (value instanceof Integer)
            setIntStoreProperty(name, ((Integer) value).intValue());
        else if (value instanceof Long)
            setLongStoreProperty(name, ((Long) value).longValue());
        else if (value instanceof Float)
            setFloatStoreProperty(name, ((Float) value).floatValue());
        else if (value instanceof String)
            setStringStoreProperty(name, (String) value);
        else
            setStringStoreProperty(name, value.toString());
    }

    public void setBooleanStoreProperty(String name, boolean value)
            throws QAExceptionImpl {
        // Stored as "1" or "0", the only forms getBooleanStoreProperty accepts.
        setStringStoreProperty(name, value ? "1" : "0");
    }

    public void setByteStoreProperty(String name, byte value)
            throws QAExceptionImpl {
        setStringStoreProperty(name, String.valueOf(value));
    }

    public void setShortStoreProperty(String name, short value)
            throws QAExceptionImpl {
        setStringStoreProperty(name, String.valueOf(value));
    }

    public void setIntStoreProperty(String name, int value)
            throws QAExceptionImpl {
        // Only the int setter refreshes the in-memory delivery limit, and the copy a later open
        // reuses. Setting the same name through the string setter changes only the stored value.
        if (name.equals("ias_MaxDeliveryAttempts")) {
            // Updated before the store write, so the new limit applies even though the write can
            // still fail afterwards.
            _maxDeliveryCount = value;
            _props.put("ias_MaxDeliveryAttempts", String.valueOf(value));
        }
        setStringStoreProperty(name, String.valueOf(value));
    }

    public void setLongStoreProperty(String name, long value)
            throws QAExceptionImpl {
        setStringStoreProperty(name, String.valueOf(value));
    }

    public void setFloatStoreProperty(String name, float value)
            throws QAExceptionImpl {
        setStringStoreProperty(name, String.valueOf(value));
    }

    public void setDoubleStoreProperty(String name, double value)
            throws QAExceptionImpl {
        setStringStoreProperty(name, String.valueOf(value));
    }

    /**
     * Names starting with "ias_" are reserved and rejected, except ias_MaxDeliveryAttempts; empty
     * and null names fail with error 1027.
     */
    public void setStringStoreProperty(String name, String value)
            throws QAExceptionImpl {
        if ((name == null || name.length() == 0)
                || (name.startsWith("ias_") && !name
                        .equals("ias_MaxDeliveryAttempts"))) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_STORE_ERROR"), ResMan
                    .getString("IDS_QANYLIB_INVALID_PROP_NAME", name),
                    1027);
        }
        if (name.length() > 128) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_STORE_ERROR"),
                    ResMan.getString("IDS_QANYLIB_PROP_NAME_TOO_LONG", name),
                    1027);
        }
        internalSetStringStoreProperty(name, value);
    }

    /**
     * A non-null value is inserted or updated. A null value updates an existing row to null and
     * leaves a missing property absent, so no row is created for it.
     */
    private void internalSetStringStoreProperty(String name, String value)
            throws QAExceptionImpl {
        synchronized (_mgrLock) {
            checkIsOpen();
            GlobalPropertyObject p = new GlobalPropertyObject();
            p.setName(name);
            p.setValue(value);
            // The last-modified field is passed as null on every write.
            p.setLast_Modified(null);
            try {
                BeanRepositoryTransaction txn = startSubTransaction();
                if (value != null)
                    _globalPropsRepos.upsert(p, txn);
                else {
                    try {
                        _globalPropsRepos.get(name, txn);
                        _globalPropsRepos.update(p, txn);
                    } catch (NotFoundException ex) {
                        // unable to find property, so no need to remove
                    }
                }
                endSubTransaction();
            } catch (BeanRepositoryException e) {
                throwError(ResMan.getString("IDS_QANYLIB_PROP_STORE_ERROR"), e
                        .getMessage(), 1027, e
                        .getErrorCode());
            }finally{
                cleanUpSubTransaction();
            }
        }
    }

    /**
     * The enumeration is obtained inside a subtransaction that ends before it is returned.
     */
    public Enumeration getStorePropertyNames() throws QAExceptionImpl {
        Enumeration e = null;
        synchronized (_mgrLock) {
            checkIsOpen();
            try {
                BeanRepositoryTransaction txn = startSubTransaction();
                e = _globalPropsRepos.getNames(txn);
                endSubTransaction();
            } catch (BeanRepositoryException ex) {
                throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
                        ex.getMessage(), 1026, ex
                                .getErrorCode());
            }finally{
                cleanUpSubTransaction();
            }
        }
        return e;
    }

    /**
     * Subclasses decide what a subtransaction is. Every caller here follows the same order: start,
     * repository work, end on success, and cleanUpSubTransaction in a finally block whether or not
     * an error occurred.
     */
    abstract BeanRepositoryTransaction startSubTransaction()
            throws BeanRepositoryException, QAExceptionImpl;

    abstract void endSubTransaction() throws BeanRepositoryException;

    abstract void cleanUpSubTransaction() throws QAExceptionImpl;

    /**
     * Only the eight names accepted by isValidParameter can be read or written; any other name,
     * including the cached ias_MaxDeliveryAttempts, fails with error 1010.
     */
    public String getProperty(String name) throws QAExceptionImpl {
        if (!isValidParameter(name)) {
            throwError(ResMan.getString("IDS_QANYLIB_INVALID_PARAMETER", name),
                    1010);
        }
        return (String) _props.get(name);
    }

    public void setProperty(String name, String value) throws QAExceptionImpl {
        if (!isValidParameter(name)) {
            throwError(ResMan.getString("IDS_QANYLIB_INVALID_PARAMETER", name),
                    1010);
        }
        // Values are stored as given and take effect only at the next open, when processParameters
        // reads and checks them.
        _props.put(name, value);
    }

    private boolean isValidParameter(String name) {
        return (name.equals("LOG_FILE") || name.equals("LOG_LEVEL")
                || name.equals("CONNECT_PARAMS")
                || name.equals("MAX_IN_MEMORY_MESSAGE_SIZE")
                || name.equals("COMPRESSION_LEVEL")
                || name.equals("RECEIVER_INTERVAL")
                || name.equals("USER") || name.equals("DATABASE_TYPE"));
    }

    /**
     * A failure to write the log is itself passed to logError, which drops any further IOException
     * so logging never throws.
     */
    public void logInfo(String line) {
        // if logging is not enabled, just return
        if (_logger == null)
            return;
        try {
            _logger.info(line);
        } catch (IOException e) {
            logError(e.getMessage(), ResMan
                            .getString("IDS_QANYLIB_OPEN_LOG_FILE_ERROR"),
                    1011);
        }
    }

    public void logInfo(String line, int level) {
        if (_logger == null)
            return;
        try {
            _logger.info(line, level);
        } catch (IOException e) {
            logError(e.getMessage(), ResMan
                            .getString("IDS_QANYLIB_OPEN_LOG_FILE_ERROR"),
                    1011);
        }

    }

    /**
     * Without a logger nothing is written; a write failure is dropped.
     */
    public void logError(String line, String stackTrace, int ecode) {
        if (_logger == null)
            return;
        try {
            _logger.error(line, stackTrace, ecode);
        } catch (IOException e) {
        }

    }

    public void logError(String line, int ecode) {
        logError(line, null, ecode);
    }

    public void throwError(String msg, String stackTrace, int ecode)
            throws QAExceptionImpl {
        throwError(msg, stackTrace, ecode, -1);
    }

    public void throwError(String msg, int ecode) throws QAExceptionImpl {
        throwError(msg, null, ecode, -1);
    }

    public void throwError(String msg, int ecode, int nativeErrorCode)
            throws QAExceptionImpl {
        throwError(msg, null, ecode, nativeErrorCode);
    }

    /**
     * Always throws after logging. A native code of -1 means there is none; any other code is
     * prefixed to the logged trace, so native code 42 logs "[42] " followed by the trace. Callers
     * use it as a statement, so their local variables still need default values.
     */
    public void throwError(String msg, String stackTrace, int ecode,
            int nativeErrorCode) throws QAExceptionImpl {
        if (nativeErrorCode == -1)
            logError(msg, stackTrace, ecode);
        else {
            logError(msg, "[" + nativeErrorCode + "] " + stackTrace, ecode);
        }
        throw new QAExceptionImpl(msg, ecode, nativeErrorCode, stackTrace);
    }

    void checkIsOpen() throws QAExceptionImpl {
        if (_isOpen == false) {
            throwError(ResMan.getString("IDS_QANYLIB_NOT_OPEN_ERROR"),
                    1021);
        }
    }

    /**
     * Builds a filter for messages at the canonical destination, not claimed under this receiver
     * id, with status 1 or 10, not expired unless status is 10, and without the 0x10 split-part
     * bit, so only the last part of a multi-part message is ever fetched. The fetch itself runs in
     * the subclass under _mgrLock.
     */
    SimpleMessage getMessageNoWait(String destination, short mode, String selector)
            throws QAExceptionImpl {
        checkIsOpen();
        if (destination == null || destination.equals(""))
            throwError(ResMan.getString("IDS_QANYLIB_NO_DEST_ERROR"),
                    1003);

        // Default filter to restrict the search to appropriate message
        destination = transformAddress(destination);
        destination = Utility.toCanonicalAddress(destination);
        String filter = "Address = ? and (ReceiverId is null or ReceiverId <> ? ) and (Status in ( 1, 10 ) ) and (Status = 10 or Expires is null  or Expires > current timestamp) and Kind & 16 = 0 ";

        // if a selector is specified, build a filter by condition
        // using the selector
        ArrayList propRefs = null;
        if (selector != null) {
            ExpressionUnparser u = ExpressionUnparser.getUnparser(this._storeType);
            try {
                // The selector is rewritten into SQL for the store type and appended to the base
                // filter with "and"; a syntax error is reported as error 1023.
                selector = u.ruleToSql(selector);
            } catch (ParserException e) {
                throwError(ResMan
                        .getString("IDS_QANYLIB_SELECTOR_SYNTAX_ERROR"), e
                        .getMessage(), 1023);
            }
            propRefs = u.getPropRefs();
            filter += " and (" + selector + ")";
        }
        FilterByCondition fil = null;
        // Selectors that refer to message properties need FilterBySelector so the property table
        // can be joined; a plain filter needs no property references.
        if (propRefs == null) {
            fil = new FilterByCondition(filter,
                    2, SchemaNames.BASIC_ORDER_BY);
        } else {
            fil = new FilterBySelector(null, filter,
                    2, propRefs, SchemaNames.BASIC_ORDER_BY);
        }
        // Binding order matches the two placeholders: the canonical address, then this manager's
        // receiver id.
        Object args[] = { destination, _receiverid };
        SimpleMessage qamsg = null;
        synchronized (_mgrLock) {
            checkIsOpen();
            qamsg = getMessageByFilterNoWait(fil, args, mode);
        }
        if (qamsg != null)
            logInfo(ResMan.getString("IDS_QANYLIB_RECVD_MESSAGE", qamsg
                    .getMessageID()));
        return qamsg;
    }
    
    /**
     * Converts a text message to UTF-8 bytes with kind 2 and a binary message to its content bytes
     * with kind 1; any other message has no body, kind 1 and content size -1. The recorded content
     * size is the message's own length, taken before compression. The body is compressed when a
     * level is set and then split into parts of at most size bytes.
     */
    private MessageObject[] qaMessageToMessageDeliveryObject(SimpleMessage msg, long ttl, int size)
            throws QAExceptionImpl {
        int priority = msg.getPriority();
        byte bodyBytes[] = null;
        int contentSize = -1;
        int kind = 1;
        if (msg instanceof SimpleTextMessage) {
            SimpleTextMessage tmsg = (SimpleTextMessage) msg;
            try {
                bodyBytes = (tmsg.getText() == null) ? null
                        : tmsg.getText().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            kind = 2;
            contentSize = (int) tmsg.getTextLength();
        } else if (msg instanceof SimpleBinaryMessage) {
            SimpleBinaryMessage bmsg = (SimpleBinaryMessage) msg;
            bodyBytes = bmsg.getContentBytes();
            kind = 1;
            contentSize = (int) bmsg.getBodyLength();
        }
        if(_compressionLevel > 0){
            try {
                bodyBytes = new CompressHelper(bodyBytes).compressAll(_compressionLevel);
            } catch (Exception e) {
                throwError("Failed to compress message content", 1006);
            }
            // The flag lets the reader decide whether to uncompress, since compression is chosen
            // per manager, not per store.
            msg.setBooleanProperty("ias_Compressed", true);
        } else {
            // A message put before through a compressing manager keeps no stale flag.
            msg.props.remove("ias_Compressed");
        }
        // Expiry is taken from the current time plus the time-to-live, so 60000 expires one minute
        // after the put.
        Date expires = (ttl == 0) ? null : new Date(System
                .currentTimeMillis()
                + ttl);
        // split the body into parts of at most size bytes
        int parts = 0;
        // Counts parts by repeated subtraction. A 2500-byte body with size 1000 gives 2500, 1500
        // and 500 before reaching zero or less, so three parts. A null or empty body, or a size of
        // 0 or less, gives one part.
        if (size > 0 && bodyBytes != null && bodyBytes.length != 0) {
            for (int rem = bodyBytes.length; rem > 0; rem -= size)
                parts++;
        } else {
            parts = 1;
        }
        MessageObject msgs[] = new MessageObject[parts];
        int startPos = 0;
        int endPos = 0;
        for (int i = 0; i < parts; i++) {
            startPos = endPos;
            endPos = endPos + size;
            byte partBytes[] = null;
            if (bodyBytes == null) {
                partBytes = null;
            } else {
                // Clamps the slice end: with 2500 bytes and size 1000 the third slice ends at
                // 3000, clamped to 2500. With size -1 the end is -1, clamped to the full length,
                // so the single part is the whole body.
                if (endPos <= 0 || endPos > bodyBytes.length) {
                    endPos = bodyBytes.length;
                }
                partBytes = new byte[endPos - startPos];
                System.arraycopy(bodyBytes, startPos, partBytes, 0, partBytes.length);
            }
            MessageObject mo = new MessageObject();
            // every part except the last is flagged as a split part
            if (i != parts - 1) {
                mo.setKind(kind | 0x10);
            } else {
                mo.setKind(kind);
            }
            mo.setContentSize(contentSize);
            mo.setContent(partBytes);
            mo.setExpires(expires);
            mo.setPriority(priority);
            mo.setOriginator(_agentId);
            msgs[i] = mo;
        }
        // A single part carries the full property blob itself; multi-part messages get theirs from
        // createMultiPartMsgHeader after the part ids are assigned.
        if (parts == 1) {
            byte propBytes[] = null;
            HashMap propsObj = new HashMap();
            if (msg.getInReplyToID() != null) {
                propsObj.put("QAInReplyToID", msg
                        .getInReplyToID());
            }
            if (msg.getReplyToAddress() != null) {
                propsObj.put("QAReplyToAddress", Utility
                        .toCanonicalAddress(msg.getReplyToAddress()));
            }
            for (Enumeration e = msg.getPropertyNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                propsObj.put(name, msg.getProperty(name));
            }
            try {
                propBytes = Utility.flattenProperties(propsObj);
            } catch (IOException e) {
                throwError("Failed to write properties.", e
                        .getMessage(), 1);
            }
            msgs[0].setProps(propBytes);
        }
        return msgs;
    }
    
    /**
     * Rebuilds the body and properties, then restores the fields kept outside the property blob.
     * The redelivered flag is set only when the stored ias_DeliveryCount is above 1, so a first
     * delivery with count 1 is not marked.
     */
    SimpleMessage messageDeliveryToQAMessage(UnackedMsg msg,
            BeanRepositoryTransaction txn) throws QAExceptionImpl {
        MessageObject msgobj = msg.getMsgObject();
        SimpleMessage qamsg;
        int delivery_count = 0;
        qamsg = populateQAMessageContent(msg, txn);
        // reset puts the message in a readable state after its content was written.
        qamsg.reset(); // makes the message readable

        qamsg.setInternalContentSize(msgobj.getContentSize());
        qamsg.setInternalMessageId(msgobj.getMsgId());
        // The timestamp comes from the ias_Timestamp property stamped on put; a message without it
        // gets a null timestamp.
        if (qamsg.getProperty("ias_Timestamp") != null) {
            long ts = ((Long) qamsg.getProperty("ias_Timestamp"))
                    .longValue();
            qamsg.setInternalTimestamp(new Date(ts));
        } else {
            qamsg.setInternalTimestamp(null);
        }
        qamsg.setInternalExpiration(msgobj.getExpires());
        qamsg.setAddress(Utility.fromCanonicalAddress(msgobj.getAddress()));
        qamsg.setPriority(msgobj.getPriority());
        qamsg.setStringProperty("ias_Originator", msgobj
                .getOriginator());
        qamsg.setIntProperty("ias_Status", msgobj.getStatus());
        try {
            // Populate DeliveryCount
            MessagePropsObject obj = new MessagePropsObject();
            obj.setMsgId(msgobj.getMsgId());
            obj.setName("ias_DeliveryCount");
            _msgPropsRepos.get(obj, txn);
            delivery_count = Integer.parseInt(obj.getValue());
        } catch (NotFoundException ex) {
            // not found
            delivery_count = 0;
        } catch (BeanRepositoryException ex) {
            throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"), ex
                    .getMessage(), 1007, ex.getErrorCode());
        }
        if (delivery_count > 1)
            qamsg.setInternalRedelivered(true);
        qamsg
                .setIntProperty("ias_DeliveryCount",
                        delivery_count);
        return qamsg;
    }
    
    /**
     * Chooses how to load the body from the content size. Content larger than _maxInMemory is
     * streamed through writeContent, which fails in mode 0. A negative size (no body) gives a
     * message with null content. Otherwise every part is read in order into one array,
     * uncompressed if flagged, and set on the message.
     */
    private SimpleMessage populateQAMessageContent(UnackedMsg msg, BeanRepositoryTransaction txn)
            throws QAExceptionImpl {
        MessageObject msgObj = msg.getMsgObject();
        byte[] contentBytes;
        boolean readMsgInMemory = true;
        HashMap msgProps = null;
        SimpleMessage qamsg;
        try {
            msgProps = Utility.unflattenProperties(msgObj.getProps());
        } catch (IOException e) {
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), e
                    .getMessage(), 1002);
        }
        long contentSize = msgObj.getContentSize();
        if (contentSize > this._maxInMemory)
            readMsgInMemory = false;
        if (readMsgInMemory == false && this._mode == 0) {
            throwError(ResMan.getString("IDS_QANYLIB_UNEXPECTED_EOM_ERROR"),
                    1012);
        }
        // Content size -1 comes from a message put with no body; since _maxInMemory is never
        // negative, this case always passes the in-memory check above.
        if (contentSize < 0) { // null message
            msgObj.setContent(null);
            return createQAMessage(msgObj.getKind(), msgObj.getMsgId(), msgProps, null,
                    true, txn);
        }
        if (readMsgInMemory == false) {
            // create an appropriate qamessage
            qamsg = createQAMessage(msgObj.getKind(), msgObj.getMsgId(), msgProps, null, false, txn);
            qamsg.writeContent(txn, msg);
            return qamsg;
        } else {
            byte[] buffer;
            // The read buffer is four times the content size plus 10 bytes, capped at
            // _maxInMemory. For 1000 bytes with the default limit it is 4010 bytes; for 500000
            // bytes it is 1048576.
            if (contentSize * 4 < this._maxInMemory)
                buffer = new byte[((int) (contentSize * 4)) + 10];
            else
                buffer = new byte[(int) this._maxInMemory];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Part ids come from the ias_MessagePartIds header, in the order they were written on
            // put, so concatenation restores the original body.
            String msg_parts[] = msg.getMsgPartIds();
            for (int i = 0; i < msg_parts.length; i++) {
                readContentFromMsg(msg_parts[i], buffer, bos, txn);
            }
            contentBytes = bos.toByteArray();
            Object compressed = msgProps.get("ias_Compressed");
            if(compressed != null && ((Boolean)compressed).booleanValue()){
                CompressHelper uncompress = new CompressHelper(contentBytes);
                try {
                    contentBytes = uncompress.uncompressAll();
                } catch (Exception e) {
                    throwError("Failed to uncompress message content", 1007);
               }
            }
            // An empty body may come back as null; a zero content size maps it to an empty array
            // so the message is not treated as having no body.
            if (contentBytes == null && contentSize == 0)
                contentBytes = new byte[0];
            msgObj.setContent(contentBytes);
            qamsg = createQAMessage(msgObj.getKind(), msgObj
                    .getMsgId(), msgProps, contentBytes, true, txn);
            return qamsg;
        }
    }
    
    /**
     * Reads one part in chunks from increasing offsets and appends them to the stream; a negative
     * count from the repository ends the part. A repository error is reported as error 1026.
     */
    private void readContentFromMsg(String msg_part, byte[] buffer,
            ByteArrayOutputStream bos, BeanRepositoryTransaction txn)
            throws QAExceptionImpl {
        int read = 0;
        int curr_offset = 0;
        for (;;) {
            try {
                read = (int) _msgRepos.getContentBytes(msg_part, curr_offset,
                        buffer, txn);
                if (read < 0)
                    break;
                bos.write(buffer, 0, read);
                curr_offset += read;
            } catch (BeanRepositoryException ex) {
                throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
                        ex.getMessage(), 1026, ex
                                .getErrorCode());
            }
        }
    }
    
    /**
     * Kind 1 gives a binary message; any other kind gives a text message decoded as UTF-8. Content
     * is written only for in-memory messages; streamed messages get their content later through
     * writeContent.
     */
    private SimpleMessage createQAMessage(int kind, String msgid, HashMap msgProps, byte contentBytes[], boolean inmemory, BeanRepositoryTransaction txn) throws QAExceptionImpl {
        SimpleMessage qamsg;
        switch (kind) {
        case 1:
            SimpleBinaryMessage bmsg = new SimpleBinaryMessage(this._agentId, this);
            setMessageProperties(bmsg, msgProps);
            bmsg.setInternalMessageId(msgid);
            if (inmemory && contentBytes != null) {
                bmsg.writeBinary(contentBytes, 0, contentBytes.length);
            }
            qamsg = bmsg;
            break;
        default:
            SimpleTextMessage tmsg = new SimpleTextMessage(this._agentId, this);
            setMessageProperties(tmsg, msgProps);
            tmsg.setInternalMessageId(msgid);
            if (inmemory) {
                try {
                    tmsg.setText((contentBytes == null) ? null : new String(contentBytes, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    tmsg.setText(new String(contentBytes));
                }
            }
            qamsg = tmsg;
        }
        qamsg.setInternalInMemory(inmemory);
        return qamsg;
    }
    
    /**
     * Writes the delivery state of the last part to every earlier part. It sets the 0x10 split
     * flag and each earlier id in turn on the caller's object, then restores the original kind and
     * id, so for parts A, B and C it updates A and B and leaves C to the caller.
     */
    void updateMultiMsgParts(UnackedMsg umsg,
            BeanRepositoryTransaction txn) throws QAExceptionImpl,
            BeanRepositoryException {
        if (umsg.isMultiPartMsg() == false)
            return;
        String msg_parts[] = umsg.getMsgPartIds();
        DeliveryObject deliv = umsg.getMsgObject();
        int kind = deliv.getKind();
        String last_id = deliv.getMsgId();
        deliv.setKind(kind | 0x10);
        for (int i = 0; i < msg_parts.length - 1; i++) {
            deliv.setMsgId(msg_parts[i]);
            _msgRepos.updateDelivery(deliv, txn);
        }
        deliv.setKind(kind);
        deliv.setMsgId(last_id);
    }
    
    /**
     * Reply fields were stored under reserved keys and are mapped back to their setters; every
     * other entry becomes an ordinary property, including reserved ias_ entries such as
     * ias_Compressed and ias_MessagePartIds.
     */
    private void setMessageProperties(SimpleMessage qamsg, HashMap msgProps)
            throws QAExceptionImpl {
        for (Iterator it = msgProps.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (name.equals("QAInReplyToID")) {
                qamsg.setInReplyToID((String) msgProps.get(name));
            } else if (name.equals("QAReplyToAddress")) {
                qamsg.setReplyToAddress(Utility.fromCanonicalAddress(
                        (String) msgProps.get(name)));
            } else {
                qamsg.setProperty(name, msgProps.get(name));
            }
        }
    }

    /**
     * Implemented by subclasses and always called with _mgrLock held; returns null when no row
     * matches the filter and arguments.
     */
    abstract SimpleMessage getMessageByFilterNoWait(Filter fil, Object args[], short mode) throws QAExceptionImpl;

    /**
     * Returns null when the property is not found, ending the subtransaction on that path itself;
     * other repository errors are reported as error 1007.
     */
    GlobalPropertyObject getStorePropertyObject(String name)
            throws QAExceptionImpl {
        GlobalPropertyObject o = null;
        try {
            BeanRepositoryTransaction txn = startSubTransaction();
            o = _globalPropsRepos.get(name, txn);
            endSubTransaction();
        } catch (NotFoundException e) {
            try {
                endSubTransaction();
                return null;
            } catch (BeanRepositoryException ex) {
                return null;
            }
        } catch (BeanRepositoryException e) {
            throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"), e
                    .getMessage(), 1007, e.getErrorCode());
        }finally{
            cleanUpSubTransaction();
        }
        return o;
    }

    /**
     * Passes the flag to the foreground sync agent inside the caller's subtransaction.
     */
    void setSyncFlag(int flag, BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        _syncAgent.synchronize(flag, txn);
    }

    public void signalWaiters(BeanRepositoryTransaction txn)
            throws BeanRepositoryException {
        _syncAgent.signalWaiters(txn);
    }

    /**
     * Returns at once if already open. Configuration is parsed before the factory opens, because
     * it sets the logger and store type. A failure while building repositories closes the factory
     * and throws error 1009; a failure after the open flag is set closes the manager and throws.
     */
    void internalOpen() throws QAExceptionImpl {
        boolean generateid = true;

        if (_isOpen) {
            return;
        }
        // A fresh receiver id is generated unless a message repository is still held from an
        // earlier open.
        if (_msgRepos != null) {
            generateid = false;
        }
        processParameters();
        _reposFactory.open();
        try {
            _msgRepos = _reposFactory.createMessageRepository();
            _globalPropsRepos = _reposFactory.createGlobalPropsRepository();
            _msgPropsRepos = _reposFactory.createMessagePropsRepository();
            _historyRepos = _reposFactory.createHistoryRepository();
            _syncAgent = _reposFactory.createSyncAgent();
        } catch (BeanRepositoryException e) {
            // The manager is not yet open, so close would not release the factory's connection.
            try {
                _reposFactory.close();
            } catch (BeanRepositoryException ex) {
            }
            throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_OPEN_ERROR"), e
                    .getMessage(), 1009, e.getErrorCode());
        }
        if (generateid) {
            _receiverid = getGuid();
        }
        // Set before the subtransactions below, because close returns without doing anything when
        // the manager is not open, and the failure handlers rely on close.
        _isOpen = true;
        try {
            try {
                BeanRepositoryTransaction t = startSubTransaction();
                _syncAgent.initialize(null, t);
                // The agent id is available only after the sync agent has been initialised in a
                // subtransaction.
                _agentId = _syncAgent.getAgentId();
                endSubTransaction();
            }finally{
                cleanUpSubTransaction();
            }
            _maxDeliveryCount = -1;
            // On the first open the limit is read from the store, or is -1 (no limit) if it is
            // absent, null or not a number. The result is cached in _props, so a later open
            // reuses it without reading the store.
            if (_props.get("ias_MaxDeliveryAttempts") == null) {
                try {
                    BeanRepositoryTransaction t = startSubTransaction();
                    GlobalPropertyObject gpo = _globalPropsRepos.get(
                            "ias_MaxDeliveryAttempts", t);
                    endSubTransaction();
                    _maxDeliveryCount = Integer.parseInt(gpo.getValue());
                } catch (NotFoundException | NumberFormatException ex) {
                } finally {
                    cleanUpSubTransaction();
                }

                // A missing, null or non-numeric limit leaves -1, which is cached too, so later
                // opens skip the store read.
                _props.put("ias_MaxDeliveryAttempts", String
                        .valueOf(_maxDeliveryCount));
            } else
                _maxDeliveryCount = Integer.parseInt((String) _props
                        .get("ias_MaxDeliveryAttempts"));
            // The upload size stays at its previous value when the store has no ias_MaxUploadSize
            // row.
            try {
                BeanRepositoryTransaction t = startSubTransaction();
                GlobalPropertyObject gpo = _globalPropsRepos.get(
                            "ias_MaxUploadSize", t);
                endSubTransaction();
                _maxUploadSize = Integer.parseInt(gpo.getValue());
            } catch (NotFoundException ex) {
                    // not found
            } finally {
                cleanUpSubTransaction();
            }
            try {
                BeanRepositoryTransaction t = startSubTransaction();
                GlobalPropertyObject gpo = _globalPropsRepos.get(
                            "ias_StoreInitializedAsLocal", t);
                endSubTransaction();
                _localOnly = gpo.getValue().equalsIgnoreCase("true");
            } catch (NotFoundException ex) {
                // not found
            }finally{
                cleanUpSubTransaction();
            }
        } catch (QAExceptionImpl e) {
            try {
                close();
            } catch (Exception ex) {
            }
            throw e;
        } catch (BeanRepositoryException e) {
            try {
                close();
            } catch (Exception ex) {
            }
            throwError(ResMan.getString("IDS_QANYLIB_INIT_ERROR"), e
                    .getMessage(), 1000, e.getErrorCode());
        }
        logInfo(ResMan.getString("IDS_QANYLIB_AGENT_ID", this._agentId));
    }
    
    /**
     * A call made from the listener thread only sets its reset flag, because closing from inside
     * that thread would wait on itself. Any other caller closes the manager, ignoring a close
     * failure with native code -308, and reopens in the same mode.
     */
    public void reOpen() throws QAExceptionImpl, QAException {
        checkIsOpen();
        // if the call is initiated from ListenerThread's run() method
        // just set the reset flag; current operation needs to complete
        if (_listenerThreadObj != null
                && Thread.currentThread().equals(_listenerThread)) {
            _listenerThreadObj.setReset(true);
        } else {
            // if not initiated from listener thread, do full re-open
            try {
                close();
            } catch (QAException ex) {
                if(ex.getNativeErrorCode() != -308)
                    throw ex;
            }
            if (getMode() == 2) {
                ((QATransactionalManager) this).open();
            } else {
                ((QAManager) this).open(getMode());
            }
        }
    }
    
    /**
     * Reopens the factory connection without closing the manager: the old background agent and
     * connection are closed with errors ignored, and a new background agent is created only if one
     * existed before.
     */
    void reset() throws QAExceptionImpl {
        checkIsOpen();
        try {
            synchronized (this._mgrLock) {
                try {
                    if(_bgSyncAgent != null)
                        _bgSyncAgent.close();
                } catch (BeanRepositoryException ex) {
                }
                try {
                    _reposFactory.close();
                } catch (BeanRepositoryException ex) {
                }
                _reposFactory.open();
                if(_bgSyncAgent != null)
                {
                    _bgSyncAgent = _reposFactory.createSyncAgentNewConn();
                    _bgSyncAgent.receiverInitialize(null);
                }
            }
        } catch (BeanRepositoryException ex) {
            throwError(ResMan.getString("IDS_QANYLIB_REOPEN_ERROR"), ex
                            .getMessage(), 1028, ex
                            .getErrorCode());
        }catch (QASQLException ex){
            throwError(ResMan.getString("IDS_QANYLIB_REOPEN_ERROR"), ex
                            .getMessage(), 1028, ex
                            .getErrorCode());
        }
    }
    
    /**
     * Increments the stored count before checking it. With a limit of 3 the first three deliveries
     * return true and the fourth returns false; a limit of -1 always returns true.
     */
    boolean setAndCheckDeliveryCount(ContentObject cobj,
            BeanRepositoryTransaction txn) throws QAExceptionImpl {
        int currCount = incrementMsgDeliveryCount(cobj, txn);
        return (currCount <= _maxDeliveryCount || _maxDeliveryCount == -1);
    }
    
    /**
     * Reads ias_DeliveryCount for the message, treating a missing row as 0, adds one and writes it
     * back in the same subtransaction. A message never delivered becomes 1 and one delivered twice
     * becomes 3.
     */
    int incrementMsgDeliveryCount(ContentObject cobj,
            BeanRepositoryTransaction txn) throws QAExceptionImpl {
        int delivery_count = 0;
        MessagePropsObject obj = new MessagePropsObject();
        try {
            try {
                obj.setMsgId(((MessageObject) cobj).getMsgId());
                obj.setName("ias_DeliveryCount");
                _msgPropsRepos.get(obj, txn);
                delivery_count = Integer.parseInt(obj.getValue());
            } catch (NotFoundException ex) {
                // not found
                delivery_count = 0;
            }
            delivery_count++;
            obj.setValue(String.valueOf(delivery_count));
            _msgPropsRepos.upsert(obj, txn);
        } catch (BeanRepositoryException ex) {
            throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"), ex
                    .getMessage(), 1007, ex.getErrorCode());
        }
        return delivery_count;
    }
    
    /**
     * Validates and applies the configuration entries, then logs them. Any out-of-range value
     * throws IllegalArgumentException, and since NumberFormatException is a subclass of it,
     * unparsable numbers end up at the same error 1000.
     */
    private void processParameters() throws QAExceptionImpl {
        try {
            String value = null;

            // default is logging is turned off
            int level = 0;
            
            // if LOG_FILE is specified, but no LOG_LEVEL, then we turn on some logging
            if (_props.get("LOG_FILE") != null)
                level = 1;

            // process LOG_LEVEL param
            if (_props.get("LOG_LEVEL") != null) {
                value = (String) _props.get("LOG_LEVEL");
                level = Integer.parseInt(value);
                // LOG_LEVEL must be 0 to 6 and overrides the default level 1 that LOG_FILE alone
                // gives; level 0 creates no logger.
                if (level > 6 || level < 0) {
                    throw new IllegalArgumentException();
                }
            }
            if(level > 0){
                // process LOG_FILE param
                value = (String) _props.get("LOG_FILE");
                _logger = new Logger(value, level);
                this.logInfo(ResMan.getString("IDS_QANYLIB_LOGGING_STARTED"));
            }

            // process COMPRESSION_LEVEL param
            this._compressionLevel = 0;
            value = (String) _props.get("COMPRESSION_LEVEL");
            if(value != null) {
                _compressionLevel = Integer.parseInt(value);
                // Values outside 0 to 9 are rejected.
                if(_compressionLevel > 9 || _compressionLevel < 0)
                    throw new IllegalArgumentException();
            }
            
            // process max_in_memory_message_size
            this._maxInMemory = 1024 * 1024;
            value = (String) _props.get("MAX_IN_MEMORY_MESSAGE_SIZE");
            if(value != null) {
                _maxInMemory = Long.parseLong(value);
                if(_maxInMemory < 0)
                    throw new IllegalArgumentException();
                // Rounds an odd size up by one, so 1001 becomes 1002 and 1000 stays 1000.
                _maxInMemory += _maxInMemory % 2; // make size even
            }
            
            // process DATABASE_TYPE param
            String dbtype = "";
            value = (String) _props.get("DATABASE_TYPE");
            if (value != null) {
                dbtype = value;
                // The type name is matched without regard to case; each of the two accepted names
                // maps to store type 1 or 2, and any other name is rejected.
                if (value.toLowerCase().equals("sqlanywhere"))
                    this._storeType = 1;
                else if (value.toLowerCase().equals("ultralite"))
                    this._storeType = 2;
                else
                    throw new IllegalArgumentException();
            }
            
            // process receiver interval
            value = (String) _props.get("RECEIVER_INTERVAL");
            if (value != null) {
                _receiverInterval = Integer.parseInt(value);
                if(_receiverInterval < 0) {
                    throw new IllegalArgumentException();
                }
            }
            this.logInfo("LOG_FILE=" + _props.get("LOG_FILE"));
            this.logInfo("LOG_LEVEL=" + level);
            if(_props.get("CONNECT_PARAMS") == null)
                value = ";eng=qanywhere;uid=ml_qa_user;pwd=qanywhere;";
            else
                value = ";" + _props.get("CONNECT_PARAMS") + ";";
            // mask passwords before logging the connect parameters
            String lvalue = value.toLowerCase();
            StringBuffer b = new StringBuffer();
            int position = 0;
            for (;;) {
                int startIdx = lvalue.indexOf(";pwd=", position);
                if (startIdx == -1) {
                    b.append(lvalue.substring(position));
                    break;
                }
                b.append(lvalue.substring(position, startIdx));
                b.append(";pwd=****");
                // The value always ends with ";", so a semicolon is found after each password and
                // the loop continues from it.
                position = lvalue.indexOf(";", startIdx + 1);
                if (position == -1)
                    break;
            }
            value = b.toString();
            this.logInfo("CONNECT_PARAMS=" + value.substring(1, value.length() - 1));
            this.logInfo("DATABASE_TYPE=" + dbtype);
            this.logInfo("COMPRESSION_LEVEL=" + _compressionLevel);
            this.logInfo("MAX_IN_MEMORY_MESSAGE_SIZE=" + _maxInMemory);
        } catch (IllegalArgumentException e) {
            throwError(ResMan.getString("IDS_QANYLIB_INVALID_PROPERTY"),
                    1000);
        }
    }
    
    /**
     * Turns a missing property into error 1026, so the typed getters never parse null.
     */
    private String checkPropertyExists(String name)
            throws QAExceptionImpl {
        String val = getStringStoreProperty(name);
        if (val == null)
            throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
                    ResMan.getString("IDS_QANYLIB_PROP_NOT_EXIST", name),
                    1026);
        return val;
    }
    
    /**
     * A destination with no backslash is local to this agent: "q1" becomes the agent id, a
     * backslash and "q1". One that already has a backslash is kept as given.
     */
    private String transformAddress(String destination) {
        if(destination.indexOf('\\') == -1)
            destination = _agentId + '\\' + destination;
        return destination;
    }
    
    /**
     * The target is the text before the first backslash, so "agentB\q1" targets "agentB"; the part
     * is stored with status 1 and the current time.
     */
    private String createPendingDelivery(String destination, MessageObject msgobj){
        String address = transformAddress(destination);
        msgobj.setTarget(address.substring(0, address.indexOf('\\')));
        msgobj.setAddress(Utility.toCanonicalAddress(address));
        msgobj.setStatus(1);
        msgobj.setStatusTime(new Date(System.currentTimeMillis()));
        return address;
    }
    
    /**
     * Writes each message property as its own row, reusing one object and changing only name and
     * value per row; booleans become "1" or "0" and other values their string form.
     */
    private void populateMsgPropTable(SimpleMessage msg, String messageId,
            BeanRepositoryTransaction txn) throws QAExceptionImpl,
            BeanRepositoryException {
        MessagePropsObject prop = new MessagePropsObject();
        prop.setMsgId(messageId);
        for (Enumeration e = msg.getPropertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            prop.setName(name);
            Object value = msg.getProperty(name);
            if(value == null)
                prop.setValue(null);
            else if (value instanceof Boolean)
                prop.setValue(((Boolean) value).booleanValue() ? "1" : "0");
            else
                prop.setValue(value.toString());
            _msgPropsRepos.upsert(prop, txn);
        }
    }
    
    public int getStoreType() {
        return _storeType;
    }
    public short getMode() {
        return _mode;
    }
    
    public MessageRepository getMsgRepos() {
        return _msgRepos;
    }
    
    public int getCompressionLevel() {
        return this._compressionLevel;
    }
    
    public boolean isStoreLocalOnly() {
        return this._localOnly;
    }

    /**
     * Asks the store for a new id through a computed query in its own subtransaction; a repository
     * failure leaves the result null.
     */
    String getGuid()  throws QAExceptionImpl {
        String guid = null;
        try {
            BeanRepositoryTransaction t = startSubTransaction();
            guid = (String) this._msgRepos.getComputedValue("SELECT uuidtostr( newid() )", t);
            endSubTransaction();
        } catch (BeanRepositoryException ex) {
        }finally{
            this.cleanUpSubTransaction();
        }
        return guid;
    }

}
