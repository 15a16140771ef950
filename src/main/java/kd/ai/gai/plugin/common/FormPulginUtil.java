/*
 * Changes how form controls look by sending metadata updates to the view for a control key. A
 * custom style travels as Base64 of a small JSON object whose content field holds the style text.
 * Appending therefore reads that envelope back, unwraps it and writes a new one.
 */
package kd.ai.gai.plugin.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ColorUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FormPulginUtil {

    // 设置控件的默认文字色
    public static void setForeColor(IFormView view, String key, Color color) {
        HashMap<String, Object> fieldMap = new HashMap<>();
        // The color is sent as the hex string ColorUtils produces, under the "fc" metadata key.
        fieldMap.put("fc", new ColorUtils().toHexFromColor(color));
        view.updateControlMetadata(key, fieldMap);
    }

    // 为容器控件设置上custom_style
    public static void setCustomStyle(IFormView view, String key, String sCustomStyle) {
        Map<String, Object> map = new HashMap<>();
        JSONObject jsonCustomStyle = new JSONObject();
        jsonCustomStyle.put("type", 0);
        jsonCustomStyle.put("content", sCustomStyle);
        // The JSON text is encoded as UTF-8 and then as Base64, and the result replaces any
        // earlier value under "cstyles".
        byte[] bytes = Base64.getEncoder().encode(jsonCustomStyle.toJSONString().getBytes(StandardCharsets.UTF_8));
        String sCustomStyleBase64 = new String(bytes, StandardCharsets.UTF_8);
        map.put("cstyles", sCustomStyleBase64);
        view.updateControlMetadata(key, map);
    }

    // 追加custom_style
    public static void appendCustomStyle(IFormView view, String key, String sCustomStyle) {
        // An empty or null addition leaves the control untouched.
        if (StringUtils.isEmpty(sCustomStyle)) {
            return;
        }
        Control container = view.getControl(key);
        String sOldCustomStyle_Encoded = container.getCustomeStyles();
        String sOldCustomStyle = "";

        if (StringUtils.isNotEmpty(sOldCustomStyle_Encoded)) {
            String sOldCustomStyle_Decoded = new String(Base64.getDecoder().decode(sOldCustomStyle_Encoded));
            JSONObject jsonCustomStyle = JSON.parseObject(sOldCustomStyle_Decoded);
            sOldCustomStyle = jsonCustomStyle.getString("content");
        }
        // The new text is joined directly after the old content with no separator, so "a{}" plus
        // "b{}" becomes "a{}b{}", and the envelope is rebuilt with type 0.
        sCustomStyle = sOldCustomStyle + sCustomStyle;
        setCustomStyle(view, key, sCustomStyle);
    }

}
