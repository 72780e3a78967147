/*
 * Snapshot enumeration for browsing. The constructor turns the argument into a canonical address,
 * a store id or SQL, reads every matching message id in one subtransaction, converts each into a
 * message and stores the list. hasMoreElements and nextElement then walk that list. Messages put,
 * received or cancelled later do not change it.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.repos.MessageObject;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.client.j2se.rules.ExpressionUnparser;
import welredex.qanywhere.client.j2se.rules.ParserException;
import welredex.qanywhere.client.j2se.util.Utility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The messages of a browse, read when it is created: kind 1 all messages, 2 those of one queue
 * (a queue without a backslash is one of this agent's), 3 the message with one id, 4 those a
 * selector rule finds. Browsing reads only: the messages stay where they are.
 */
class BrowseEnumerator implements Enumeration {

    /**
     * Filled once by the constructor and never changed after.
     */
    private ArrayList _msgs = new ArrayList();

    private int _next = 0;

    BrowseEnumerator(int kind, String arg, RepositoryManagerBase mgr) throws QAExceptionImpl {
        String selector = null;
        ArrayList propRefs = null;
        if (kind == 2) {
            // A bare queue name gets this agent's id in front, so example becomes agentId\example,
            // before it is made canonical.
            if (arg.indexOf('\\') == -1)
                arg = mgr._agentId + "\\" + arg;
            arg = Utility.toCanonicalAddress(arg);
        } else if (kind == 4) {
            // The rule is turned into SQL for the store type in use; the property names it refers
            // to are kept for the query.
            ExpressionUnparser u = ExpressionUnparser.getUnparser(mgr.getStoreType());
            try {
                selector = u.ruleToSql(arg);
            } catch (ParserException e) {
                // A rule that fails to parse raises error 1023.
                mgr.throwError(ResMan.getString("IDS_QANYLIB_SELECTOR_SYNTAX_ERROR"),
                        e.getMessage(), 1023);
            }
            propRefs = u.getPropRefs();
        }
        try {
            BeanRepositoryTransaction txn = mgr.startSubTransaction();
            Enumeration ids;
            if (kind == 2)
                ids = mgr._msgRepos.getMsgIdsByQueue(arg, txn);
            else if (kind == 3)
                ids = mgr._msgRepos.getMsgIdsById(arg, txn);
            else if (kind == 4)
                ids = mgr._msgRepos.getMsgIdsBySelector(selector, propRefs, txn);
            else
                ids = mgr._msgRepos.getMsgIds(txn);
            while (ids.hasMoreElements()) {
                MessageObject obj = mgr._msgRepos.get((String) ids.nextElement(), txn);
                // Each message is wrapped as UnackedMsg only to convert it; no status is written,
                // so browsing receives nothing.
                _msgs.add(mgr.messageDeliveryToQAMessage(new UnackedMsg(obj), txn));
            }
            mgr.endSubTransaction();
        } catch (BeanRepositoryException e) {
            mgr.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"), e.getMessage(),
                    1007, e.getErrorCode());
        } finally {
            // Rolls back the subtransaction when an error left it open.
            mgr.cleanUpSubTransaction();
        }
    }

    public boolean hasMoreElements() {
        return _next < _msgs.size();
    }

    public Object nextElement() {
        if (_next >= _msgs.size())
            throw new NoSuchElementException();
        return _msgs.get(_next++);
    }
}
