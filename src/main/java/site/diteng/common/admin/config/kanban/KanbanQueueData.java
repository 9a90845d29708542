package site.diteng.common.admin.config.kanban;

/**
 * A message of a board's queue: the corp whose figures are to be counted.
 */
public class KanbanQueueData {
    private String corpNo;

    /**
     * Leaves corpNo null, so getCorpNo returns null for such a message.
     */
    public KanbanQueueData() {
    }

    public KanbanQueueData(String corpNo) {
        this.corpNo = corpNo;
    }

    public String getCorpNo() {
        return corpNo;
    }
}
