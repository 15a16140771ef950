package kd.ai.gai.core.domain.dto.agent.annotations;

import java.util.Map;

/**
 * A form the chat asks to open: the form, the record, its caption and how it shows.
 */
public class FormAnnotation {
    private String formId;
    /** The record to open, or null for a new one. */
    private String pkId;
    private String caption;
    /** A ShowType name; the default opens a new tab. */
    private String showType;
    private Map<String, Object> customParams;

    public FormAnnotation() {
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
