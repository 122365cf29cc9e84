// Stand-in provider of the governance standard-system assist directory, answering the saved category structure of the seeded standard systems.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.standardsystem.StandardSystemAssistDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class StandardSystemAssistStandIn implements StandardSystemAssistDirectory {
    record StandardSystem(long id, long version, String status, String systemCode, String systemName,
                          String standardType, String businessDomain, List<Saved> categories) {}

    record Saved(String code, String name, String parentCode, int standardCount) {}

    private final GovernanceSeed seed;

    public StandardSystemAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        StandardSystem system = seed.one("/standardSystems", "id", selection.systemId(), StandardSystem.class);
        if (system.version() != selection.version()) throw GovernanceSeed.refused("standard system version");
        List<Category> categories = new ArrayList<>();
        for (Saved c : system.categories()) {
            categories.add(new Category("C" + (categories.size() + 1), c.code(), c.name(), c.parentCode(),
                    c.standardCount()));
        }
        String note = "已保存版本" + system.version() + "的分类结构与各分类下已登记标准数，不含标准正文";
        return new Context(selection, system.status(), system.systemCode(), system.systemName(), system.standardType(),
                system.businessDomain(), List.copyOf(categories), note,
                GovernanceSeed.sha256(selection, system, categories, note));
    }
}
