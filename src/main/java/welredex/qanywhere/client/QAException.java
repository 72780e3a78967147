/*
 * Abstract checked exception shared by the client API; a concrete subclass supplies the library
 * code and the store's native code.
 */
package welredex.qanywhere.client;

/**
 * The error every manager and message call raises: a message, the library's error code and the
 * message store's own (native) error code, -1 when there is none.
 */
public abstract class QAException extends Exception {

    protected QAException(String msg) {
        super(msg);
    }

    public abstract int getErrorCode();

    public abstract int getNativeErrorCode();
}
