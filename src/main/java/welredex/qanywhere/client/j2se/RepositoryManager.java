/*
 * Implements modes 0 and 1 on top of RepositoryManagerBase by giving each subtransaction its own
 * store transaction, committed by endSubTransaction or rolled back by cleanUpSubTransaction. Each
 * caller here pairs the start and end in the try with the cleanup in finally. Receives go through
 * receive, which counts deliveries, sets the receiver and writes status 20 in mode 0 or 10
 * otherwise. Acknowledge moves this receiver's status 10 messages to 20 through markReceived.
 * RepositoryTransactionalManager calls the same two static methods with its own subtransaction
 * hooks.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.QAManager;
import welredex.qanywhere.client.QAMessage;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.repos.Filter;
import welredex.qanywhere.client.j2se.repos.FilterByCondition;
import welredex.qanywhere.client.j2se.repos.MessageObject;
import welredex.qanywhere.client.j2se.repos.NotFoundException;
import welredex.qanywhere.client.j2se.res.ResMan;

import java.util.Date;

/**
 * The manager of modes 0 (a receive is acknowledged at once) and 1 (acknowledge or
 * acknowledgeAll marks received what this manager was handed). Each subtransaction is one store
 * transaction. The static helpers hold the receive and acknowledge logic that
 * RepositoryTransactionalManager shares.
 */
public class RepositoryManager extends RepositoryManagerBase implements QAManager {

    /**
     * The open subtransaction; null once it has been ended or cleaned up.
     */
    private BeanRepositoryTransaction _txn;

    public RepositoryManager() {
    }

    /**
     * The mode is stored before internalOpen runs; getMode later gives it to the background
     * receiver.
     */
    public void open(short mode) throws QAExceptionImpl {
        _mode = mode;
        internalOpen();
    }

    /**
     * Marks the given message received when it was handed to this manager and not yet
     * acknowledged.
     */
    public void acknowledge(QAMessage msg) throws QAExceptionImpl {
        // msg must be a SimpleMessage as these managers make; another implementation fails the
        // cast with ClassCastException.
        acknowledge(((SimpleMessage) msg).getMessageID());
    }

    /**
     * Marks every message handed to this manager and not yet acknowledged received.
     */
    public void acknowledgeAll() throws QAExceptionImpl {
        // A null id means every status 10 message of this receiver.
        acknowledge((String) null);
    }

    private void acknowledge(String msgId) throws QAExceptionImpl {
        // Held for the whole acknowledge so it does not interleave with other work under _mgrLock,
        // such as readContent.
        synchronized (_mgrLock) {
            checkIsOpen();
            try {
                BeanRepositoryTransaction txn = startSubTransaction();
                markReceived(this, msgId, txn);
                endSubTransaction();
            } catch (BeanRepositoryException e) {
                throwError(ResMan.getString("IDS_QANYLIB_ACK_ERROR"), e.getMessage(), 1013,
                        e.getErrorCode());
            } finally {
                cleanUpSubTransaction();
            }
        }
    }

    BeanRepositoryTransaction startSubTransaction() throws QAExceptionImpl {
        // Each call opens a new store transaction and replaces the one kept, so calls must not
        // nest.
        _txn = _reposFactory.startTransaction();
        return _txn;
    }

    void endSubTransaction() throws BeanRepositoryException {
        // Clearing _txn after the commit makes the cleanup in finally a no-op on success.
        _txn.commit();
        _txn = null;
    }

    /**
     * Rolls back a subtransaction that was not ended; after endSubTransaction it does nothing.
     */
    void cleanUpSubTransaction() {
        if (_txn == null)
            return;
        try {
            _txn.rollback();
        } catch (BeanRepositoryException e) {
            // A failed rollback is only logged, so an exception already in flight still
            // propagates.
            logError(ResMan.getString("IDS_QANYLIB_ROLLBACK_ERROR"), e.getMessage(), 1017);
        } finally {
            _txn = null;
        }
    }

    SimpleMessage getMessageByFilterNoWait(Filter fil, Object[] args, short mode)
            throws QAExceptionImpl {
        return receive(this, fil, args, mode);
    }

