/*
 * Test page for the AI services. Each toolbar button reads inputs from the form model and calls
 * one service: the chat model, embedding, Milvus vector search, a Milvus collection drop, or the
 * sideBarInit remote service. Every case builds one shared result string that is written to
 * text_result and also shown as a notification. afterBindData fills the language_model combo,
 * whose chosen value the bt_llm case later parses.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.DropCollectionParam;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GaiTestPlugin extends AbstractFormPlugin{
    private static final String toolbarName = "toolbar";
    private static final String bt_llm = "bt_llm";
    private static final String button_embedding = "button_embedding";
    private static final String button_embedding_search = "button_embedding_search";
    private static final String button_sync_micro = "button_sync_micro";
    private static final String embedding_input = "embedding_input";
    private static final String gaiconfig = "textgaiconfig";
    private static final String rootpageid = "rootpageid";
    private static final String bigIntRepoId = "bigint_repoid";
    private static final String text_system = "system";
    private static final String userinput = "userinput";
    private static final String embedding_search_input = "embedding_search_input";
    private static final String textResult = "text_result";
    private static final String version = "2023.10.16";

    @Override
    public void registerListener(EventObject evt) {
        Toolbar toolbar = (Toolbar) this.getView().getControl(toolbarName);
        toolbar.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Both arguments are null. The returned items become the options of the language_model
        // combo, and bt_llm turns the selected value into an LLM with LLM.parse.
        List<ComboItem> llms = GaiFieldTypeInitUtils.createLlmComboItem(null, null);
        ComboEdit languageModel = getView().getControl("language_model");
        languageModel.setComboItems(llms);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // Starts as a fixed label, so a click on a key no case handles still writes that label to
        // text_result.
        String result = "结果：";
        switch (evt.getItemKey()) {
            case "click":
                // Opens gpt_gai_form_embedded read-only and non-modal, passing a position as the
                // JSON text [550,500] and an empty JSON array for selectedControls.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setFormId("gpt_gai_form_embedded");
                showParameter.getOpenStyle().setShowType(ShowType.NonModal);
                JSONArray position = new JSONArray();
                position.add(550);
                position.add(500);
                showParameter.setCustomParam("position", JSON.toJSONString(position));
                showParameter.setCustomParam("selectedControls", JSON.toJSONString(new JSONArray()));
                this.getView().showForm(showParameter);
                break;
            case "bt_search_collection_name":
                //获取collection_name
                String collectionName = MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2).getCollectionName();
                getModel().setValue("collection_name", collectionName);
                break;
            case "bt_del_collection_name":
                //删除collection_name
                String collection_name = (String) getModel().getValue("collection_name");
                // Drops whatever name is currently in collection_name, whether typed in or filled
                // by bt_search_collection_name. The RPC status and message are appended to the
                // result text rather than checked.
                DropCollectionParam dropCollectionParam = DropCollectionParam.newBuilder().withCollectionName(collection_name).build();
                R<RpcStatus> rs = MilvusClientFactory.getClient().dropCollection(dropCollectionParam);
                result = collection_name+"删除成功:" + rs.getStatus() + rs.getMessage();
                break;
            case bt_llm:
                String input = (String) getModel().getValue(userinput);
                String system = (String) getModel().getValue(text_system);
                // The raw combo value is read from the data entity and mapped to an LLM constant.
                String llmString = (String) getModel().getDataEntity().get("language_model");
                LLM llm = LLM.parse(llmString);
                Prompt prompt = new Prompt();
                prompt.setLlm(llm);
                // The system text becomes the prompt body with the balanced style, while the user
                // input is passed to syncGpt as a separate argument.
                prompt.setLlmStyle(LlmStyle.BALANCE);
                prompt.setPrompt(system);

                Result2User result2User = LlmService.syncGpt(prompt, null, null, input,0);
                result = version+"模型同步调用结果：" +result2User.getContent();
                break;
            case button_embedding:
                String embeddingInput = (String) getModel().getValue(embedding_input);
                // Timing covers only the embedding call. A call that takes 120 ms yields the
                // label, then 120, then the first vector as a JSON array.
                long start = System.currentTimeMillis();
                Result4Embedding result4Embedding = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2).embedding(Collections.singletonList(embeddingInput));
                result = "embedding接口耗时:"+(System.currentTimeMillis() - start)+JSON.toJSONString(result4Embedding.getVectorList().get(0));
                break;

            case button_embedding_search:
                String input2 = (String) getModel().getValue(embedding_search_input);
                // The value is turned into text and parsed. A 0 is rejected just below with a
                // business exception, while a null becomes the text null and makes parseLong
                // throw.
                Long repoId = Long.parseLong(getModel().getValue(bigIntRepoId)+"");

                if (repoId.equals(0L)) {
                    throw new KDBizException("repoId必须输入。");
                }

                // Two timestamps split the cost: embedding time is middle minus start, and search
                // time is the current time minus middle.
                start = System.currentTimeMillis();
                result4Embedding = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2).embedding(Collections.singletonList(input2));
                long middle = System.currentTimeMillis();
                // Searches Milvus with the first vector, limited to the single repository id, and
                // returns the matching chunk ids.
                List<Long> chunkIdList = MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2)
                        .searchIds((List) result4Embedding.getVectorList().get(0), Collections.singletonList(repoId));
                result = "embedding接口耗时"+(middle-start)+"milvus搜索耗时："+(System.currentTimeMillis() - middle) +JSON.toJSONString(chunkIdList);
                break;

            case button_sync_micro:
                String gaiConfigJson = (String) getModel().getValue(gaiconfig);
                String rootPageId = (String) getModel().getValue(rootpageid);
                // Calls sideBarInit on the ai/gai GaiService remote service with the root page id
                // and the config JSON exactly as typed. The result text only echoes these two
                // inputs.
                DispatchServiceHelper.invokeBizService("ai",
                        "gai", "GaiService",
                        "sideBarInit", new Object[]{rootPageId, gaiConfigJson});
                result = rootPageId + gaiConfigJson;
                break;
        }

        // Runs for every key, including unmatched ones. Because the notification adds the label
        // again, an unmatched key shows the label twice; a thrown exception skips both lines.
        getModel().setValue("text_result", result);
        getView().showSuccessNotification("结果：" + result);
    }

}
