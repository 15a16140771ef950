/*
 * Customises the platform's batch import and export of structured knowledge data. setContext runs
 * first: from the standard import pages it reads the parent list page's repository and creating
 * organisation, and it adds structrepo to the key fields. beforeSave then checks each row in turn.
 * It fills a missing repository or organisation from those list-page values, applies tree or table
 * naming rules by repository type, and pairs each custom field with its "_tag" detail; rows that
 * fail are removed before the parent saves. The other overrides trim and rename the field options
 * and the export entity type to the repository's own custom fields.
 */
package kd.ai.gai.plugin.impexp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 自定义知识库表单数据导入列表界面插件
 */
public class StructRepoDataImportPlugin extends BatchImportPlugin implements IImportPlugin {

    private static final Log log = LogFactory.getLog(StructRepoDataImportPlugin.class);

    /**
     * Set by init; getExportMainEntityType reads "ExtendData" from it, so init has to run before
     * an export.
     */
    private Map<String,Object> importParams;
    /**
     * Repository of the parent list page. It is null when the import is not opened from the
     * standard pages or the list has no StructRepoID, and rows then name their own repository.
     */
    private StructRepo structRepo;
    /**
     * Organisation loaded with only id, name and number, used to fill rows that give no createorg.
     */
    private DynamicObject createOrg;

    /**
     * 知识库编码与自定义字段列表的缓存，提升后续校验性能
     */
    private Map<String,List<StructRepoField>> mapStructRepoFields = new ConcurrentHashMap<>();



