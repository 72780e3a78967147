package welredex.qanywhere.client.j2se.repos;

/**
 * Keeps a row for each state a message part passes through.
 */
public abstract class HistoryRepository extends AbstractRepository {
}
