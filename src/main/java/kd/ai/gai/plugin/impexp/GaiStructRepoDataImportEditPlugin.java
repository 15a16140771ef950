/*
 * After the parent's handling of each imported row, rows that already carry an id lose their
 * createorg entry. This keeps the organisation already stored on an overwritten record.
 */
package kd.ai.gai.plugin.impexp;

import java.util.Map;

import kd.ai.gai.plugin.repo.AbstractStructRepoDataEditPlugin;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 知识库知识管理界面单据数据导入插件
 */
public class GaiStructRepoDataImportEditPlugin extends AbstractStructRepoDataEditPlugin {

    private static final Log logger = LogFactory.getLog(GaiStructRepoDataImportEditPlugin.class);

    /**
     * 导入数据前处理数据，确保数据正确
     * @param eventArgs
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs eventArgs) {
        super.beforeImportData(eventArgs);
        Map<String, Object> option = eventArgs.getOption();
        Object importType = option.getOrDefault("importtype",null);
        // Only the "new" import type returns early; a missing, empty or other type goes on to
        // check the row.
        if(importType != null && StringUtils.isNotEmpty(importType.toString())
        && importType.equals("new")){
            return;
        }
        Map<String, Object> billData = eventArgs.getSourceData();
        if(billData.containsKey("id")){
            billData.remove("createorg");//如果是覆盖导入，不需要导入创建组织
        }
    }
}
