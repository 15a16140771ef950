// Stand-in for the vision app's flow service (ai.cvp.AgentFlowService): its recognition templates (standin/cvp-templates.json), the business objects mapped to them, and recognition of OCR text by a template.
package kd.bos.standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import kd.bos.standin.Meta;

public class CvpAgentFlowService {
    private final JSONArray templates;

    public CvpAgentFlowService() {
        try (InputStream in = CvpAgentFlowService.class.getResourceAsStream("/standin/cvp-templates.json")) {
            templates = in == null ? new JSONArray()
                    : (JSONArray) JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The business objects mapped to a template: {"errorCode": 0, "data": {"list": [{id, name,
     * number}]}}, or a non-zero errorCode with a message when there is no such template.
     */
    public String getBizObjList(String templateId, String templateType, String keyword) {
        JSONObject template = template(templateId, templateType);
        if (template == null) {
            return noTemplate("errorCode", templateId, templateType);
        }
        JSONObject ret = new JSONObject(true);
        JSONArray list = new JSONArray();
        JSONArray mapped = template.getJSONArray("bizObjects");
        for (int i = 0; mapped != null && i < mapped.size(); i++) {
            JSONObject o = mapped.getJSONObject(i);
            if (keyword == null || o.getString("name").contains(keyword) || o.getString("number").contains(keyword)) {
                list.add(o);
            }
        }
        JSONObject data = new JSONObject();
        data.put("list", list);
        ret.put("errorCode", 0);
        ret.put("data", data);
        return ret.toJSONString();
    }

    /**
     * The fields a template recognises and those of the business object it fills:
     * {"code": 0, "data": {"templateOutput": {number: {"data": fields}}, "bizOutput": {bizNumber:
     * {"data": fields, "bizFormId", "bizAppId"}}}}. A field is {dataType: "common", type, keyName}
     * or, for a table, {dataType: "entry", value: [a row of fields]}; the business object's fields
     * come from its metadata, each that the mapping mapId (the template's bizObjects entry of that
     * id, its "fieldMap" of object field to template field) fills naming its template field as
     * "mapField". bizOutput is empty without a business object.
     */
    public String getTemplateAndMappingFields(String templateId, String templateType, String bizObjectNumber, String mapId) {
        JSONObject template = template(templateId, templateType);
        if (template == null) {
            return noTemplate("code", templateId, templateType);
        }
        JSONObject ret = new JSONObject(true);
        JSONObject templateOutput = new JSONObject(true);
        templateOutput.put(template.getString("number"), dataOf(template.getJSONObject("fields")));
        JSONObject bizOutput = new JSONObject(true);
        if (bizObjectNumber != null && !bizObjectNumber.isEmpty() && Meta.find(bizObjectNumber) != null) {
            JSONObject fields = fieldsOf(Meta.get(bizObjectNumber).entityMeta());
            JSONArray mapped = template.getJSONArray("bizObjects");
            for (int i = 0; mapped != null && i < mapped.size(); i++) {
                JSONObject map = mapped.getJSONObject(i);
                if (map.getString("id").equals(mapId) && map.getString("number").equals(bizObjectNumber) && map.get("fieldMap") != null) {
                    map.getJSONObject("fieldMap").forEach((field, from) -> {
                        if (fields.get(field) != null) {
                            fields.getJSONObject(field).put("mapField", from);
                        }
                    });
                }
            }
            JSONObject biz = dataOf(fields);
            biz.put("bizFormId", bizObjectNumber);
            biz.put("bizAppId", Meta.get(bizObjectNumber).json.getString("app"));
            bizOutput.put(bizObjectNumber, biz);
        }
        JSONObject data = new JSONObject(true);
        data.put("templateOutput", templateOutput);
        data.put("bizOutput", bizOutput);
        ret.put("code", 0);
        ret.put("data", data);
        return ret.toJSONString();
    }

    /**
     * Recognises what OCR read from a file with a template: each line "label: value" whose label is
     * a field's key or keyName gives that field's value; {"code": 0, "data": {number: {"data":
     * {key: value}}}}, or a non-zero code when there is no such template.
     */
    public String recognize(String templateId, String templateType, String text) {
        JSONObject template = template(templateId, templateType);
        if (template == null) {
            return noTemplate("code", templateId, templateType);
        }
        JSONObject ret = new JSONObject(true);
        JSONObject values = new JSONObject(true);
        JSONObject fields = template.getJSONObject("fields");
        for (String line : (text == null ? "" : text).split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String label = line.substring(0, colon).trim();
            for (String key : fields.keySet()) {
                if (key.equalsIgnoreCase(label) || label.equalsIgnoreCase(fields.getJSONObject(key).getString("keyName"))) {
                    values.put(key, line.substring(colon + 1).trim());
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put(template.getString("number"), dataOf(values));
        ret.put("code", 0);
        ret.put("data", data);
        return ret.toJSONString();
    }

    private JSONObject template(String templateId, String templateType) {
        for (int i = 0; i < templates.size(); i++) {
            JSONObject t = templates.getJSONObject(i);
            if (t.getString("id").equals(templateId) && (templateType == null || t.getString("type").equals(templateType))) {
                return t;
            }
        }
        return null;
    }

    private static JSONObject dataOf(JSONObject fields) {
        JSONObject d = new JSONObject();
        d.put("data", fields == null ? new JSONObject() : fields);
        return d;
    }

    private static JSONObject fieldsOf(Meta meta) {
        JSONObject fields = new JSONObject(true);
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            JSONObject field = new JSONObject(true);
            field.put("dataType", "common");
            field.put("type", typeOf(f.getValue()));
            field.put("keyName", meta.keys.get(f.getKey()));
            fields.put(meta.keys.get(f.getKey()), field);
        }
        for (Map.Entry<String, Meta> e : meta.entries.entrySet()) {
            JSONObject entry = new JSONObject(true);
            entry.put("dataType", "entry");
            entry.put("keyName", e.getValue().id);
            JSONArray rows = new JSONArray();
            rows.add(fieldsOf(e.getValue()));
            entry.put("value", rows);
            fields.put(e.getValue().id, entry);
        }
        return fields;
    }

    private static String typeOf(String kind) {
        String k = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
        switch (k.toLowerCase(Locale.ROOT)) {
            case "integer":
            case "long":
                return "integer";
            case "decimal":
                return "float";
            case "boolean":
                return "boolean";
            case "date":
            case "datetime":
                return "date";
            default:
                return "string";
        }
    }

    /** The answer when there is no such template: a non-zero code (under codeKey) with a message. */
    private static String noTemplate(String codeKey, String templateId, String templateType) {
        JSONObject ret = new JSONObject(true);
        ret.put(codeKey, 1);
        ret.put("message", "no template " + templateId + " of type " + templateType);
        return ret.toJSONString();
    }
}
