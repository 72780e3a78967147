/*
 * Wraps a stored message found for a receiver and works out the ids of its parts once, at
 * construction, from the ias_MessagePartIds entry of the message's flattened properties; a message
 * without that entry counts as one part whose id is its own.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.j2se.repos.MessageObject;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.client.j2se.util.Utility;

import java.io.IOException;

/**
 * A stored message as found for a receiver: its last (or only) part and the ids of all its
 * parts in order.
 */
class UnackedMsg {

    private MessageObject _msgObj;

    private String[] _partIds;

    /**
     * The part ids are those of the last part's ias_MessagePartIds property, split at "|", or
     * the part's own id.
     */
    UnackedMsg(MessageObject msgObj) throws QAExceptionImpl {
        _msgObj = msgObj;
        String ids = null;
        try {
            ids = (String) Utility.unflattenProperties(msgObj.getProps()).get("ias_MessagePartIds");
        } catch (IOException e) {
            // No manager is at hand to log through, so the error is raised directly.
            throw new QAExceptionImpl(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), 1002,
                    -1, e.getMessage());
        }
        // The pipe is escaped because split takes a regular expression. Example: a property value
        // "a|b|c" gives three ids and makes isMultiPartMsg true, while a missing property gives
        // just the message id and false.
        _partIds = (ids == null) ? new String[] { msgObj.getMsgId() } : ids.split("\\|");
    }

    MessageObject getMsgObject() {
        return _msgObj;
    }

    String[] getMsgPartIds() {
        return _partIds;
    }

    boolean isMultiPartMsg() {
        return _partIds.length > 1;
    }
}
