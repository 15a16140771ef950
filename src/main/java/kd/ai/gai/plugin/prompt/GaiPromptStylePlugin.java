/*
 * Dialog that turns a language model's style parameters into stepper fields built at runtime, then
 * returns the values the user picks to the parent form. getLLMParam supplies the parameter set
 * from the serviceNumber, llmStyle and customstyle custom parameters, cached per instance. That
 * same set drives four steps: getEntityType registers one non-persisted stepper property per key,
 * onGetControl hands out a StepperEdit for each "stepper_" key, afterCreateNewData lays out and
 * fills the controls, and click reads them back. The max-tokens entry is placed in
 * flex_container2, and every other parameter goes in flex_container1.
 */
package kd.ai.gai.plugin.prompt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.gai.core.domain.llm.ModelParamLang;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.StepperProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.StepperEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;

import org.apache.commons.lang3.StringUtils;

public class GaiPromptStylePlugin extends AbstractFormPlugin {
	private final static String BUTTON_OK = "btnok";
	/**
	 * Per-instance caches. map holds parameter JSON keyed by service number and
	 * style, and mapMaxTokensKey holds the model's own name for the max tokens parameter.
	 * initialize clears both on each page open.
	 */
	private Map<String, Object> map = new HashMap<>(16);
	private Map<String, String> mapMaxTokensKey = new HashMap<>(16);
	private static boolean isUpdate = false;
	private static final Log logger = LogFactory.getLog(GaiPromptStylePlugin.class);
	private static volatile ModelParamLang mpl = null;

	private String systemType = "ai-gai-plugin";
	private String MAX_TOKENS_DESC = ResManager.loadKDString("控制模型输出的Tokens长度上限。通常 100 Tokens 约等于 150 个中文汉字，取值范围为", "GaiPromptStylePlugin0", systemType, new Object[0]);
	private String MAX_TOKENS_NAME = ResManager.loadKDString("最大回复长度", "GaiPromptStylePlugin1", systemType, new Object[0]);
	private String MAX_TOKENS_TITLE = MAX_TOKENS_NAME + "max tokens";

	@Override
	public void initialize() {
		super.initialize();
		isUpdate = false;
		map.clear();
		mapMaxTokensKey.clear();
		if (mpl == null) {
			mpl = new ModelParamLang();
		}
	}

