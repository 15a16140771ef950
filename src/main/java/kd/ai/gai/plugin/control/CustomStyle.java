/*
 * Reads a style sheet from the classpath, or takes style text directly, and turns it into one
 * encoded string. The text is wrapped in a JSON object with type 0 and the text as content, and
 * that JSON is Base64-encoded as UTF-8.
 */
package kd.ai.gai.plugin.control;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

/**
 * 自定义样式工具类。
 */
public class CustomStyle {

	/**
	 * 样式内容从资源文件读取
	 */
	public static String getCustomStyle(String styleFileName) {

		// The name is resolved through the class loader, so it is a classpath path. A missing
		// resource and any read failure both give an empty string instead of an exception.
		try (InputStream in = CustomStyle.class.getClassLoader().getResourceAsStream(styleFileName)) {
			if (in == null) {
				return "";
			}
			String content = IOUtils.toString(in, "UTF-8");
			return styleToCustomStyle(content);
		} catch (Exception e1) {
			return "";
		}
	}

	/**
	 * 样式内容包装为JSON后进行Base64编码
	 */
	public static String styleToCustomStyle(String styleContent) {
		JSONObject jsonCustomStyle = new JSONObject();
		jsonCustomStyle.put("type", 0);
		jsonCustomStyle.put("content", styleContent);
		byte[] bytes = Base64.getEncoder().encode(jsonCustomStyle.toJSONString().getBytes(StandardCharsets.UTF_8));
		String sCustomStyleBase64 = new String(bytes, StandardCharsets.UTF_8);
		return sCustomStyleBase64;
	}

}
