package site.diteng.common.admin.config.kanban;

/**
 * A queue that counts a board's figures of a corp into the board's hash in Redis.
 */
public interface IKanbanQueue {
}
