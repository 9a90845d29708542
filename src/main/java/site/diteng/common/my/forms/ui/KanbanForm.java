package site.diteng.common.my.forms.ui;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import org.springframework.context.annotation.Description;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIDiv;

/**
 * A board (kanban) of a module: it shows every figure its panel service gives (each public
 * method taking the handle and a head, described by @Description). The panel service of a module
 * T<Name> is Svr<Name>Panel (TStock: SvrStockPanel). A figure not counted yet shows empty.
 */
public abstract class KanbanForm extends CustomForm {

    /** True for a board of the manufacturing kind. */
    protected boolean isManufacturing() {
        return false;
    }

    /** The name of the board's panel service. */
    protected String getPanelService() {
        // The subclass must carry @Webform. The module's first letter is dropped: TStock gives
        // SvrStockPanel.
        String module = getClass().getAnnotation(Webform.class).module();
        return "Svr" + module.substring(1) + "Panel";
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(getName());
        UIDiv board = new UIDiv(page.getContent()).setCssClass(isManufacturing() ? "kanban manufacturing" : "kanban");
        // A missing panel service ends the page with a message instead of an error.
        Object service = Application.getBean(getPanelService());
        if (service == null) {
            page.setMessage(String.format(Lang.as("看板服务 %s 不存在"), getPanelService()));
            return page;
        }
        // Only public methods with @Description that return DataSet and take exactly (IHandle,
        // DataRow) count. They are sorted by name because getMethods returns them in no fixed
        // order.
        Method[] methods = Arrays.stream(service.getClass().getMethods())
                .filter(m -> m.isAnnotationPresent(Description.class) && m.getReturnType() == DataSet.class
                        && Arrays.equals(m.getParameterTypes(), new Class<?>[] { IHandle.class, DataRow.class }))
                .sorted(Comparator.comparing(Method::getName)).toArray(Method[]::new);
        for (Method method : methods) {
            // Each figure is called as service.method with an empty DataSet as input.
            DataSet rows = LocalService.call(this, getPanelService() + "." + method.getName(), new DataSet());
            page.createRowsBox(board, "panel", method.getName(), method.getAnnotation(Description.class).value(), rows);
        }
        return page;
    }
}
