package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;

/**
 * The corp's default warehouse code (the value is the code).
 */
@Component
public class DefaultCWCode extends CorpOption {

    @Override
    public String getTitle() {
        return Lang.as("默认仓别");
    }
}