	/**
	 * 获取控件时触发此事件，为动态步进器字段提供控件
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		// This runs once per control lookup, but after the first call getLLMParam answers from the
		// per-instance cache.
		JSONObject defaultParam = getLLMParam();
        if(defaultParam==null){
            return;
        }
//		动态创建步进器控件，并添加到动态控件属性中
		defaultParam.entrySet().forEach(entry -> {
			// The "stepper_" + parameter key naming must match getEntityType and
			// createDynamicControl, or the control, the property and the layout item will not line
			// up.
			String stepperfieldKey = "stepper_" + entry.getKey();
			if (e.getKey().equals(stepperfieldKey)) {
				StepperEdit stepperEdit = new StepperEdit();
				stepperEdit.setKey(stepperfieldKey);
				stepperEdit.setId(stepperfieldKey);
				stepperEdit.setView(this.getView());
				e.setControl(stepperEdit);
			}
		});
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType mainEntityType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			// Properties are registered on a clone, and the clone is what gets handed to
			// setNewEntityType.
			newMainType = (MainEntityType) mainEntityType.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
//		动态创建步进器字段，并添加到动态控件属性中
		JSONObject defaultParam = getLLMParam();
		// With no parameters, no new entity type is set, so the original type is used.
		if (defaultParam == null) {
			return;
		}
		MainEntityType finalNewMainType = newMainType;

		defaultParam.entrySet().forEach(entry -> {
			StepperProp prop = new StepperProp();
			String stepperfieldKey = "stepper_" + entry.getKey();
			prop.setName(stepperfieldKey);
			prop.setDisplayName(new LocaleString(ResManager.loadKDString("步进器", "GaiPromptStylePlugin2", systemType, new Object[0]) + entry.getKey()));
			// The steppers are not stored in the database; their values exist only in the form
			// model.
			prop.setDbIgnore(true);
			prop.setAlias("");

			finalNewMainType.registerSimpleProperty(prop);
		});
		e.setNewEntityType(newMainType);
	}

	/**
	 * Moves the max-tokens entry out of the given object into a one-entry object under the model's
	 * own key. It works only after setMaxTokensValue has recorded that key, and otherwise returns
	 * null and leaves the argument unchanged. Because it mutates its argument, callers pass a
	 * copy.
	 */
	private JSONObject getMaxTokensParam(JSONObject defaultParam) {
		if (defaultParam != null) {
			String maxTokensKey = mapMaxTokensKey.get("max_tokens");
			if (StringUtils.isNotEmpty(maxTokensKey)) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(maxTokensKey, defaultParam.get(maxTokensKey));
				defaultParam.remove(maxTokensKey);
				return jsonObject;
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * 设置最大回复长度参数
	 */
	private void setMaxTokensValue(JSONObject typeParam) {
		// An AtomicReference is used because the lambda below cannot assign a local variable.
		AtomicReference<JSONObject> maxTokensValue = new AtomicReference<>();
		typeParam.entrySet().forEach(entry -> {
			if (entry.getKey().equals("max_tokens")) {
				// The value under "max_tokens" is read as the model's own name for the parameter,
				// not as a number.
				String maxTokensKey = typeParam.get("max_tokens").toString();
				if (StringUtils.isNotEmpty(maxTokensKey)) {
//						设置默认值
					JSONObject jsonObjectValue = new JSONObject();
					jsonObjectValue.put("name", MAX_TOKENS_NAME);
					jsonObjectValue.put("min", "1024");
					jsonObjectValue.put("max", "1000000");
					jsonObjectValue.put("value", 4096);
					jsonObjectValue.put("stepvalue", 1024);
					// Ranger "3" makes createDynamicControl show the closed range [1024,1000000]
					// with a step of 1024.
					jsonObjectValue.put("ranger", "3");
					jsonObjectValue.put("desc", MAX_TOKENS_DESC);
					jsonObjectValue.put("title", MAX_TOKENS_TITLE);
					maxTokensValue.set(jsonObjectValue);
					mapMaxTokensKey.put("max_tokens", maxTokensKey);
				}
			}
		});
		if (maxTokensValue.get() != null) {
			String maxTokensKey = mapMaxTokensKey.get("max_tokens");
			if (StringUtils.isNotEmpty(maxTokensKey)) {
				// When the model's key differs, the "max_tokens" entry is dropped and the default
				// description is stored under the model's key. When the key is the same, the put
				// simply overwrites the entry in place.
				if (!maxTokensKey.equals("max_tokens")) {
					typeParam.remove("max_tokens");
				}
				typeParam.put(maxTokensKey, maxTokensValue.get());
			}
		}
	}

	private JSONObject getLLMParam() {
		// Without serviceNumber there are no parameters and every caller skips the dynamic fields.
		// When it is present, llmStyle and customstyle must be present too, since toString is
		// called on both.
		if (getView().getFormShowParameter().getCustomParam("serviceNumber") != null) {
//			通过自定义参数获取提示词模板的算法服务信息
			String serviceNumber = getView().getFormShowParameter().getCustomParam("serviceNumber").toString();
			String strllmStyle = getView().getFormShowParameter().getCustomParam("llmStyle").toString();
			String customStyle = getView().getFormShowParameter().getCustomParam("customstyle").toString();
			strllmStyle = strllmStyle.toLowerCase();
			// The cache key is the service number joined to the lower-cased style. For example,
			// "svc01" with "BALANCE" gives "svc01_balance".
			String key = String.format("%s_%s", serviceNumber, strllmStyle);
			if (map.get(key) != null) {
				return (JSONObject) map.get(key);
			} else {
				//            通过服务编码查询算法服务
				Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
				if (service == null || service.isEmpty()) {
					String msg = ResManager.loadKDString("语言模型对应的算法服务不存在。", "SimpleChatPlugin_1", "ai-gai-plugin", new Object[0]);
					throw new KDBizException(msg);
				}

				String llmNumber = (String) service.get("llm");
				//        根据编码解析语言模型
				LLM llm = LLM.parse(llmNumber);
				// An llm code that does not parse gives null, which is not cached, so the lookup
				// is repeated on every call.
				if (llm != null) {
					//            获取llm对应的执行器及风格参数
					LlmService helper = LlmServiceFactory.getExecutor(llm, false);
					LlmStyle llmStyle = LlmStyle.parse(strllmStyle);
					JSONObject typeParam = null;
					// CUSTOM starts from the BALANCE parameters and then overlays the caller's
					// values. For example, customstyle {"temperature":0.3} sets that entry's
					// "value" to 0.3, while keys that typeParam lacks are ignored.
					if (llmStyle == LlmStyle.CUSTOM) {
						llmStyle = LlmStyle.BALANCE;
						typeParam = helper.getTypeParam(llmStyle);
						setMaxTokensValue(typeParam);
//						如果自定义参数不为空，则使用自定义参数值
						if (StringUtils.isNotEmpty(customStyle)) {
							JSONObject customJsonObject = JSON.parseObject(customStyle);
//							将typeParam和customJsonObject的相同的key的值进行替换
							typeParam.entrySet().forEach(entry -> {
								if (customJsonObject.containsKey(entry.getKey())) {
									BigDecimal newValue = customJsonObject.getBigDecimal(entry.getKey());
									JSONObject value = (JSONObject) entry.getValue();
									value.put("value", newValue);
								}
							});
						}

					} else {
						typeParam = helper.getTypeParam(llmStyle);
						setMaxTokensValue(typeParam);
					}
					// The cached object is the one later callers receive, so anything that removes
					// entries must work on a copy.
					map.put(key, typeParam);
					return typeParam;
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Builds a column panel with one row per parameter: a fixed-width label whose hover tip shows
	 * the description plus the value range, and a stepper beside it. The built panel is then
	 * inserted at the top of the given container and the new items are indexed in the view.
	 */
	private void createDynamicControl(JSONObject defaultParam, Container flex_container) {
		FlexPanelAp containerAp = new FlexPanelAp();
		containerAp.setId(flex_container.getKey() + "ap");
		containerAp.setKey(flex_container.getKey() + "ap");
		//		是否可压缩0:否，1:可以
		containerAp.setShrink(0);
//		是否可扩展0:否，1:可以
		containerAp.setGrow(1);
		containerAp.setDirection("column");
		containerAp.setWrap(true);
		containerAp.setAlignItems("flex-start");
		containerAp.setJustifyContent("flex-start");
		containerAp.setWidth(new LocaleString("100%"));

		if (defaultParam != null) {
			defaultParam.entrySet().forEach(entry -> {
				JSONObject jsonValue = (JSONObject) entry.getValue();
				String min = jsonValue.getString("min");
				String max = jsonValue.getString("max");
				String ranger = jsonValue.getString("ranger");
//				根据ranger的取值，生成不同的数值范围，例如min=0，max=1，ranger=1,则生成的数值范围为（0,1]
				String dataScopeFormat = "%s%s,%s%s";
				String dataScope = "";
				// Any ranger outside "0" to "3" leaves dataScope empty, so the tip shows only the
				// description and the stepper gets no range.
				switch (ranger) {
					case "0":
						dataScope = String.format(dataScopeFormat, '(', min, max, ')');
						break;
					case "1":
						dataScope = String.format(dataScopeFormat, '(', min, max, ']');
						break;
					case "2":
						dataScope = String.format(dataScopeFormat, '[', min, max, ')');
						break;
					case "3":
						dataScope = String.format(dataScopeFormat, '[', min, max, ']');
						break;
				}

				FlexPanelAp panelAp = new FlexPanelAp();
				panelAp.setId("panelap_" + entry.getKey());
				panelAp.setKey("panelap_" + entry.getKey());
				//				是否可压缩0:否，1:可以
				panelAp.setShrink(0);
//				是否可扩展0:否，1:可以
				panelAp.setGrow(0);
				panelAp.setDirection("row");
				panelAp.setAlignItems("left");
				panelAp.setAlignContent("left");
				panelAp.setJustifyContent("left");
				panelAp.setWidth(new LocaleString("100%"));

				FlexPanelAp flexPanelAp = new FlexPanelAp();
				flexPanelAp.setId("flexPanelAp" + entry.getKey());
				flexPanelAp.setKey("flexPanelAp" + entry.getKey());
				flexPanelAp.setGrow(0);
				Style style = new Style();
//				设置顶部内边距
				Padding padding = new Padding();
				padding.setTop("8px");
				style.setPadding(padding);
				flexPanelAp.setStyle(style);
				flexPanelAp.setWidth(new LocaleString("150px"));
				LabelAp labelAp = new LabelAp();
				labelAp.setId("labelap_" + entry.getKey());
				labelAp.setKey("labelap_" + entry.getKey());
				labelAp.setAutoTextWrap(true);
				labelAp.setName(new LocaleString(jsonValue.getString("name")));
				Tips tips = new Tips();
				tips.setTitle(new LocaleString(jsonValue.getString("title")));
				// The range is appended straight after the description. For the default max
				// tokens, for example, the tip ends with "[1024,1000000]".
				tips.setContent(new LocaleString(jsonValue.getString("desc") + dataScope));
//				鼠标移动到label控件上信息提示触发
				tips.setTriggerType("hover");
				tips.setType("text");
				labelAp.setCtlTips(tips);
				labelAp.setFontSize(12);
				labelAp.setWidth(new LocaleString("auto"));
				labelAp.setTextAlign("left");
				flexPanelAp.getItems().add(labelAp);

				panelAp.getItems().add(flexPanelAp);

				String stepKey = "stepper_" + entry.getKey();
				StepperField stepperField = new StepperField();
				stepperField.setName(new LocaleString(stepKey));
				stepperField.setId(stepKey);
				stepperField.setKey(stepKey);
				stepperField.setScale(2);
				stepperField.setStepperStyle(2);
				stepperField.setDataScope(dataScope);
				// A parameter with stepvalue becomes an integer stepper using that step, and one
				// without becomes a decimal stepper stepping 0.01. setControlDefaultValue and
				// click use the same test to choose scale 0 or 2.
				if (jsonValue.getString("stepvalue") != null) {
					//					步进器值类型 整数、小数 0:整数，1:小数
					stepperField.setStepValue(new BigDecimal(jsonValue.getString("stepvalue")));
					stepperField.setStepperValueType(0);
				} else {
					stepperField.setStepValue(BigDecimal.valueOf(0.01));
					stepperField.setStepperValueType(1);
				}

//				创建FieldAp，并将stepperField设置为它的字段
				FieldAp fieldAp = new FieldAp();
				fieldAp.setField(stepperField);
				String fieldapKey = "stepper_" + entry.getKey();
				fieldAp.setId(fieldapKey);
				fieldAp.setKey(fieldapKey);
				fieldAp.setMask("#");
				fieldAp.setWidth(new LocaleString("150px"));
				fieldAp.setHeight(new LocaleString("30px"));
				panelAp.getItems().add(fieldAp);

				containerAp.getItems().add(panelAp);
			});
			List<Map<String, Object>> itemMaps = new ArrayList<>(8);
			// Adds the runtime items on the server side, inserts the panel's control definition at
			// position 0, and indexes the new items in the view.
			flex_container.getItems().addAll(((Container) containerAp.buildRuntimeControl()).getItems());
			flex_container.setView(this.getView());
			itemMaps.add(containerAp.createControl());
			flex_container.insertControls(0, itemMaps);
			this.getView().createControlIndex(flex_container.getItems());
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
//		动态创建控件
		JSONObject defaultParam = getLLMParam();
        if(defaultParam==null){
            return;
        }
		// The copy exists because getMaxTokensParam removes the max-tokens entry, while click
		// still needs every key in the cached object.
		JSONObject cloneParam = (JSONObject) defaultParam.clone();
		JSONObject maxTokenParam = getMaxTokensParam(cloneParam);

		Container flexContainer2 = getControl("flex_container2");
		// Max tokens gets its own container only when setMaxTokensValue recorded a key for it;
		// otherwise it is simply not split out.
		if (maxTokenParam != null) {
			createDynamicControl(maxTokenParam, flexContainer2);
//				控件创建好后，为其赋初值
			setControlDefaultValue(maxTokenParam);
		}

		Container flexContainer1 = getControl("flex_container1");
		createDynamicControl(cloneParam, flexContainer1);
//			控件创建好后，为其赋初值
		setControlDefaultValue(cloneParam);
	}

	private void setControlDefaultValue(JSONObject jsonObject) {
		jsonObject.entrySet().forEach(entry -> {
			String key = "stepper_" + entry.getKey();
			JSONObject jsonValue = (JSONObject) entry.getValue();
			// Integer steppers get scale 0 and decimal ones scale 2, rounded half up. For example,
			// a value of 0.755 with no stepvalue becomes 0.76, and 4096 with a stepvalue stays
			// 4096.
			int scale = 2;
			if (jsonValue.getString("stepvalue") != null) {
				scale = 0;
			}
			BigDecimal value = new BigDecimal(jsonValue.getString("value"));
			value = value.setScale(scale, RoundingMode.HALF_UP);
			this.getModel().setValue(key, value);
		});
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turns off the unsaved-change check, so edits to the steppers never trigger a prompt on
		// close.
		e.setCheckDataChange(false);
	}

	@Override
	public void click(EventObject evt) {
		Button source = (Button) evt.getSource();
		if (source.getKey().equals(BUTTON_OK)) {
			// This local map shadows the cache field and holds only the values to return.
			Map<String, Object> map = new HashMap<>(16);
			JSONObject defaultParam = getLLMParam();
			if (defaultParam != null) {
				defaultParam.entrySet().forEach(entry -> {
					String key = "stepper_" + entry.getKey();
					int scale = 2;
					if (((JSONObject) entry.getValue()).getString("stepvalue") != null) {
						scale = 0;
					}
					// Each stepper must hold a value, which setControlDefaultValue provides. For
					// example, 0.756 on a decimal stepper is returned as 0.76.
					BigDecimal value = new BigDecimal(this.getModel().getValue(key).toString());
					value = value.setScale(scale, RoundingMode.HALF_UP);
					map.put(entry.getKey(), value);
				});
			}
			// The returned keys are the bare parameter names without the "stepper_" prefix,
			// matching the keys getLLMParam compares customstyle against.
			this.getView().returnDataToParent(JSON.parseObject(SerializationUtils.toJsonString(map)));
			this.getView().close();
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BUTTON_OK);
	}
}
