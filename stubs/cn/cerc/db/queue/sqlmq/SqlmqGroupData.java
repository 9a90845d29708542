// Stand-in for the host framework's record of a group of queue messages of one project: how many
// there are and how many are done.
package cn.cerc.db.queue.sqlmq;

public class SqlmqGroupData {
    private final String project;
    private final String subject;
    private final int total;
    private final int done;

    public SqlmqGroupData(String project, String subject, int total, int done) {
        this.project = project;
        this.subject = subject;
        this.total = total;
        this.done = done;
    }

    public String getProject() {
        return project;
    }

    public String getSubject() {
        return subject;
    }

    public int getTotal() {
        return total;
    }

    public int getDone() {
        return done;
    }
}
