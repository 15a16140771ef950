/*
 * Renders a radio button as a pill-shaped control whose inline style follows its checked flag.
 * getCustomeStyles picks one of two fixed CSS blocks and passes it through
 * CustomStyle.styleToCustomStyle. Nothing is cached, so a change to the checked state shows the
 * next time the styles are read.
 */
package kd.ai.gai.plugin.agent.tool.list;

import kd.ai.gai.plugin.control.CustomStyle;
import kd.ai.gai.plugin.control.RadioButtonAp;
import kd.bos.dataentity.entity.LocaleString;

public class ToolRadioButtonAp extends RadioButtonAp {

    public ToolRadioButtonAp(String key, LocaleString name, String operateKey) {
        super(key, name, operateKey);
    }

    @Override
    public String getCustomeStyles(){

        if(isChecked()){
            return getCheckedCustomStyle();
        }else{
            return  getUnCheckedCustomStyle();
        }
    }

    private String getCheckedCustomStyle() {

            StringBuilder cssStyle=new StringBuilder();
            // Checked look: a 2px border and text in the theme-color variable. The 28 by 76 px
            // size, 16px radius and 16px right margin are the same as in the unchecked style.
            cssStyle.append("${\n" +
                "    height: 28px;\n" +
                "    width: 76px;\n" +
                "    border: 2px solid var(--theme-color);\n" +
                "    border-radius: 16px;\n" +
                "    color: var(--theme-color);\n" +
                "    font-family: PingFangSC-Regular;\n" +
                "    font-size: 14px !important;\n" +
                "    letter-spacing: 0;\n" +
                "    text-align: center;\n" +
                "    line-height: 21px;\n" +
                "    font-weight: 400;\n" +
                "    margin-right:16px;\n" +
                "}");


        return CustomStyle.styleToCustomStyle(cssStyle.toString());
    }

    private String getUnCheckedCustomStyle(){
        StringBuilder cssStyle=new StringBuilder();

        // Unchecked look: a white background, no border, and dark text forced with !important.
        cssStyle.append("${\n" +
                "    height: 28px;\n" +
                "    width: 76px;\n" +
                "    background: #FFFFFF;\n" +
                "    border-radius: 16px;\n" +
                "    font-family: PingFangSC-Regular;\n" +
                "    font-size: 14px !important;\n" +
                "    color: #212121 !important;\n" +
                "    letter-spacing: 0;\n" +
                "    text-align: center;\n" +
                "    line-height: 21px;\n" +
                "    font-weight: 400;\n" +
                "    border: none;\n" +
                "    margin-right:16px;\n" +
                "}");
        return  CustomStyle.styleToCustomStyle(cssStyle.toString());
    }
}