    /**
     * Takes the first message the filter finds and counts its delivery. A message past the
     * delivery limit is marked final (status 30) and the next one is taken. The message found is
     * marked received (status 20) in mode 0, or handed to this receiver (status 10) in modes 1
     * and 2. Returns null when none is found.
     */
    static SimpleMessage receive(RepositoryManagerBase mgr, Filter fil, Object[] args, short mode)
            throws QAExceptionImpl {
        SimpleMessage qamsg = null;
        try {
            BeanRepositoryTransaction txn = mgr.startSubTransaction();
            for (;;) {
                MessageObject msgObj;
                try {
                    // First message the filter matches with args; NotFoundException means none is
                    // left and qamsg stays null.
                    msgObj = mgr._msgRepos.get(fil, args, txn);
                } catch (NotFoundException e) {
                    break;
                }
                UnackedMsg umsg = new UnackedMsg(msgObj);
                // Example: with two matches and the first past its limit, the first ends at status
                // 30 and the second is returned.
                if (!mgr.setAndCheckDeliveryCount(msgObj, txn)) {
                    setStatus(mgr, umsg, 30, txn);
                    continue;
                }
                qamsg = mgr.messageDeliveryToQAMessage(umsg, txn);
                // The receiver id is set before setStatus, whose updateDelivery writes msgObj, so
                // markReceived can later match on ReceiverId.
                msgObj.setReceiverId(mgr._receiverid);
                setStatus(mgr, umsg, (mode == 0) ? 20 : 10, txn);
                break;
            }
            // In RepositoryManager the status, count and history writes commit together here, or
            // roll back in finally on error.
            mgr.endSubTransaction();
        } catch (BeanRepositoryException e) {
            mgr.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"), e.getMessage(),
                    1007, e.getErrorCode());
        } finally {
            mgr.cleanUpSubTransaction();
        }
        return qamsg;
    }

    /**
     * Marks the messages with status 10 handed to this receiver received (status 20): only the
     * one with the given id, or all of them when msgId is null.
     */
    static void markReceived(RepositoryManagerBase mgr, String msgId,
            BeanRepositoryTransaction txn) throws QAExceptionImpl, BeanRepositoryException {
        if (msgId != null) {
            MessageObject msgObj;
            try {
                // An unknown id is ignored without error.
                msgObj = mgr._msgRepos.get(msgId, txn);
            } catch (NotFoundException e) {
                return;
            }
            // Any other status or receiver leaves the message unchanged, without error.
            if (msgObj.getStatus() == 10 && mgr._receiverid.equals(msgObj.getReceiverId()))
                setStatus(mgr, new UnackedMsg(msgObj), 20, txn);
            return;
        }
        // One bound parameter, this receiver's id.
        FilterByCondition fil = new FilterByCondition(
                "Status = 10 and ReceiverId = ? and Kind & 16 = 0", 1, null);
        Object[] args = { mgr._receiverid };
        // Each message found leaves status 10, so the loop ends.
        for (;;) {
            MessageObject msgObj;
            try {
                msgObj = mgr._msgRepos.get(fil, args, txn);
            } catch (NotFoundException e) {
                return;
            }
            setStatus(mgr, new UnackedMsg(msgObj), 20, txn);
        }
    }

    /**
     * Writes the status, with the time now, to every part of the message and adds a history row.
     */
    private static void setStatus(RepositoryManagerBase mgr, UnackedMsg umsg, int status,
            BeanRepositoryTransaction txn) throws QAExceptionImpl, BeanRepositoryException {
        MessageObject msgObj = umsg.getMsgObject();
        // Status and time are set on msgObj first, since the three writes below all take it or its
        // wrapper.
        msgObj.setStatus(status);
        msgObj.setStatusTime(new Date(System.currentTimeMillis()));
        mgr._msgRepos.updateDelivery(msgObj, txn);
        mgr.updateMultiMsgParts(umsg, txn);
        mgr._historyRepos.add(msgObj, txn);
    }
}
