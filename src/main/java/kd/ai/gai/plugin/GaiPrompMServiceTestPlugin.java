/*
 * Turns this form into a manual test bench for the gai services. Each toolbar click goes to
 * itemClick, which switches on the item key. The branch reads its inputs from model fields or from
 * uploaded attachments, calls a helper, a service singleton or
 * DispatchServiceHelper.invokeBizService, and writes the serialized result to an output field such
 * as repo_out, out, privacy_out or cvpieoutput. Most branches also show a notification.
 * registerListener must run first, because it attaches this plugin to the toolbar and to the "att"
 * attachment panel. The repo_out field serves as both output and input, so the JSON written by an
 * export button can be fed straight back into an import button.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.sys.action.Ocr;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.flow.biz.application.CvpFlowUtils;
import kd.ai.gai.core.flow.vision.IeTransformServiceImpl;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.repo.entity.FileRepoChunkExportData;
import kd.ai.gai.core.repo.entity.FileRepoExportChunkDataParam;
import kd.ai.gai.core.repo.entity.FileRepoExportVectorDataParam;
import kd.ai.gai.core.repo.entity.FileRepoVectorExportData;
import kd.ai.gai.core.repo.entity.QueryDataResult;
import kd.ai.gai.core.repo.helper.GaiFileRepoDataServiceHelper;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.keyword.KeywordData;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataAddParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataCountParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataDelParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexCreateParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionCreateParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorData;
import kd.ai.gai.core.search.index.param.vector.VectorDataAddParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataCountParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataDelParam;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.operate.chunk.ChunkOutput;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import org.apache.pdfbox.io.IOUtils;

/**
 * Keeps no per-instance state of its own. Everything a branch needs comes from the form model, the
 * page cache or the attachment panel, and everything it produces goes back into model fields or
 * view notifications.
 */
public class GaiPrompMServiceTestPlugin extends AbstractFormPlugin implements ItemClickListener, UploadListener {

    /**
     * Used only by the two attachment branches, which log the underlying exception before
     * replacing it with a KDBizException.
     */
    private static final Log logger = LogFactory.getLog(GaiPrompMServiceTestPlugin.class);

    /**
     * Key of the toolbar control that registerListener subscribes to. The item keys of this
     * toolbar are the case labels in itemClick.
     */
    private static final String toolbarName = "toolbar";

    /**
     * bar_test and embadding_reload are used as case labels in itemClick, which Java allows
     * because they are compile-time constant strings. out, appid, method, user_input, var_map,
     * var, val, cloudid and is_stream name model fields read by the prompt and app branches.
     */
    private static final String bar_test="bar_test";
    private static final String bar_ocr="bar_ocr";
    private static final String bar_chunk="bar_chunk";
    private static final String prompt="prompt";
    private static final String repo="repo";
    private static final String user_input="input";
    private static final String is_stream="is_stream";
    private static final String out="out";
    private static final String var_map="var_maps";
    private static final String var="var";
    private static final String var_name="var_name";
    private static final String val="val";
    private static final String cloudid="cloudid";
    private static final String appid="appid";
    private static final String service="service";
    private static final String method="method";
    private static final String embadding_reload="embadding_reload";



