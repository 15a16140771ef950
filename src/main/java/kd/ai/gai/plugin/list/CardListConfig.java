/*
 * Holds the card list settings: the title, the toolbar items and the filter radio button group.
 * GaiListPlugin fills it, stores it as JSON in the page cache, and reads it back on later
 * requests, so every field must survive JSON serialization.
 */
package kd.ai.gai.plugin.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.plugin.control.RadioButtonAp;
import kd.ai.gai.plugin.control.RadioButtonGroup;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.BarItemAp;

public class CardListConfig implements Serializable {
    private LocaleString title;
    private List<BarItemAp> barItems;
    public RadioButtonGroup filterRadioButtonGroup;

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    /**
     * Creates an empty list on first access when none was set, so callers can add items without a
     * null check.
     */
    public List<BarItemAp> getBarItems() {
        if (barItems == null) {
            barItems = new ArrayList<>();
        }
        return barItems;
    }

    public void setBarItems(List<BarItemAp> barItems) {
        this.barItems = barItems;
    }

    public RadioButtonGroup getFilterRadioButtonGroup() {
        return filterRadioButtonGroup;
    }

    public void setFilterRadioButtonGroup(RadioButtonGroup filterRadioButtonGroup) {
        this.filterRadioButtonGroup = filterRadioButtonGroup;
    }

    /**
     * Scans the bar items in order and returns the first one whose key equals the given key, or
     * null when none matches.
     */
    public BarItemAp getBarItem(String key) {
        List<BarItemAp> barItemApList = getBarItems();
        for (BarItemAp barItemAp : barItemApList) {
            if (barItemAp.getKey().equals(key)) {
                return barItemAp;
            }
        }
        return null;
    }

    /**
     * Scans the filter group's buttons the same way: the first key match is returned, and null is
     * returned when none matches.
     */
    public RadioButtonAp getRadioButton(String key) {
        List<RadioButtonAp> radioButtonApList = getFilterRadioButtonGroup().getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            if (radioButtonAp.getKey().equals(key)) {
                return radioButtonAp;
            }
        }
        return null;
    }
}
