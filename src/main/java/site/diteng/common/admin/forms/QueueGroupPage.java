package site.diteng.common.admin.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The progress of a group of queue messages still running: a document waits on it before it may
 * be changed.
 */
@Component
public class QueueGroupPage {

    public IPage execute(UICustomPage page, SqlmqGroupData group) {
        // Example: subject "X", done 3 and total 10 read "X 正在处理中，已完成 3/10，请稍后再试".
        page.setMessage(String.format(Lang.as("%s 正在处理中，已完成 %d/%d，请稍后再试"), group.getSubject(),
                group.getDone(), group.getTotal()));
        return page;
    }
}
