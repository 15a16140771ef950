package kd.ai.gai.core.search.impl;

import java.io.IOException;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.search.index.param.keyword.KeywordData;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataAddParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataCountParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataDelParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexCreateParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexDropParam;
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The keyword indexes of the structured repositories in the full-text engine: one document per
 * row id and field key, with {@code id}, {@code fieldkey}, {@code fieldname} and {@code text}.
 */
public class StructuredKeywordService {
    private static final Log LOG = LogFactory.getLog(StructuredKeywordService.class);

    /** The number of documents in the index; 0 when there is no such index. */
    public long queryCountByIndexName(KeywordDataCountParam param) {
        ESClientFactory.Response r = ESClientFactory.sendUnchecked("POST", "/" + param.getIndexName() + "/_count", null);
        return r.status == 200 ? r.body.getLongValue("count") : 0L;
    }

    /** Creates the index; false when the engine refused (for example, the index exists). */
    public boolean createIndex(KeywordIndexCreateParam param) throws IOException {
        ESClientFactory.Response r = ESClientFactory.send("PUT", "/" + param.getIndexName(), null);
        if (r.status != 200) {
            LOG.error("keyword index {} not created: {}", param.getIndexName(), r.body);
        }
        return r.status == 200;
    }

    /** Deletes the index; false when the engine refused (for example, there is no such index). */
    public boolean delIndex(KeywordIndexDropParam param) throws IOException {
        ESClientFactory.Response r = ESClientFactory.send("DELETE", "/" + param.getIndexName(), null);
        if (r.status != 200) {
            LOG.error("keyword index {} not deleted: {}", param.getIndexName(), r.body);
        }
        return r.status == 200;
    }

    /** Writes the documents; true when the engine took them all. */
    public boolean batchAddData(KeywordDataAddParam param) {
        List<KeywordData> list = param.getIndexDatas();
        if (list == null) {
            return true;
        }
        for (KeywordData data : list) {
            JSONObject doc = new JSONObject(true);
            doc.put("id", data.getId());
            doc.put("fieldkey", data.getFieldKey());
            doc.put("fieldname", data.getFieldName());
            doc.put("text", data.getText());
            ESClientFactory.Response r = ESClientFactory.sendUnchecked("PUT",
                    "/" + param.getIndexName() + "/_doc/" + data.getId() + "_" + data.getFieldKey(), doc);
            if (r.status != 200 && r.status != 201) {
                LOG.error("keyword index {} did not take {}: {}", param.getIndexName(), data.getId(), r.body);
                return false;
            }
        }
        return true;
    }

    /** Deletes the documents of the given ids and field keys; the number deleted. */
    public long batchDelData(KeywordDataDelParam param) {
        List<KeywordDataDelParam.DelData> list = param.getIndexDelDatas();
        long deleted = 0L;
        if (list == null) {
            return deleted;
        }
        for (KeywordDataDelParam.DelData data : list) {
            JSONArray must = new JSONArray();
            must.add(new JSONObject().fluentPut("term", new JSONObject().fluentPut("id", data.getId())));
            must.add(new JSONObject().fluentPut("term", new JSONObject().fluentPut("fieldkey", data.getFieldKey())));
            JSONObject body = new JSONObject().fluentPut("query", new JSONObject().fluentPut("bool", new JSONObject().fluentPut("must", must)));
            ESClientFactory.Response r = ESClientFactory.sendUnchecked("POST", "/" + param.getIndexName() + "/_delete_by_query", body);
            if (r.status == 200) {
                deleted += r.body.getLongValue("deleted");
            } else {
                LOG.error("keyword index {} did not delete {}: {}", param.getIndexName(), data.getId(), r.body);
            }
        }
        return deleted;
    }
}
