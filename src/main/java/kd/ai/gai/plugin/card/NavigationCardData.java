/*
 * Holds a fixed catalog of four navigation cards. Each card has a display name, a localized
 * description, an optional action for the card itself, and any number of buttons whose actions and
 * labels sit in two maps keyed by NavigationButtonKey. The static list is filled on the first call
 * to getNavigationCardDataList, and every later call returns that same list instance, so all
 * callers share one set of card objects. Lookups by name go through that method, which builds the
 * catalog when needed. Button maps stay null until the first addButtonAction call, and the getters
 * turn that case into null, an empty label or false.
 */
package kd.ai.gai.plugin.card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.plugin.card.action.NavigationAction;
import kd.ai.gai.plugin.card.action.ShowBillAction;
import kd.ai.gai.plugin.card.action.ShowFormAction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;

class NavigationCardData {
    //导航卡片数据
    private static final List<NavigationCardData> navigationCardDataList = new ArrayList<>(4);
    //名称
    private String name;
    //描述
    private String desc;
    //卡片本身的操作
    private NavigationAction cardAction;
    //Map<功能按钮, 操作>
    private Map<NavigationButtonKey, NavigationAction> mapButtonActions;
    //Map<功能按钮, 名称>
    private Map<NavigationButtonKey, String> mapButtonNames;

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public void setCardAction(NavigationAction cardAction) {
        this.cardAction = cardAction;
    }

    public NavigationAction getCardAction() {
        return cardAction;
    }

    public NavigationCardData(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }


    /**
     * True only after at least one addButtonAction call; a card whose map was never created
     * reports no buttons.
     */
    public boolean isNeedShowButton() {
        return mapButtonActions != null && mapButtonActions.size() > 0;
    }

    public void addButtonAction(NavigationButtonKey key, String buttonName, NavigationAction navigationAction) {
        // Both maps are created on first use and written with the same key, so each action stays
        // paired with its label; adding an existing key again replaces both the earlier action and
        // its label.
        if (mapButtonActions == null)
            mapButtonActions = new HashMap<>(1);
        mapButtonActions.put(key, navigationAction);

        if (mapButtonNames == null)
            mapButtonNames = new HashMap<>(1);
        mapButtonNames.put(key, buttonName);
    }

    /**
     * Returns null both when no button was ever added and when this key has no entry.
     */
    public NavigationAction getButtonAction(NavigationButtonKey key) {
        if (mapButtonActions == null)
            return null;
        return mapButtonActions.getOrDefault(key, null);
    }

    /**
     * Returns null when the card has no buttons, and otherwise the card's own map rather than a
     * copy, so changes made through it affect the card.
     */
    public Map<NavigationButtonKey, NavigationAction> getAllButtonActions() {
        return mapButtonActions;
    }

    /**
     * A missing label comes back as an empty string, never null, whether the map is absent or the
     * key is unknown.
     */
    public String getButtonName(NavigationButtonKey key) {
        if (mapButtonNames == null)
            return "";
        return mapButtonNames.getOrDefault(key, "");
    }

    //构建并返回NavigationCardData对象
    public static synchronized List<NavigationCardData> getNavigationCardDataList() {
        // The check and the building both run under the class lock, so two concurrent first
        // callers cannot both see an empty list and add the cards twice; after the first build the
        // same four cards are returned unchanged.
        if (!navigationCardDataList.isEmpty())
            return navigationCardDataList;
        // 构建NavigationCardData元素
        NavigationCardData cardData = new NavigationCardData(
                "Assistant Builder",
                ResManager.loadKDString("新一代智能助手开发", "GaiCardNavigationPlugin_0", "ai-gai-plugin", new Object[0])
        );
        // The assistant card has one button, which opens a new bill of the assistant form in a new
        // main tab; a ShowBillAction built with two arguments opens in add-new status.
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE, ResManager.loadKDString("新增助手", "GaiCardNavigationPlugin_1", "ai-gai-plugin", new Object[0]), new ShowBillAction(GaiFormIdEnum.GAI_ASS.getId(), ShowType.MainNewTabPage));
        navigationCardDataList.add(cardData);

        // 第二个元素
        cardData = new NavigationCardData(
                "Agent Builder",
                ResManager.loadKDString("自主分析、规划并调用工具，完成复杂任务", "GaiCardNavigationPlugin_3", "ai-gai-plugin", new Object[0])
        );
        // The first agent button opens the agent base form as a modal dialog through
        // ShowFormAction, and the second opens a new gai_process bill in a new tab.
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE, ResManager.loadKDString("新增AI自主规划", "GaiCardNavigationPlugin_4", "ai-gai-plugin", new Object[0]), new ShowFormAction(GaiFormIdEnum.GAI_AGENT_BASE.getId(), ShowType.Modal));
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_TWO, ResManager.loadKDString("新增任务流编排", "GaiCardNavigationPlugin_7", "ai-gai-plugin", new Object[0]), new ShowBillAction("gai_process", ShowType.MainNewTabPage));
        navigationCardDataList.add(cardData);

        // 第三个元素
        cardData = new NavigationCardData(
                "Tool Builder",
                ResManager.loadKDString("灵活组装工具、任务流及提示词，输出稳定可控", "GaiCardNavigationPlugin_5", "ai-gai-plugin", new Object[0])
        );
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE, ResManager.loadKDString("新增工具", "GaiCardNavigationPlugin_6", "ai-gai-plugin", new Object[0]), new ShowBillAction("gai_tool", ShowType.MainNewTabPage));
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_TWO, ResManager.loadKDString("新增提示词", "GaiCardNavigationPlugin_8", "ai-gai-plugin", new Object[0]), new ShowBillAction("gai_prompt", ShowType.MainNewTabPage));
        navigationCardDataList.add(cardData);

        // 第四个元素
        cardData = new NavigationCardData(
                "Model Builder",
                ResManager.loadKDString("打造企业自己的大模型", "GaiCardNavigationPlugin_9", "ai-gai-plugin", new Object[0])
        );
        // This button opens no form; it only shows a coming-soon message on the view that
        // triggered it.
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE, ResManager.loadKDString("定制大模型", "GaiCardNavigationPlugin_10", "ai-gai-plugin", new Object[0]), new NavigationAction() {
            @Override
            public void operate(IFormView view) {
                view.showMessage(ResManager.loadKDString("功能开发中，敬请期待", "GaiCardNavigationPlugin_2", "ai-gai-plugin", new Object[0]), "", MessageTypes.ComingSoon);
            }
        });
        navigationCardDataList.add(cardData);

        return navigationCardDataList;
    }

    public static NavigationCardData getNavigationCardData(String name) {
        // Names are compared exactly and case-sensitively against the fixed card names, such as
        // "Tool Builder"; null comes back when none matches.
        List<NavigationCardData> cardDataList = getNavigationCardDataList();
        for (NavigationCardData data : cardDataList) {
            if (data.getName().equals(name))
                return data;
        }
        return null;
    }
}
