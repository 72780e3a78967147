/*
 * Text-body message: the body is set whole with setText or written in pieces with writeText, and
 * read back whole or in pieces by readText.
 */
package welredex.qanywhere.client;

public interface QATextMessage extends QAMessage {

    String getText() throws QAException;

    void setText(String text) throws QAException;

    void writeText(String text) throws QAException;

    void writeText(String text, int length) throws QAException;

    void writeText(String text, int offset, int length) throws QAException;

    String readText(int size) throws QAException;

    long getTextLength() throws QAException;
}
