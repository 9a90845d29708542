package site.diteng.common.my.forms.ui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import site.diteng.common.my.other.CardGroup;

/**
 * The page of a module: its readme, the module's screens (the forms whose @Webform names this
 * module; those of loadMenuOrder first, in its order) and its cards (the services marked
 * @CardGroup with this module), each with the rows it gives.
 */
public abstract class ModuleForm extends CustomForm {

    /** What the module is for. */
    public String getModuleReadme() {
        return "";
    }

    /** The codes of the module's screens to list first, in order. */
    public void loadMenuOrder(List<String> menuCodes) {
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(getName());
        new UIDiv(page.getContent()).setCssClass("readme").setText(getModuleReadme());
        // The subclass must carry @Webform. Its module selects both the screens and the cards.
        String module = getClass().getAnnotation(Webform.class).module();
        List<String> order = new ArrayList<>();
        loadMenuOrder(order);
        ApplicationContext context = Application.getContext();

        DataSet screens = new DataSet();
        for (String name : context.getBeanNamesForAnnotation(Webform.class)) {
            Class<?> type = context.getType(name);
            Webform webform = type.getAnnotation(Webform.class);
            // Skips this page itself and every screen of another module.
            if (type == getClass() || !module.equals(webform.module()))
                continue;
            // Screens missing from the order list all get the position after the last listed one,
            // then sort by code. With order [B, A], B gets 0, A gets 1, and the rest get 2 in code
            // order.
            int index = order.indexOf(type.getSimpleName());
            screens.append().setValue("Code_", type.getSimpleName()).setValue("Name_", webform.name())
                    .setValue("Group_", webform.group().name()).setValue("Order_", index < 0 ? order.size() : index);
        }
        screens.records().sort(Comparator.comparingInt((cn.cerc.db.core.DataRow row) -> row.getInt("Order_"))
                .thenComparing(row -> row.getString("Code_")));
        DataGrid grid = page.createGrid(page.getContent(), screens);
        // The name links to the screen by its class's simple name.
        new StringField(grid, Lang.as("菜单"), "Name_", 6).createUrl((row, url) -> url.setSite(row.getString("Code_")));
        new StringField(grid, Lang.as("代码"), "Code_", 4);
        new StringField(grid, Lang.as("分组"), "Group_", 4);

        for (String name : context.getBeanNamesForAnnotation(CardGroup.class)) {
            Class<?> type = context.getType(name);
            if (!module.equals(type.getAnnotation(CardGroup.class).value()))
                continue;
            // A card is called as a service named by its class's simple name, with an empty
            // DataSet.
            DataSet rows = LocalService.call(this, type.getSimpleName(), new DataSet());
            page.createRowsBox(page.getContent(), "card", type.getSimpleName(), cardTitle(type), rows);
        }
        return page;
    }

    /** The card's title: its title constant, else its description, else its class name. */
    private static String cardTitle(Class<?> type) {
        // A title field is read as public and static, then passed through Lang.as. Without such a
        // field, the @Description value is used, else the simple class name.
        try {
            Field field = type.getField("title");
            return Lang.as((String) field.get(null));
        } catch (ReflectiveOperationException e) {
            Description description = type.getAnnotation(Description.class);
            return description != null ? description.value() : type.getSimpleName();
        }
    }
}