    /**
     * Runs before any click can be handled. Without the toolbar listener itemClick is never
     * called, and without the upload listener the "att" panel used by bar_ocr and bar_chunk does
     * not report to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar toolbar = (Toolbar)this.getView().getControl(toolbarName);
        toolbar.addItemClickListener(this);

        AttachmentPanel attachmentPanel = (AttachmentPanel)getView().getControl("att");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Switches once on the clicked item key, and a few branches switch again on a method name
     * chosen in a model field. A missing inner match does nothing. An unknown outer key reaches
     * the default case and throws.
     */
    public void itemClick(ItemClickEvent evt) {


        String item=evt.getItemKey();
        // Loaded once per click and reused by bar_chunk_service. bar_files reloads the same entity
        // into this variable before using it.
        DynamicObject test1=this.getModel().getDataEntity(true);

        // Shared text input for many branches: JSON for the export and fulltext branches, a
        // numeric id for bar_structured, query text for bar_search_collection and the raw argument
        // for bar_test_repo. The fulltext branches read the same field again before use.
        String repo_ft_in = (String) this.getModel().getValue("repo_in_tag");

        switch (item){
            case "bar_checkcvpie":
                // typejson : "bizjsonobj_tag"
                //template : "templatenumber"
                //result : "cvpieoutput"

                String cvpIeResultStr=(String)this.getModel().getValue("result_tag");
                // The business JSON is optional. When the field is empty, jsonObject stays null
                // and transform receives null for it.
                String bizjsonobjStr=(String)this.getModel().getValue("bizjsonobj_tag");
                String templateNumberStr=(String)this.getModel().getValue("templatenumber");

                IeTransformServiceImpl impl=new IeTransformServiceImpl();
                JSONObject jsonObject=null;
                if (StringUtils.isNotEmpty(bizjsonobjStr)){
                    jsonObject= JSON.parseObject(bizjsonobjStr);
                }
                // A null map from transform is reported as an error notification, and cvpieoutput
                // keeps its previous value.
                Map<String,Object> transform = impl.transform(cvpIeResultStr,jsonObject,templateNumberStr);
                if (null!=transform){
                    this.getModel().setValue("cvpieoutput",JSON.toJSONString(transform));
                }else {
                    this.getView().showErrorNotification("结果为空。。。");
                }
                break;

            case "bar_checkFillData":
                String treeNodeStr=(String)this.getModel().getValue("treenodestr_tag");
                String extractMapStr=(String)this.getModel().getValue("extractmap_tag");
                // The tree JSON and the extract map come from two separate fields. Both are parsed
                // before fillData runs.
                JSONObject jObj= JSON.parseObject(treeNodeStr);
                Map map= JSON.parseObject(extractMapStr,Map.class);

                // fillData's return value is not used. The branch writes jObj itself afterwards,
                // so whatever fillData changes inside jObj is what ends up in cvpieoutput.
                CvpFlowUtils.fillData(jObj,map);
                if (null!=jObj){
                    this.getModel().setValue("cvpieoutput",JSON.toJSONString(jObj));
                }else {
                    this.getView().showErrorNotification("结构为空。");
                }
                break;

            case "bar_repo_import_chunk":
                // Reads its payload from repo_out, the same field that bar_repo_export_chunk
                // fills. Export followed by import therefore round-trips a chunk set, and the
                // field is then overwritten with the boolean import result.
                String repo_out=(String) this.getModel().getValue("repo_out");
                // The anonymous TypeReference subclass keeps the full generic type at runtime.
                // That lets fastjson build a real List of FileRepoChunkExportData inside
                // QueryDataResult instead of leaving raw JSON objects.
                QueryDataResult<List<FileRepoChunkExportData>> importChunlDatas= JSONObject.parseObject(repo_out, new TypeReference<QueryDataResult<List<FileRepoChunkExportData>>>(){});
                List<FileRepoChunkExportData> chunlDatasData = importChunlDatas.getData();
                boolean importChunkData = GaiFileRepoDataServiceHelper.importChunkData(chunlDatasData);
                this.getModel().setValue("repo_out", importChunkData);
                String message = ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]);
                this.getView().showTipNotification(message);

                break;

