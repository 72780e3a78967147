/*
 * Carries a repository failure's message together with the store's error code, so callers can tell
 * failures apart by number as well as by text.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * A failure of a repository call, with the message store's error code.
 */
public class BeanRepositoryException extends Exception {

    private final int errorCode;

    public BeanRepositoryException(String msg, int errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
