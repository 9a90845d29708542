package site.diteng.common.admin.services.cache;

/**
 * Kinds of per-user buffers kept in Redis; the name is part of the buffer's key.
 */
public enum BufferType {
    /** Values a form keeps for one user between requests (search filters, one-shot messages). */
    getUserForm,
    /** The figures of a corp's boards (kanban), filled by their queues. */
    getKanBan;
}
