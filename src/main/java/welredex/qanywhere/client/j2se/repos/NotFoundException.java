/*
 * A BeanRepositoryException whose error code is always 100, so callers can test either the type or
 * the code.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * No row matched.
 */
public class NotFoundException extends BeanRepositoryException {

    public NotFoundException(String msg) {
        super(msg, 100);
    }
}
