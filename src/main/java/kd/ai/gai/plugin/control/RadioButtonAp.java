/*
 * Describes one button of a radio-style group. It carries a checked flag and returns one of two
 * inline CSS blocks to match that flag. Both blocks go through CustomStyle.styleToCustomStyle, so
 * callers get the Base64 JSON form. RadioButtonGroup sets the flag, and getCustomeStyles reads it
 * on each call.
 */
package kd.ai.gai.plugin.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.ButtonAp;

public class RadioButtonAp extends ButtonAp {

    // 单选的选中状态
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Being private, it stops outside code from creating a button without a key, name and
     * operation key.
     */
    private RadioButtonAp() {
    }

    /**
     * The same key is used as both id and key, so the group's key comparisons also match the
     * control id. The checked flag starts false.
     */
    public RadioButtonAp(String key, LocaleString name, String operateKey) {
        this.setId(key);
        this.setKey(key);
        this.setName(name);
        this.setOperationKey(operateKey);
    }

    /**
     * The style is rebuilt on every call, so a change to checked shows up on the next read with no
     * other refresh.
     */
    public String getCustomeStyles() {
        if (checked) {
            return getCheckedCustomStyle();
        }
        return getUnCheckedCustomStyle();
    }

    /**
     * The checked look has a 2px border and text in the theme colour, a semibold font with weight
     * 600, and a stronger shadow.
     */
    private String getCheckedCustomStyle() {
        StringBuilder cssStyle = new StringBuilder();
        cssStyle.append("${\n" +
                "    height: 28px;\n" +
                "    width: 76px;\n" +
                "    background: #FFFFFF;\n" +
                "    border: 2px solid var(--theme-color);\n" +
                "    box-shadow: 0px 1px 8px 0px rgb(0 0 0 / 15%);\n" +
                "    border-radius: 16px;\n" +
                "    color: var(--theme-color);\n" +
                "    font-family: MicrosoftYaHeiSemibold;\n" +
                "    font-size: 14px;\n" +
                "    letter-spacing: 0;\n" +
                "    text-align: center;\n" +
                "    line-height: 21px;\n" +
                "    font-weight: 600;\n" +
                "    margin-right:16px;\n" +
                "}");
        return CustomStyle.styleToCustomStyle(cssStyle.toString());
    }

    /**
     * The unchecked look has grey text, no border, a regular font with weight 400 and a lighter
     * shadow. Height, width, radius, font size, line height and right margin are the same as in
     * the checked block.
     */
    private String getUnCheckedCustomStyle() {
        StringBuilder cssStyle = new StringBuilder();
        cssStyle.append("${\n" +
                "    height: 28px;\n" +
                "    width: 76px;\n" +
                "    background: #FFFFFF;\n" +
                "    box-shadow: 0px 2px 8px 0px rgb(0 0 0 / 8%);\n" +
                "    border-radius: 16px;\n" +
                "    font-family: MicrosoftYaHei;\n" +
                "    font-size: 14px;\n" +
                "    color: #666666;\n" +
                "    letter-spacing: 0;\n" +
                "    text-align: center;\n" +
                "    line-height: 21px;\n" +
                "    font-weight: 400;\n" +
                "    border: none;\n" +
                "    margin-right:16px;\n" +
                "}");
        return CustomStyle.styleToCustomStyle(cssStyle.toString());
    }
}
