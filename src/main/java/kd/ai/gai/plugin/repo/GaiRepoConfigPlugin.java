/*
 * Backs the form for the single repository configuration row in gai_repo_config, found by its
 * number REPO_CONFIG. When data is bound, the form shows the Milvus settings from tenant system
 * properties and the ES settings from the "gaisearch" server config as key:value text, with user
 * names masked, plus the saved reranker choice. Button operations arrive through beforeDoOperation
 * and do one of three things: save the reranker choice, run a Milvus health check or ES alive
 * check, or open a modal that shows the last stored check result. Each write first loads the row
 * by number, and if none exists newDataRow creates and saves a default row.
 */
package kd.ai.gai.plugin.repo;

import com.google.common.collect.Lists;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.param.R;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.repo.MilvusErrorCode;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;

/**
 * 知识库配置信息监听器
 */
public class GaiRepoConfigPlugin extends AbstractFormPlugin implements ItemClickListener {
    private static final Log LOGGER = LogFactory.getLog(GaiRepoConfigPlugin.class);

    /**
     * Every query and every new row uses this name and number, so the table is expected to hold
     * one configuration row under this number.
     */
    private static final String name = "repo_config";
    private static final String number = "REPO_CONFIG";

    private static final String TABLE_INFO = "gai_repo_config";
    /**
     * Form id and custom-parameter keys for the modal log dialog that showDBLog opens.
     */
    private static final String showform_dblog = "gai_repo_show_dblog";
    private static final String show_testuser = "show_testuser";
    private static final String show_testtime = "show_testtime";
    private static final String show_log = "show_log";


    /**
     * Operation keys that beforeDoOperation matches; any other key is ignored there.
     */
    private static final String op_customsave = "customsave";
    private static final String op_milvuscheck = "milvuscheck";
    private static final String op_escheck = "escheck";

    private static final String op_showMilvusLog = "show_milvuslog";
    private static final String op_showEsLog = "show_eslog";

    private static final String combolist_reranker = "reranker";

    /**
     * Value meaning no reranker. It is the first combo option, the default for a new row, and the
     * value shown when no row exists.
     */
    private static final String combovalue_unused = "unused";


    /**
     * Keys of the two text fields that afterBindData fills with key:value lines.
     */
    private static final String largetext_milvus = "milvus_config";
    private static final String largetext_es = "es_config";


