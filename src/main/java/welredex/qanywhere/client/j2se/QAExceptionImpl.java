/*
 * Concrete QAException that keeps the message and both codes, fixed at construction.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.QAException;

/**
 * The QAException the managers throw. The detail text (stackTrace) is logged by throwError.
 */
public class QAExceptionImpl extends QAException {

    /**
     * Library code, such as 1007 for a failed read.
     */
    private final int errorCode;

    private final int nativeErrorCode;

    public QAExceptionImpl(String msg, int errorCode, int nativeErrorCode, String stackTrace) {
        super(msg);
        this.errorCode = errorCode;
        this.nativeErrorCode = nativeErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getNativeErrorCode() {
        return nativeErrorCode;
    }
}