    /**
     * The import form is found in a field of the context read by reflection. If that field is
     * missing or unreadable, the error is only logged, and repository, organisation and key fields
     * are all left unset before the parent call.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            try {
                IFormView formView = (IFormView)view.get(ctx);
                String formId = formView.getFormShowParameter().getFormId();
                /**
                 * 如果导入界面是默认标准导入界面，会跳转到bos_importing。
                 * 上一界面一定是列表界面。
                 */
                if(formId.equals("bos_importing") || formId.equals("bos_importstart")){
                    // The import form's parent page id points back to the list page that opened
                    // it.
                    IFormView listView = formView.getView(formView.getFormShowParameter().getParentPageId());//上一列表界面
                    //获取所在知识库参数
                    Object repoId = listView.getFormShowParameter().getCustomParam("StructRepoID");
                    if(repoId != null){
                        //查询知识库
                        structRepo = GaiStructRepoHelper.queryStructRepo(Long.parseLong(repoId.toString()));
                    }
                    //获取创建组织
                    String createOrgId = listView.getPageCache().get("createOrg");
                    // The list page caches the organisation id as a string; an empty value leaves
                    // createOrg null.
                    if(StringUtils.isNotEmpty(createOrgId)){
                        createOrg = BusinessDataServiceHelper.loadSingle(Long.parseLong(createOrgId),"bos_org",String.format("%s,%s,%s","id","name","number"));
                    }
                }
                // KeyFields is a comma-ended list, e.g. "number," becomes "number,structrepo,".
                // Existing records are then matched within the same repository. An empty option is
                // left unchanged.
                String keyFields = ctx.getOption().getOrDefault("KeyFields","").toString();
                if(StringUtils.isNotEmpty(keyFields) && !keyFields.contains("structrepo")){
                    keyFields += "structrepo,";
                    ctx.addOption("KeyFields",keyFields);
                }
            } catch (IllegalAccessException e) {
                log.error(e.getMessage());
            }
        } catch (NoSuchFieldException e) {
            log.error(e.getMessage());
        }
        // The parent is called after the options are changed, so it sees the added key field.
        return super.setContext(rc, ctx, startArgs);
    }

    /**
     * 根据知识库number查询知识库对应的自定义字段列表。优先从缓存中获取。
     * @param repoNumber
     * @return
     */
    private List<StructRepoField> getStructRepoFieldList(String repoNumber){
        // Results are cached per repository number. On a miss the repository is looked up and its
        // own field list used, or the list is queried by repository id when that list is empty.
        // The result is stored even when empty, so later rows of the same repository skip the
        // lookups.
        List<StructRepoField> repoFields = mapStructRepoFields.getOrDefault(repoNumber,null);
        if(repoFields == null){
            StructRepo structRepo = GaiStructRepoHelper.queryStructRepoByRepoNumber(repoNumber);
            repoFields = structRepo.getFields();
            if(repoFields.isEmpty()){
                repoFields = GaiStructRepoHelper.queryStructRepoFields(structRepo.getRepoId());
            }
            mapStructRepoFields.put(repoNumber,repoFields);
        }
        return repoFields;
    }

    /**
     * 在数据保存之前，检查数据的有效性并补全自定义字段值，校验不通过的行不导入。
     * @param billdatas
     * @param logger
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The common check runs first because it writes the structrepo number that the business
        // check and the custom-field filling read. The list iterator lets a failed row be removed
        // in place.
        ListIterator<ImportBillData> listIterator = billdatas.listIterator();
        while(listIterator.hasNext()){
            ImportBillData row = listIterator.next();
            //导入数据行校验公共字段
            if(!checkCommonFieldsValid(row, logger)){
                listIterator.remove();
                continue;
            }
            //导入数据行校验特定字段
            if(!checkBussinessFieldsValid(row, logger)){
                listIterator.remove();
                continue;
            }
            //补全自定义字段及其详情字段的值
            setCustomFieldsValue(row, logger);
        }
        // Only the rows that passed every check reach the parent's save.
        super.beforeSave(billdatas, logger);
    }

    /**
     * 自定义字段与其详情字段（_tag）互相补全缺失的值，字段值最多保留前255个字符。
     *
     * @param row
     * @param logger
     */
    private void setCustomFieldsValue(ImportBillData row, ImportLogger logger) {
        JSONObject data = row.getData();
        JSONObject jsonStructRepo = data.getJSONObject("structrepo");
        String repoNumber = jsonStructRepo.getString("number");
        List<StructRepoField> structRepoFieldList = getStructRepoFieldList(repoNumber);
        structRepoFieldList.forEach(field->{
            String fieldName = field.getFieldName();
            String fieldTagName = fieldName+"_tag";
            // For each field of the row's repository, a value given only in the field column is
            // copied to its "_tag" column. A value given only in the "_tag" column is copied back.
            // When both or neither are present the row is left as it is.
            if(data.containsKey(fieldName) && !data.containsKey(fieldTagName)){
                data.put(fieldTagName, data.getString(fieldName));
            }
            if(data.containsKey(fieldTagName) && !data.containsKey(fieldName)){
                String fieldTagValue = data.getString(fieldTagName);
                // Only the value column is cut, e.g. a 300-character detail keeps all 300 in
                // "_tag" and its first 255 in the field.
                String fieldValue = fieldTagValue.length() > 255 ? fieldTagValue.substring(0,255) : fieldTagValue ;
                data.put(fieldName, fieldValue);
            }
        });
    }

    /**
     * 校验业务相关的字段，如：树形数据的第一个字段不能为空，同时需要给name字段赋值。
     * @param row 导入数据行
     * @param logger 日志对象
     * @return
     */
    private boolean checkBussinessFieldsValid(ImportBillData row, ImportLogger logger) {
        // The repository type comes from the list view's repository; without the list view, from
        // the number on the row.
        StructRepo repo = structRepo != null ? structRepo
                : GaiStructRepoHelper.queryStructRepoByRepoNumber(row.getData().getJSONObject("structrepo").getString("number"));
        // LEVEL repositories get the tree rules; every other type gets the table rules.
        if(repo.getRepoType().equals(RepoConstant.RepoType.LEVEL.getType())){
           return checkTreeDataFieldsValid(row,logger);
        }
        else{
            return checkTableDataFieldsValid(row,logger);
        }
    }

    /**
     * 以第一个字段的详情值给name字段赋值，为空时使用默认名称。
     * @param row
     * @param logger
     * @return
     */
    private boolean checkTableDataFieldsValid(ImportBillData row, ImportLogger logger){
        JSONObject data = row.getData();
        JSONObject jsonStructRepo = data.getJSONObject("structrepo");
        String repoNumber = jsonStructRepo.getString("number");
        List<StructRepoField> structRepoFieldList = getStructRepoFieldList(repoNumber);
        // The first field in the repository's list order names the row.
        StructRepoField firstField = structRepoFieldList.get(0);
        String name = data.getString(firstField.getFieldName()+"_tag");
        if(StringUtils.isEmpty(name)){
            // Table rows never fail here. An empty first detail gets the default name, and an
            // 80-character detail gives a name of its first 50 characters.
            data.put("name","知识数据");
        }else{
            //截取前50个字符
            data.put("name", name.length() > 50 ? name.substring(0, 50) : name);
        }
        return true;
    }

    /**
     * 校验树形数据的第一个字段不为空，同时需要给name字段赋值。
     * @param row
     * @param logger
     * @return
     */
    private boolean checkTreeDataFieldsValid(ImportBillData row, ImportLogger logger){
        JSONObject data = row.getData();
        JSONObject jsonStructRepo = data.getJSONObject("structrepo");
        // rowNum from the row data tags each log message with the sheet row.
        int rowNum = data.getInteger("rowNum");
        String repoNumber = jsonStructRepo.getString("number");
        List<StructRepoField> structRepoFieldList = getStructRepoFieldList(repoNumber);
        StructRepoField firstField = structRepoFieldList.get(0);
        String name = data.getString(firstField.getFieldName()+"_tag");
        if(StringUtils.isEmpty(name)){
            // A tree row needs a first detail value. Without one it is logged with the field's
            // display name, counted as failed, and dropped by beforeSave.
            logger.log(rowNum,String.format("第一个字段【%s】的值不能为空。",firstField.getName()));
            logger.fail();
            return false;
        }
        name = name.length() > 50 ? name.substring(0,50) : name;
        data.put("name", name);
        return true;
    }

    /**
     * 检查导入数据行，确保结构化知识库、创建组织字段的正确性。
     * @param row 导入数据行
     * @param logger 日志对象
     * @return
     */
    private boolean checkCommonFieldsValid(ImportBillData row, ImportLogger logger) {
        JSONObject data = row.getData();
        int rowNum = data.getInteger("rowNum");

        JSONObject jsonStructRepo = data.getJSONObject("structrepo");
        // The list view's repository is used when the column is not mapped or the row gives no
        // number; otherwise the row's own value is kept, and fails when no repository has it.
        if(row.getEntityMapping().getCols().getOrDefault("structrepo",null) == null
                || jsonStructRepo == null || StringUtils.isEmpty(jsonStructRepo.getString("number"))){
            // Falling back needs the list page's repository; without it the row cannot be placed
            // and fails.
            if(structRepo == null){
                logger.log(rowNum,"无法从列表界面获取到所属知识库。请填写“知识库.编码”。");
                logger.fail();
                return false;
            }
            // The replacement object holds only the number, which is all the later lookups read.
            jsonStructRepo = new JSONObject();
            jsonStructRepo.put("number",structRepo.getNumber());
            data.put("structrepo",jsonStructRepo);
        }
        else if(GaiStructRepoHelper.queryStructRepoByRepoNumber(jsonStructRepo.getString("number")) == null){
            // A number given on the row that matches no repository fails the row.
            logger.log(rowNum,String.format("知识库【%s】不存在。",jsonStructRepo.getString("number")));
            logger.fail();
            return false;
        }

        JSONObject jsonCreateOrg = data.getJSONObject("createorg");
        // Same fallback rule as the repository, but an organisation number given on the row is not
        // looked up here.
        if(row.getEntityMapping().getCols().getOrDefault("createorg",null) == null
                || jsonCreateOrg == null || StringUtils.isEmpty(jsonCreateOrg.getString("number"))){
            if(createOrg == null){
                logger.log(rowNum,"无法从列表界面获取到组织信息。请填写“创建组织.编码”。");
                logger.fail();
                return false;
            }
            // The row gets both the primary key and the number of the list page's organisation.
            jsonCreateOrg = new JSONObject();
            jsonCreateOrg.put("id",createOrg.getPkValue());
            jsonCreateOrg.put("number",createOrg.getString("number"));
            data.put("createorg",jsonCreateOrg);
        }

        return true;
    }

    @Override
    public List<String> getDefaultLockUIs() {
        List<String> lockUIs = super.getDefaultLockUIs();
        lockUIs.add("flexpanelap10");//隐藏所属知识库信息，只需要编码即可。
        return lockUIs;
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        //替换名称，去掉不存在的自定义字段
        // Without the list view's repository the custom fields are kept under their own names.
        List<StructRepoField> repoFieldList = structRepo == null ? new ArrayList<>() : GaiStructRepoHelper.queryStructRepoFields(structRepo.getRepoId());
        // Maps each custom field key to the repository's display name. The map is empty when there
        // is no list-page repository.
        Map<String, LocaleString> mapFieldDisplayName = new HashMap<>(repoFieldList.size());
        for (StructRepoField field : repoFieldList) {
            mapFieldDisplayName.put(field.getFieldName(), new LocaleString(field.getName()));
        }
        List<ComboItem> defaultItems = super.getOverrideFieldsConfig();
        ListIterator<ComboItem> listIterator = defaultItems.listIterator();
        while(listIterator.hasNext()){
            ComboItem comboItem = listIterator.next();
            String key = comboItem.getValue();
            // The name option is dropped because name is filled from the first field's detail
            // during beforeSave.
            if(key.equals("name")){
                listIterator.remove();//去掉name字段，导入时会自动赋值
            }
            // Unknown datafield options are removed only when a repository is known; without one
            // every datafield option is kept.
            if(key.startsWith("datafield") && structRepo != null && !mapFieldDisplayName.containsKey(key)){
                listIterator.remove();//去掉不存在的自定义字段
            }
            //处理自定义字段名称
            if(key.startsWith("datafield") && mapFieldDisplayName.containsKey(key)){
                // A kept datafield option shows the repository's name for that field instead of
                // its key.
                comboItem.setCaption(mapFieldDisplayName.get(key));
            }
        }
        return defaultItems;
    }

    /**
     * By default only the repository column is a key field, in the same comma-wrapped form that
     * setContext builds.
     */
    public String getDefaultKeyFields() {
        return ",structrepo,";
    }

    /**
     * 导出时只保留知识库中存在的自定义字段，并使用知识库定义的字段名称作为显示名称。
     * @param billFormId 模板模型Id
     * @param templateData 模板数据
     * @return
     */
    public MainEntityType getExportMainEntityType(String billFormId, DynamicObject templateData) {
        // The loaded type goes into the inherited mainEntityType field. Properties are removed
        // from the clone that is returned, and on any exception the loaded type is returned
        // unchanged.
        mainEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
        try {
            MainEntityType exportEntityType = (MainEntityType) mainEntityType.clone();
            // ExtendData is a JSON string carrying StructRepoID, so init must already have stored
            // importParams.
            String extendData = importParams.get("ExtendData").toString();
            long structRepoId = JSON.parseObject(extendData).getLong("StructRepoID");
            List<StructRepoField> repoFieldList = GaiStructRepoHelper.queryStructRepoFields(structRepoId);
            Map<String, LocaleString> mapFieldNames = new HashMap<>();
            repoFieldList.forEach(field->{
                mapFieldNames.put(field.getFieldName(),new LocaleString(field.getName()));
                // Each field gives two entries, e.g. a field named X is shown as X in its value
                // column and as X_详情 in its "_tag" column.
                mapFieldNames.put(field.getFieldName()+"_tag",new LocaleString(field.getName()+"_详情"));
            });
            DataEntityPropertyCollection properties = exportEntityType.getProperties();
            Iterator<IDataEntityProperty> iterator = properties.iterator();
            while(iterator.hasNext()){
                IDataEntityProperty prop = iterator.next();
                // Properties outside the datafield range pass through unchanged.
                if(!prop.getName().startsWith("datafield")){
                    //不是自定义字段
                }
                else if(!mapFieldNames.containsKey(prop.getName())){
                    iterator.remove();//去掉知识库中不存在的自定义字段。
                }else {
                    //处理自定义字段名称
                    ((FieldProp)prop).setDisplayName(mapFieldNames.get(prop.getName()));
                }
            }
            return exportEntityType;
        }catch (Exception ex){
            log.error(ex);
            return mainEntityType;
        }
    }

    /**
     * Must be called before getExportMainEntityType, which reads ExtendData from these parameters.
     */
    public void init(Map<String, Object> importParams) {
        this.importParams = importParams;
    }
}
