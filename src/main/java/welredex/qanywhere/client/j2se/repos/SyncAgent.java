/*
 * Declares the calls a manager makes on its synchronization agent. It is set up with an agent id
 * through initialize or receiverInitialize. synchronize raises flags and signalWaiters wakes
 * waiters, both within the caller's BeanRepositoryTransaction. waitOn blocks until woken and
 * interruptWaitOn ends such a wait early.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.client.j2se.QAExceptionImpl;
import welredex.qanywhere.dbi.QASQLException;

/**
 * The manager's side of the agent that moves messages between stores: it raises the sync flag,
 * wakes and waits for waiters, and knows this store's agent id.
 */
public interface SyncAgent {

    void synchronize(int ops, BeanRepositoryTransaction txn) throws BeanRepositoryException;

    void signalWaiters(BeanRepositoryTransaction txn) throws BeanRepositoryException;

    void waitOn(int timeout) throws BeanRepositoryException;

    void interruptWaitOn() throws BeanRepositoryException;

    void receiverInitialize(String amlId) throws BeanRepositoryException;

    void initialize(String amlId, BeanRepositoryTransaction txn) throws BeanRepositoryException;

    void close() throws QAExceptionImpl, BeanRepositoryException, QASQLException;

    String getAgentId();
}
