/*
 * Carries over the message, SQL state and vendor code of the wrapped SQLException, which stays its
 * cause.
 */
package welredex.qanywhere.dbi;

import java.sql.SQLException;

/**
 * A failure of the message store, with the store's error code (getErrorCode).
 */
public class QASQLException extends SQLException {

    QASQLException(SQLException cause) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
