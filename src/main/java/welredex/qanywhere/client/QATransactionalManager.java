/*
 * Manager opened without a mode; commit and rollback close each unit of its work.
 */
package welredex.qanywhere.client;

/**
 * A manager whose puts and receives take effect together on commit and are undone by rollback.
 */
public interface QATransactionalManager extends QAManagerBase {

    void open() throws QAException;

    void commit() throws QAException;

    void rollback() throws QAException;
}