    /**
     * Takes the reranker items from GaiFieldTypeInitUtils and inserts the "unused" item at index
     * 0, so it is the first option in the combo.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        ComboEdit rerankerlist = (ComboEdit) this.getView().getControl(combolist_reranker);
        List<ComboItem> rerankComboItem = GaiFieldTypeInitUtils.createRerankComboItem();
        ComboItem comboItem_unused = new ComboItem();
        comboItem_unused.setCaption(new LocaleString("不启用"));
        comboItem_unused.setValue(combovalue_unused);
        rerankComboItem.add(0, comboItem_unused);
        rerankerlist.setComboItems(rerankComboItem);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();

        // Only Donothing-type operations are handled here; any other operation source passes
        // through untouched.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operate = donothing.getOperateKey();

            switch (operate) {
                case op_customsave:
                    // Loads the full row so that only reranker, modifier and modifytime change;
                    // the other stored fields, such as the check logs, keep their values.
                    DynamicObject dObj = BusinessDataServiceHelper.loadSingle(TABLE_INFO,
                            new QFilter[]{new QFilter("number", "=", number)});
                    if (dObj == null) {
                        // newDataRow has already saved the row, so the row exists in the table
                        // whichever branch was taken.
                        dObj = this.newDataRow();
                    }
                    dObj.set("reranker", getModel().getValue(combolist_reranker));
                    dObj.set("modifier", RequestContext.get().getCurrUserId());//修改人
                    dObj.set("modifytime", new Timestamp(System.currentTimeMillis()));
                    SaveServiceHelper.update(new DynamicObject[]{dObj});

                    // Marks the model unchanged and refreshes its cache once the row is written,
                    // so the form's current values count as saved.
                    getModel().setDataChanged(false);
                    getModel().updateCache();

                    getView().showSuccessNotification("保存成功");
                    break;

                case op_milvuscheck:
                    //保存milvus检查结果到数据库
                    DynamicObject milvusObj = BusinessDataServiceHelper.loadSingle(TABLE_INFO,
                            new QFilter[]{new QFilter("number", "=", number)});
                    if (milvusObj == null) {
                        milvusObj = this.newDataRow();
                    }
                    // The check records the user name as a string, while customsave stores the
                    // user id in modifier.
                    String username1 = RequestContext.get().getUserName();
                    Timestamp testtime1 = new Timestamp(System.currentTimeMillis());


                    LOGGER.info("开始检查milvus服务状态");
                    boolean milvusStatus = false;
                    String testlog = "";
                    MilvusServiceClient client = MilvusClientFactory.getClient();
                    R<CheckHealthResponse> response = client.checkHealth();
                    // Three outcomes: a success status code means healthy; a null response gets a
                    // fixed exception text; any other code is mapped through MilvusErrorCode into
                    // its value, its translation and the server message.
                    if (response != null && response.getStatus() == R.Status.Success.getCode()) {
                        testlog = "Mlivus状态正常。";
                        milvusStatus = true;
                    } else if (response == null) {
                        testlog = "Milvus checkHealth发生异常。";
                    } else {
                        int errorcode = response.getStatus();
                        MilvusErrorCode milvusErrorCode = MilvusErrorCode.forNumber(errorcode);
                        testlog = "Mlivus发生异常，状态码：" + milvusErrorCode.getValue() + "，" + milvusErrorCode.getTranslation() + "。" + response.getMessage();
                    }

                    milvusObj.set("milvuslog", testlog);
                    milvusObj.set("milvus_testuser", username1);
                    milvusObj.set("milvus_testtime", testtime1);
                    // The result text, user and time are saved whether the check passed or failed,
                    // so showDBLog can display the last attempt.
                    SaveServiceHelper.save(new DynamicObject[]{milvusObj});
                    if (milvusStatus) getView().showSuccessNotification("检查完成，Mlivus状态正常");
                    else getView().showErrorNotification("检查完成，Mlivus状态异常");
                    break;

                case op_escheck:
                    //保存es检查结果到数据库
                    DynamicObject esObj = BusinessDataServiceHelper.loadSingle(TABLE_INFO,
                            new QFilter[]{new QFilter("number", "=", number)});
                    if (esObj == null) {
                        esObj = this.newDataRow();
                    }
                    String username2 = RequestContext.get().getUserName();
                    Timestamp testtime2 = new Timestamp(System.currentTimeMillis());


                    LOGGER.info("开始检查ES服务状态");
                    boolean esStatus = false;
                    String testlog2 = "";
                    // checkAlive returning false is reported as a missing index, and an
                    // IOException records its message.
                    try {
                        boolean esIsAlive = RepoFulltextService.getInstance().checkAlive();
                        if (esIsAlive) {
                            testlog2 = "ElasticSearch状态正常。";
                            esStatus = true;
                        } else {
                            testlog2 = "ElasticSearch索引不存在。";
                        }
                    } catch (IOException e) {
                        testlog2 = "ElasticSearch发生异常。" + e.getMessage();
                    } finally {
                        esObj.set("eslog", testlog2);
                        esObj.set("es_testuser", username2);
                        esObj.set("es_testtime", testtime2);
                        SaveServiceHelper.save(new DynamicObject[]{esObj});
                        if (esStatus) getView().showSuccessNotification("检查完成，ElasticSearch状态正常");
                        else getView().showErrorNotification("检查完成，ElasticSearch状态异常");
                    }
                    break;
                case op_showMilvusLog:
                    // The tag chooses which column prefix showDBLog reads.
                    showDBLog("milvus");
                    break;
                case op_showEsLog:
                    showDBLog("es");
                    break;
            }
        }
    }

    /**
     * Fills the name and number fields, builds the two read-only config texts, and loads the
     * stored reranker. It then marks the model unchanged so that these values do not count as user
     * edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getModel().setValue("name", name);
        getModel().setValue("number", number);


        LOGGER.info("开始获取milvus配置");
        String tenantId = RequestContext.get().getTenantId();
        String milvusHost = "";
        String milvusUser = "";
        String milvusPort = "";
        try {
            // The user name is always shown as asterisks. The port falls back to 19530 when the
            // property is absent. If a read throws, a notification is shown and the values not yet
            // read stay as empty strings.
            milvusHost = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
            milvusUser = "********";
            milvusPort = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530).toString();
        } catch (Exception exp) {
            this.getView().showErrorNotification("无法读取milvus配置:" + exp.getMessage());
        }
        // Keys and values are paired by position in createDbConfig, so both lists must keep the
        // same order (user, port, host).
        ArrayList<String> milvusKeys = Lists.newArrayList("集群编码_milvus.user",
                "集群编码_milvus.port", "集群编码_milvus.host");
        ArrayList<String> milvusValues = Lists.newArrayList(milvusUser, milvusPort, milvusHost);


        LOGGER.info("开始获取ES配置");
        Map<String, String> configMap = null;
        try {
            // If reading the config fails, configMap stays null and every ES value is shown empty.
            configMap = ESClientFactory.getServerConfig("gaisearch");
        } catch (Exception exp) {
            this.getView().showErrorNotification("无法读取ES配置:" + exp.getMessage());
        }
        String host = "";
        String userName = "";
        String index = "";
        String enable = "";
        String clustername = "";
        String totalfields = "";
        String shardsNumber = "";
        String replicasNumber = "";
        if (configMap != null) {
            userName = "********";
            // A key missing from the map yields null here, which createDbConfig prints as an empty
            // value.
            host = configMap.get("host");
            index = configMap.get("index");
            enable = configMap.get("enable");
            clustername = configMap.get("clustername");
            totalfields = configMap.get("totalfields");
            shardsNumber = configMap.get("shardsnumber");
            replicasNumber = configMap.get("replicasnumber");
        }
        ArrayList<String> esKeys = Lists.newArrayList("host", "index", "enable", "clustername", "totalfields",
                "shardsNumber", "replicasNumber", "userName");
        ArrayList<String> esValues = Lists.newArrayList(host, index, enable, clustername, totalfields, shardsNumber, replicasNumber, userName);


        getModel().setValue(largetext_milvus, createDbConfig(milvusKeys, milvusValues));
        getModel().setValue(largetext_es, createDbConfig(esKeys, esValues));

        // Reads only the reranker column. With no stored row the combo shows "unused", and no row
        // is created at this point.
        DynamicObject dObj = QueryServiceHelper.queryOne(TABLE_INFO, combolist_reranker,
                new QFilter[]{new QFilter("number", "=", number)});
        if (dObj == null) {
            getModel().setValue(combolist_reranker, combovalue_unused);
        } else {
            String serviceNum = dObj.getString(combolist_reranker);
            getModel().setValue(combolist_reranker, serviceNum);
        }

        this.getModel().setDataChanged(false);
        this.getModel().updateCache();
    }


    /**
     * 给数据库中的键值对加一个换行
     */
    private String createDbConfig(List<String> keys, List<String> values) {
        // Writes one "key:value" line per index, trimming both sides. For example, keys [host,
        // port] with values [h] give "host:h\nport:\n", and keys [host] with values [h, p] give
        // "host:h\nunknownKey:p\n". A count mismatch is only logged, and a null key or value
        // prints as "unknownKey" or empty.
        StringBuilder stringBuilder = new StringBuilder();
        int keyslen = keys.size();
        int valuelen = values.size();
        if (keyslen != valuelen) {
            LOGGER.error("数据库配置键值数量不匹配");
        }
        int len = Math.max(keys.size(), values.size());
        for (int i = 0; i < len; i++) {
            String tmpkey = i < keyslen && keys.get(i) != null ? keys.get(i).trim() : "unknownKey";
            String tmpvalue = i < valuelen && values.get(i) != null ? values.get(i).trim() : "";
            stringBuilder.append(tmpkey).append(":").append(tmpvalue).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * 新建并保存一条默认配置数据行
     */
    private DynamicObject newDataRow() {
        // The generated id also serves as masterid. The row starts with status "A", enable 1 and
        // reranker "unused".
        long id = DB.genLongId(TABLE_INFO);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long currUserId = RequestContext.get().getCurrUserId();

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TABLE_INFO);
        dynamicObject.set("id", id);
        dynamicObject.set("name", name);
        dynamicObject.set("number", number);

        dynamicObject.set("status", "A");
        dynamicObject.set("creator", currUserId);
        dynamicObject.set("modifier", currUserId);
        dynamicObject.set("enable", 1);
        dynamicObject.set("createtime", now);
        dynamicObject.set("modifytime", now);
        dynamicObject.set("masterid", id);

        dynamicObject.set("reranker", combovalue_unused);//启用的重排服务

        // The row is saved immediately, so callers receive a persisted row that they then modify
        // and write again.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }


    /**
     * Column names come from the tag: "milvus" reads milvus_testuser, milvus_testtime and
     * milvuslog, and "es" reads the matching es_ columns. Any other tag leaves the query result
     * null, and the dialog then shows the no-log placeholder.
     */
    private void showDBLog(String dbTag) {
        DynamicObject dynamicObject = null;
        if (dbTag.equals("milvus")) {
            dynamicObject = QueryServiceHelper.queryOne(TABLE_INFO, "milvus_testtime, milvus_testuser, milvuslog",
                    new QFilter[]{new QFilter("number", "=", number)});
        } else if (dbTag.equals("es")) {
            dynamicObject = QueryServiceHelper.queryOne(TABLE_INFO, "es_testtime, es_testuser, eslog",
                    new QFilter[]{new QFilter("number", "=", number)});
        }

        String testuser = dbTag + "_testuser";
        String testtime = dbTag + "_testtime";
        String dblog = dbTag + "log";

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(showform_dblog);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        if (dynamicObject == null) {
            parameter.setCustomParam(show_testuser, "");
            parameter.setCustomParam(show_testtime, "");
            parameter.setCustomParam(show_log, "暂无测试日志");
        } else {
            // A null user or time becomes an empty string through Objects.toString, while the log
            // value is passed through as stored.
            parameter.setCustomParam(show_testuser, java.util.Objects.toString(dynamicObject.get(testuser), ""));
            parameter.setCustomParam(show_testtime, java.util.Objects.toString(dynamicObject.get(testtime), ""));
            parameter.setCustomParam(show_log, dynamicObject.get(dblog));
        }
        this.getView().showForm(parameter);
    }


}
