/*
 * Builds the CSS for a list of navigation cards. Fixed base rules apply to all cards, and per-row
 * rules hide unconfigured buttons or the whole button bar. Rules accumulate, so getStyle returns
 * everything added so far.
 */
package kd.ai.gai.plugin.card;

class CardCustomStyle {

    private StringBuilder sbStyle;

    public CardCustomStyle() {
        sbStyle = new StringBuilder();
        sbStyle.append("${ opacity: 0.8;background: #F2F7FF; }\n");
        sbStyle.append("$:hover { background:white; }\n");
        sbStyle.append("$:hover >div:first-child { color:#256EF5; }\n");
    }

    public String getStyle() {
        return sbStyle.toString();
    }

    public void setCardRowStyle(int rowIndex, NavigationCardData data) {
       if (data.isNeedShowButton()) {
            //隐藏未配置动作的按钮
            NavigationButtonKey[] buttonKeys = NavigationButtonKey.values();
            for(NavigationButtonKey key : buttonKeys) {
                if (data.getButtonAction(key) == null) {
                    // rowIndex is zero-based and CSS nth-child is one-based, so row 0 targets
                    // nth-child(1); the key's id selects the button position.
                    sbStyle.append(String.format("$:nth-child(%s) >div:last-child>:nth-child(%s) {display: none;}\n", rowIndex + 1, key.getId()));
                }
            }
        } else {
            //不显示按钮栏
            sbStyle.append(String.format("$:nth-child(%s) >div:last-child { visibility:hidden; }\n", rowIndex + 1));
        }
    }


}
