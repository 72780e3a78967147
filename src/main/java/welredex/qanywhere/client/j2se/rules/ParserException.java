/*
 * A checked exception thrown by ExpressionUnparser. Its message carries the position and the full
 * rule.
 */
package welredex.qanywhere.client.j2se.rules;

/**
 * A selector rule has a syntax error; the message says what and where.
 */
public class ParserException extends Exception {

    public ParserException(String msg) {
        super(msg);
    }
}
