/*
 * Manager opened with an acknowledge mode; in explicit mode acknowledge or acknowledgeAll
 * completes receives.
 */
package welredex.qanywhere.client;

/**
 * A manager whose receives are acknowledged implicitly (mode 0) or explicitly (mode 1).
 */
public interface QAManager extends QAManagerBase {

    void open(short mode) throws QAException;

    void acknowledge(QAMessage msg) throws QAException;

    void acknowledgeAll() throws QAException;
}