            case "bar_repo_import_vector":
                 repo_out=(String) this.getModel().getValue("repo_out");
                // The vector payload is a single FileRepoVectorExportData rather than a list,
                // matching what bar_repo_export_vector writes into repo_out.
                QueryDataResult<FileRepoVectorExportData> importVectorDatas= JSONObject.parseObject(repo_out, new TypeReference<QueryDataResult<FileRepoVectorExportData>>(){});
                FileRepoVectorExportData vectorData = importVectorDatas.getData();
                boolean b = GaiFileRepoDataServiceHelper.importVectorData(vectorData);
                this.getModel().setValue("repo_out", b);
                this.getView().showTipNotification(ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));


                break;

            case "bar_repo_export_chunk":

                // repo_ft_in must hold JSON matching FileRepoExportChunkDataParam. The parsed
                // parameter is passed unchanged to the export query.
                FileRepoExportChunkDataParam exportChunkDataParam = (FileRepoExportChunkDataParam) JsonUtil.fromJson(repo_ft_in, FileRepoExportChunkDataParam.class);

                QueryDataResult<List<FileRepoChunkExportData>> exportChunkData = GaiFileRepoDataServiceHelper.queryExportChunkData(exportChunkDataParam);

                // Written as a JSON string so the import branch can parse it back with the same
                // generic type.
                this.getModel().setValue("repo_out", JSON.toJSONString(exportChunkData));

                this.getView().showTipNotification(ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));

                break;

            case "bar_repo_export_vector":
                 FileRepoExportVectorDataParam exportVectorDataParam = (FileRepoExportVectorDataParam) JsonUtil.fromJson(repo_ft_in, FileRepoExportVectorDataParam.class);
                QueryDataResult<FileRepoVectorExportData> exportVectorData = GaiFileRepoDataServiceHelper.queryExportVectorData(exportVectorDataParam);
                this.getModel().setValue("repo_out", JSON.toJSONString(exportVectorData));
                this.getView().showTipNotification(ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));

                break;

            case "bar_structured":

                String repo_structured_method = (String) this.getModel().getValue("repo_structured_method");
                // The repo_in_tag text is taken as the numeric id behind every schema in this
                // branch. Appending "" turns a null value into the text "null". Such a value, or
                // any non-numeric text, makes parseLong throw NumberFormatException before the
                // inner switch runs.
                long skid = Long.parseLong(repo_ft_in +"");
                // Built once and shared by collectionBatchAdd and collectionBatchDel. The other
                // inner cases build their own schema from the same skid.
                VectorCollectionSchema collectionSchema = new VectorCollectionSchema(skid);

               // Switching on a null method string throws NullPointerException. A method name that
               // matches no case leaves repo_out untouched and shows nothing.
               switch (repo_structured_method){
                    case "bar_repo_count_vector":
                        VectorDataCountParam vectorDataCountParam = VectorDataCountParam.newBuilder().withCollectionName(new VectorCollectionSchema(skid)).build();
                        long vectorCount = StructuredRepoServiceHelper.getVectorService().queryCountByCollectionName(vectorDataCountParam);
                        this.getModel().setValue("repo_out", vectorCount);
                        String msg = ResManager.loadKDString(" 调用成功:", "GaiPrompMServiceTestPlugin_1", "ai-gai-plugin", new Object[0]);
                        // The notification joins the collection name, the localized message and
                        // the count, for example "<name> 调用成功:42".
                        this.getView().showTipNotification(vectorDataCountParam.getCollectionName()+msg+vectorCount);
                        break;
                    case "bar_repo_count_keyword":
                        KeywordDataCountParam keywordDataCountParam = KeywordDataCountParam.newBuilder().withIndexName(new KeywordIndexSchema(skid)).build();
                        long countByIndexName = StructuredRepoServiceHelper.getKeywordService().queryCountByIndexName(keywordDataCountParam);
                        this.getModel().setValue("repo_out",countByIndexName);
                        this.getView().showTipNotification(keywordDataCountParam.getIndexName()+ ResManager.loadKDString(" 调用成功:", "GaiPrompMServiceTestPlugin_1", "ai-gai-plugin", new Object[0])+countByIndexName);
                        break;

                    case "createCollection":
                        // Creates the collection with a fixed description and a fixed dimension of
                        // 384.
                        VectorCollectionCreateParam createParam = VectorCollectionCreateParam.newBuilder().withCollectionName(new VectorCollectionSchema(skid)).withDesc("测试").withDim(384).build();
                        boolean status = StructuredRepoServiceHelper.getVectorService().createCollection(createParam);
                        this.getModel().setValue("repo_out",status);
                        this.getView().showTipNotification(createParam.getCollectionName()+ ResManager.loadKDString(" 调用成功:", "GaiPrompMServiceTestPlugin_1", "ai-gai-plugin", new Object[0])+status);
                        break;

                    case "dropCollection":
                        VectorCollectionDropParam dropParam = VectorCollectionDropParam.newBuilder().withCollectionName(new VectorCollectionSchema(skid)).build();
                        boolean dropCollection = StructuredRepoServiceHelper.getVectorService().dropCollection(dropParam);
                        this.getModel().setValue("repo_out",dropCollection);
                        this.getView().showTipNotification(dropParam.getCollectionName()+ ResManager.loadKDString(" 调用成功:", "GaiPrompMServiceTestPlugin_1", "ai-gai-plugin", new Object[0])+dropCollection);
                        break;

                    case "collectionBatchAdd":
                        List<VectorData> vectorDataList = new ArrayList<>();
                        // Embeds one word a single time and reuses that first vector for all three
                        // rows. With skid 1000, the rows get ids 1001, 1002 and 1003 with field
                        // keys filedKey1 to filedKey3.
                        EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(LLM.BAIDU_EMBEDDING_V1, VectorMetricType.COSINE);
                        Result4Embedding result4Embedding = embeddingService.embedding(Collections.singletonList("指标"));
                        vectorDataList.add(new VectorData(skid+1,"filedKey1","字段1",result4Embedding.getVectorList().get(0)));
                        vectorDataList.add(new VectorData(skid+2,"filedKey2","字段2",result4Embedding.getVectorList().get(0)));
                        vectorDataList.add(new VectorData(skid+3,"filedKey3","字段3",result4Embedding.getVectorList().get(0)));
                        VectorDataAddParam addParam = VectorDataAddParam.newBuilder().withCollectonName(collectionSchema).withVectorDataList(vectorDataList).build();
                        boolean addData = StructuredRepoServiceHelper.getVectorService().batchAddData(addParam);
                        this.getModel().setValue("repo_out",addData);
                        this.getView().showTipNotification(addParam.getCollectionName()+ ResManager.loadKDString(" 调用成功:", "GaiPrompMServiceTestPlugin_1", "ai-gai-plugin", new Object[0])+addData);

                        break;

                    case "collectionBatchDel":
                        List<VectorDataDelParam.DelData> delDataList = new ArrayList<>();
                        // Deletes exactly the id and key pairs that collectionBatchAdd inserts.
                        // With skid 1000 these are 1001/filedKey1, 1002/filedKey2 and
                        // 1003/filedKey3.
                        delDataList.add(new VectorDataDelParam.DelData(skid+1,"filedKey1"));
                        delDataList.add(new VectorDataDelParam.DelData(skid+2,"filedKey2"));
                        delDataList.add(new VectorDataDelParam.DelData(skid+3,"filedKey3"));
                        VectorDataDelParam delParam = VectorDataDelParam.newBuilder().withCollectionName(collectionSchema).withDelDataList(delDataList).build();
                        boolean delData = StructuredRepoServiceHelper.getVectorService().batchDelData(delParam);
                        this.getModel().setValue("repo_out",delData);
                        this.getView().showTipNotification(delParam.getCollectionName()+ ResManager.loadKDString(" 调用成功:", "GaiPrompMServiceTestPlugin_1", "ai-gai-plugin", new Object[0])+delData);
                        break;

                    case "createKeyword":

                        KeywordIndexCreateParam createKParam = KeywordIndexCreateParam.newBuilder().withIndexName(new KeywordIndexSchema(skid)).withDesc("测试").build();
                        boolean statusK=false;
                        // An IOException is printed and statusK stays false. The success-text
                        // notification still appears, ending in false.
                        try {
                           statusK = StructuredRepoServiceHelper.getKeywordService().createIndex(createKParam);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        this.getModel().setValue("repo_out",statusK);
                        this.getView().showTipNotification(createKParam.getIndexName()+ ResManager.loadKDString(" 调用成功:", "GaiPrompMServiceTestPlugin_1", "ai-gai-plugin", new Object[0])+statusK);

                        break;

                    case "dropKeyword":
                        KeywordIndexDropParam dropParamK = KeywordIndexDropParam.newBuilder().withIndexName(new KeywordIndexSchema(skid)).build();
                        boolean dropCollectioLK=false;
                        try {
                            // Same pattern as createKeyword: on IOException the result stays false
                            // and is shown as such.
                            dropCollectioLK = StructuredRepoServiceHelper.getKeywordService().delIndex(dropParamK);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        this.getModel().setValue("repo_out",dropCollectioLK);
                        this.getView().showTipNotification(dropParamK.getIndexName()+ ResManager.loadKDString(" 调用成功:", "GaiPrompMServiceTestPlugin_1", "ai-gai-plugin", new Object[0])+dropCollectioLK);
                        break;

                    case "keywordBatchAdd":
                        List<KeywordData> keywordDataList = new ArrayList<>();
                        // Uses the same id and key scheme as the vector rows, skid plus 1 to 3,
                        // but stores text values instead of vectors.
                        keywordDataList.add(new KeywordData(skid+1,"filedKey1","字段1","财务指标1"));
                        keywordDataList.add(new KeywordData(skid+2,"filedKey2","字段2","财务指标2"));
                        keywordDataList.add(new KeywordData(skid+3,"filedKey3","字段3","财务指标3"));
                        KeywordDataAddParam addParamK = KeywordDataAddParam.newBuilder().
                                withIndexName(new KeywordIndexSchema(skid)).
                                withIndexDatas(keywordDataList).build();
                        boolean addDataK = StructuredRepoServiceHelper.getKeywordService().batchAddData(addParamK);
                        this.getModel().setValue("repo_out",addDataK);
                        this.getView().showTipNotification(addParamK.getIndexName()+ ResManager.loadKDString(" 调用成功:", "GaiPrompMServiceTestPlugin_1", "ai-gai-plugin", new Object[0])+addDataK);

                        break;

                    case "keywordBatchDel":
                        List<KeywordDataDelParam.DelData> delDataListK = new ArrayList<>();
                        delDataListK.add(new KeywordDataDelParam.DelData(skid+1,"filedKey1"));
                        delDataListK.add(new KeywordDataDelParam.DelData(skid+2,"filedKey2"));
                        delDataListK.add(new KeywordDataDelParam.DelData(skid+3,"filedKey3"));
                        KeywordDataDelParam delParamK = KeywordDataDelParam.newBuilder().
                                withIndexName(new KeywordIndexSchema(skid)).withIndexDelDatas(delDataListK).build();
                        // Unlike the other inner cases, the keyword delete returns a long, and
                        // that number is what repo_out and the notification show.
                        long delDataK = StructuredRepoServiceHelper.getKeywordService().batchDelData(delParamK);
                        this.getModel().setValue("repo_out",delDataK);
                        this.getView().showTipNotification(delParamK.getIndexName()+ ResManager.loadKDString(" 调用成功:", "GaiPrompMServiceTestPlugin_1", "ai-gai-plugin", new Object[0])+delDataK);
                        break;
                }

                break;

            case "bar_fulltext":

                String repo_fulltext_method = (String) this.getModel().getValue("repo_fulltext_method");

                switch (repo_fulltext_method){
                    case "batch_save":
                        repo_ft_in = (String) this.getModel().getValue("repo_in_tag");
                        // The input must be a JSON array. Each element becomes one
                        // RepoFulltextData in the batch.
                        List<RepoFulltextData> ftdata = JSONArray.parseArray(repo_ft_in, RepoFulltextData.class);
                        boolean save = RepoFulltextService.getInstance().batchSave(ftdata);
                        this.getModel().setValue("repo_out",save);
                        String msg = ResManager.loadKDString("调用成功:", "GaiPrompMServiceTestPlugin_2", "ai-gai-plugin", new Object[0]);
                        this.getView().showTipNotification(msg+save);
                        break;

                    case "qurey":
                        repo_ft_in = (String) this.getModel().getValue("repo_in_tag");
                        RepoQueryParam repoQueryParam = (RepoQueryParam) JSON.parseObject(repo_ft_in, RepoQueryParam.class);
                        // If qurey throws IOException, the stack trace is printed and q stays
                        // null, and the null result is what gets serialized into repo_out.
                        List<RepoFulltextData> q = null;
                        try {
                            q = RepoFulltextService.getInstance().qurey(repoQueryParam);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        this.getModel().setValue("repo_out",SerializationUtils.toJsonString(q));
                        this.getView().showTipNotification(ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));
                        break;

                    case "delete_by_query":
                        repo_ft_in = (String) this.getModel().getValue("repo_in_tag");

                        RepoFulltextDeleteParam deleteParam = (RepoFulltextDeleteParam) JSON.parseObject(repo_ft_in, RepoFulltextDeleteParam.class);
                        // Whatever count deleteByQuery returns is shown in repo_out. The
                        // notification carries only the generic success text.
                        long l = RepoFulltextService.getInstance().deleteByQuery(deleteParam);
                        this.getModel().setValue("repo_out",l);
                        this.getView().showTipNotification(ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));
                        break;
                    case "bar_fulltext_del_index":
                        try {
                            // A failed IOException deletion is shown with its exception message
                            // instead of being thrown. The initialization case below catches any
                            // Exception the same way.
                            RepoFulltextService.getInstance().delRepoIndex();
                            this.getView().showTipNotification(ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));
                        } catch (IOException e) {
                            this.getView().showTipNotification(ResManager.loadKDString("调用失败：", "GaiPrompMServiceTestPlugin_3", "ai-gai-plugin", new Object[0])+e.getMessage());
                        }

                        break;
                    case "bar_fulltext_int":
                        try {
                            RepoFulltextService.getInstance().initRepoIndex();
                            this.getView().showTipNotification(ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));

                        } catch (Exception e) {
                            this.getView().showTipNotification(ResManager.loadKDString("调用失败：", "GaiPrompMServiceTestPlugin_3", "ai-gai-plugin", new Object[0])+e.getMessage());
                        }
                        break;
                }


                break;

            case "bar_search_collection":

                String repo_in1=(String)this.getModel().getValue("repo_in_tag");
                // The repo reference field must be set. Its primary key is cast to long and passed
                // as the repo to search.
                DynamicObject searchRepo = this.getModel().getDataEntity(true).getDynamicObject("repo");
                // The query text comes from repo_in_tag, and the fixed value 10 is passed as the
                // third argument of searchChunks.
                this.getModel().setValue("repo_out", SerializationUtils.toJsonString(RepoService.searchChunks((long) searchRepo.getPkValue(), repo_in1, 10)));
                this.getView().showTipNotification(ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));
                break;


            case "bar_show_assistant":
                // Opens the conversation form embedded in this page's flex_assistant container
                // instead of as a separate window.
                FormShowParameter parameter=new FormShowParameter();
                parameter.setFormId("gai_gpt_conversation");
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.getOpenStyle().setTargetKey("flex_assistant");
                this.getView().showForm(parameter);

                break;

            case "bar_privacy":
                String privacy_method = (String) this.getModel().getValue("privacy_method");

                // Every privacy method except signPrivacyAgreement is called with no arguments and
                // must return a Boolean, because the result is cast and unboxed.
                if (!privacy_method.equals("signPrivacyAgreement")) {
                    boolean agree = (Boolean) DispatchServiceHelper.invokeBizService("ai",
                            "gai",
                            "GaiPrivacyService", privacy_method, new Object[]{});
                    this.getModel().setValue("privacy_out", SerializationUtils.toJsonString(agree));

                    // On false, the page cache records that the agreement is being shown and a
                    // modal opens. agreementType is set only for isUserAgree and isTenantAgree.
                    // Any other method opens the form without that parameter.
                    if (!agree) {
                        this.getView().getPageCache().put("showAgreement", "true");
                        FormShowParameter fsp = new FormShowParameter();
                        fsp.setFormId("gai_privacy_agreement");
                        fsp.getOpenStyle().setShowType(ShowType.Modal);
                        if ("isUserAgree".equals(privacy_method)) {
                            fsp.setCustomParam("agreementType", "userAgreement");
                        } else if ("isTenantAgree".equals(privacy_method)) {
                            fsp.setCustomParam("agreementType", "tenantAgreement");
                        }
                        this.getView().showForm(fsp);
                    }
                } else {
                    // The signing path passes the chosen agreement type and the checkbox state as
                    // the two service arguments.
                    String agreementType = this.getModel().getDataEntity().getString("cbo_privacy_type");
                    boolean bSign = this.getModel().getDataEntity().getBoolean("cbx_sign");
                    boolean agree = (Boolean) DispatchServiceHelper.invokeBizService("ai",
                            "gai",
                            "GaiPrivacyService", privacy_method, new Object[]{agreementType, bSign});
                    this.getModel().setValue("privacy_out", SerializationUtils.toJsonString(agree));
                }

                break;

            case "bar_test_repo":
                String repo_method = (String) this.getModel().getValue("repo_method");
                Object[] repo_params=null;

                String repo_in = (String) this.getModel().getValue("repo_in_tag");

                // Picks the argument list by method name. queryIndexMethod gets none. The five
                // repo-scoped methods get the selected repo's id, for example {123L}. Any other
                // method gets the raw repo_in_tag text, such as {"some text"}.
                switch (repo_method){
                    case "queryIndexMethod":
                        repo_params=null;
                        break;
                    case "queryRepoInfo":
                    case "queryRepoFilesInfo":
                    case "queryRepoGroupDatasInfo":
                    case "queryDBRepoGroupDatas":
                    case "deleteRepoById":
                        DynamicObject test11=this.getModel().getDataEntity(true);
                        DynamicObject repoBase=test11.getDynamicObject("repo");
                        long repoId=(long)repoBase.getPkValue();
                        repo_params=new Object[]{repoId};
                        break;
                    default:
                        repo_params=new Object[]{repo_in};
                }

                Object result;

                // A null parameter array is replaced by an empty array, so queryIndexMethod is
                // dispatched with zero arguments.
                if (repo_params == null) {
                    result=  DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", repo_method, new Object[]{});
                } else {
                    result =  DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", repo_method, repo_params);
                }

                this.getModel().setValue("repo_out", SerializationUtils.toJsonString(result));
                this.getView().showTipNotification(ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));

                break;

            case "bar_search_app":
                String appId=(String)this.getModel().getValue(appid);

                // Looks up the process list for the app id in the appid field, passing null as the
                // second argument.
                List<Skill> processListDataByAppid = ProcessService.getProcessListDataByAppid(appId, null);
                this.getModel().setValue(out,"bar_search_app: "+SerializationUtils.toJsonString(processListDataByAppid));

                break;

            case "bar_chunk_service":

                DynamicObject repoBase1=test1.getDynamicObject("repo");
                long repoId=(long)repoBase1.getPkValue();

                // Collects the ids of every gai_text_chunk row whose repoid is the selected repo.
                // The list is pre-sized to the row count.
                DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("repoid", "=", repoId)});
                List<Long> ids = new ArrayList<>(dids.size());
                for(DynamicObject did: dids){
                    long id = did.getLong("id");
                    ids.add(id);
                }
                // Loads the full chunks for those ids. A repo with no chunk rows passes an empty
                // list.
                List<Chunk> chunkList= ChunkService.getByList(ids);

                this.getModel().setValue(out,SerializationUtils.toJsonString(chunkList));
                break;

            case "bar_files":

                test1=this.getModel().getDataEntity(true);
                repoBase1=test1.getDynamicObject("repo");

                repoId=(long)repoBase1.getPkValue();

                // Repeats the chunk-id query of bar_chunk_service, but maps the ids to the files
                // they came from instead of to chunk bodies.
                dids = QueryServiceHelper.query("gai_text_chunk", "id",
                        new QFilter[]{new QFilter("repoid", "=", repoId)});
                ids = new ArrayList<>(dids.size());
                for(DynamicObject did: dids){
                    long id = did.getLong("id");
                    ids.add(id);
                }
                List<RepoFileVO> filesByChunkIds = RepoService.getFilesByChunkIds(ids);

                this.getModel().setValue(out,SerializationUtils.toJsonString(filesByChunkIds));

                break;

            case "bar_ocr":

                // Holds a single file_path entry, the only input handed to the bill OCR action.
                Map<String, String> fileInfo = new HashMap<>(1);
                AttachmentPanel panel = (AttachmentPanel)this.getControl("att");


                List<Map<String, Object>> files=panel.getAttachmentData();

                FileService imageFileService = FileServiceFactory.getImageFileService();
                TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();

                // Each attachment is read from the temporary cache by its url, copied into memory
                // and uploaded to the image file service. Each pass replaces file_path, so with
                // several attachments the last upload is the one sent to OCR and deleted
                // afterwards.
                for(Map<String, Object> f : files){
                    String tmpUrl = (String) f.get("url");
                    String fileName = (String) f.get("name");

                    // try-with-resources closes the cache stream in every case. Any failure is
                    // logged with its cause and rethrown as KDBizException, which ends the click.
                    try(InputStream fileIn = downLoad.getInputStream(tmpUrl)){
                        String imagePath = FileNameUtils.getBillImageFileName(RequestContext.get().getTenantId() , RequestContext.get().getAccountId(), "gai_repo_info", fileName);
                        // The whole file is buffered as bytes before upload, so the FileItem reads
                        // from a ByteArrayInputStream that does not depend on the cache stream
                        // staying open.
                        byte[] fileBytes = IOUtils.toByteArray(fileIn);
                        FileItem fileItem = new FileItem(fileName, imagePath, new ByteArrayInputStream(fileBytes));
                        String filePath = imageFileService.upload(fileItem);
                        fileInfo.put("file_path", filePath);


                    }catch (Exception e){
                        logger.error("上传过程处理失败", e);
                        throw new KDBizException("上传处理失败，请联系管理员处理。");
                    }
                }

                Ocr invocation=new Ocr();
                // With no attachments, fileInfo is still empty when the OCR action is invoked.
                Map<String, String> billOcr = invocation.invokeAction("bill_ocr", fileInfo);
                String file_path = fileInfo.get("file_path");
                // The uploaded image is removed right after recognition, so it exists only for the
                // length of the OCR call.
                imageFileService.delete(file_path);

                this.getModel().setValue(out,"bill_ocr: "+SerializationUtils.toJsonString(billOcr));
                this.getView().showTipNotification(ResManager.loadKDString("单据识别-调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));

                break;
            case "bar_chunk":

                DynamicObject test=this.getModel().getDataEntity(true);
                DynamicObject repoBase2=test.getDynamicObject("repo");
                repoId=(long)repoBase2.getPkValue();
                panel = (AttachmentPanel)getControl("att");
                files=panel.getAttachmentData();

                List<ChunkOutput> chunkOutputs = new ArrayList<>(10);

                long count=0;

                // Checked before generating ids, because files.size() decides how many ids are
                // requested.
                if (files == null) {
                    throw new KDBizException("附件为null，请联系管理员处理。");
                }

                // 生成ids
                long[] pkIds = ORM.create().genLongIds("gai_repo_info", files.size());

                // pkIds[i] gives attachment i its own gai_repo_info id. The file is saved to the
                // file service under that id and then chunked using its declared type. The first
                // failure aborts the whole click with a KDBizException.
                for(int i=0; i<files.size(); i++){
                    try {
                        Map<String, Object> f = files.get(i);
                        String tmpUrl = (String) f.get("url");
                        String fileName = (String) f.get("name");
                        String attFileType = (String) f.get("type");
                        long pkId = pkIds[i];
                        String filePath = AttachmentServiceHelper.saveTempToFileService(tmpUrl, "gai", "gai_repo_info", pkId, fileName);
                        // Chunk outputs from every attachment are gathered into one list, which is
                        // serialized into out once all files succeed.
                        chunkOutputs.addAll(kd.ai.gai.core.rag.service.RepoDispatchService.chunk(repoId, attFileType, filePath));

                    } catch (Exception e) {
                        logger.error("上传过程处理失败", e);
                        throw new KDBizException("上传处理失败，请联系管理员处理。");
                    }
                }



                this.getModel().setValue(out,SerializationUtils.toJsonString(chunkOutputs));
                this.getView().showSuccessNotification(ResManager.loadKDString("分块运行成功。", "GaiPrompMServiceTestPlugin_5", "ai-gai-plugin", new Object[0]));

                break;
            case bar_test:

                // The prompt reference must be set, because its primary key is passed as promptId
                // to most prompt methods.
                DynamicObject promptTest =this.getModel().getDataEntity(true);
                DynamicObject promptBase=promptTest.getDynamicObject("prompt");
                Object promptId= promptBase.getPkValue();
                String promptMethod=(String) promptTest.getString(method);
                DynamicObjectCollection varMaps = promptTest.getDynamicObjectCollection(var_map);
                String input=(String) promptTest.getString(user_input);

                Map<String,String> variableMap=new HashMap<>();
                // Each row of the variable entry adds one name and value pair. A duplicate
                // variable name keeps the value of the last row.
                for (DynamicObject varMap:varMaps){
                    variableMap.put((String)varMap.getString(var),(String)varMap.getString(val));
                }
                String chatsessionid=(String)promptTest.getString("chatsessionid");

                // Stays an empty array for any method name not listed below, so the service is
                // called with no arguments.
                Object[] params = new Object[]{};
                // Describes the service that asynchronous calls notify when done. Only the three
                // async methods put it into params.
                Map<String, String> callBackInfo = new HashMap<>();
                callBackInfo.put("cloudId", promptTest.getString(cloudid));
                callBackInfo.put("appId", promptTest.getString(appid));
                callBackInfo.put("serviceName", "GaiPromptCallBackService");
                callBackInfo.put("methodName", "notify");

                boolean stream= promptTest.getBoolean(is_stream);

                // Argument order is fixed per method. For example, asyncCall receives
                // {callBackInfo, stream, promptId, input, variableMap}, while
                // syncCallUseDynamicRepo receives only {input}.
                if ("syncCall".equals(promptMethod)) {
                    params = new Object[]{promptId, input, variableMap};
                }  else  if ("syncCallUseHistoryMsg".equals(promptMethod)) {
                    params = new Object[]{chatsessionid, promptId, input, variableMap};
                }else  if ("syncCallUseDynamicRepo".equals(promptMethod)){
                    params = new Object[]{input};
                } else if ("asyncCall".equals(promptMethod)) {
                    params = new Object[]{callBackInfo,stream, promptId, input, variableMap};
                } else if ("asyncCallUseHistoryMsg".equals(promptMethod)) {
                    params = new Object[]{callBackInfo,chatsessionid, stream, promptId, input, variableMap};
                }else if ("asyncCallUseDynamicRepo".equals(promptMethod)){
                    params = new Object[]{callBackInfo, input };
                }else if ("updatePrompt".equals(promptMethod)){
                    // updatePrompt takes two JSON strings. The chat session id goes in as
                    // requestId, and promptId is turned into text so it travels as a string, for
                    // example "123".
                    JSONObject requiredParamsJo = new JSONObject();
                    requiredParamsJo.put("requestId", chatsessionid);
                    String llm_number = (String) promptTest.getString("llm_number");
                    JSONObject bizParamsJo = new JSONObject();
                    bizParamsJo.put("promptId", promptId + "");
                    bizParamsJo.put("llmNumber", llm_number);
                    params = new Object[]{requiredParamsJo.toString(), bizParamsJo.toString()};
                }


                // Calls the remote prompt service by method name. Whatever it returns is
                // serialized into out.
                Object result2= DispatchServiceHelper.invokeBizService("ai",
                        "gai",
                        "GaiPromptService", promptMethod, params);
                this.getModel().setValue(out,SerializationUtils.toJsonString(result2));
                this.getView().showTipNotification(ResManager.loadKDString("调用成功", "GaiPrompMServiceTestPlugin_0", "ai-gai-plugin", new Object[0]));
                break;
            case embadding_reload:
                // Finds the repo by the number typed into repo_number. That id is then the fid in
                // both updates.
                Object repoNumber = this.getModel().getValue("repo_number");
                DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "id",
                        new QFilter[]{new QFilter("number", "=", repoNumber)});
                long repoId1 = repo.getLong("id");
                Object repoStatus =this.getModel().getValue("repo_status");
                Object repoDocStatus =this.getModel().getValue("repo_doc_status");

                // Writes the chosen statuses straight into the aidb tables. The repo row and the
                // document-management row with the same fid are each updated by their own
                // statement.
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",
                        new Object[]{repoStatus, repoId1});
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fid=?",
                        new Object[]{repoDocStatus, repoId1});
                break;
            default:
                // Any toolbar item without a case, including one added to the form but not here,
                // raises IllegalStateException naming its key.
                throw new IllegalStateException("Unexpected value: " + item);
        }

    }
}
