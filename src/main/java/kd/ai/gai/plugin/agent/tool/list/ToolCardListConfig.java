/*
 * Holds the setup of a tool card list: a localized title, toolbar items, and two radio-button
 * groups, one for filtering and one for tool grouping. Each key lookup scans its list in order and
 * returns the first item whose key equals the given key, or null when none matches.
 */
package kd.ai.gai.plugin.agent.tool.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.BarItemAp;

public class ToolCardListConfig implements Serializable {

    private LocaleString title;

    private List<BarItemAp> barItems;

    public ToolRadioButtonGroup filterRadioButtonGroup;

    public ToolRadioButtonGroup toolGroupButtonGroup;


    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    /**
     * Creates the list on first access, so callers can add to the returned list without a null
     * check. A list passed to setBarItems is used as given.
     */
    public List<BarItemAp> getBarItems() {
        if(barItems==null){
            this.barItems = new ArrayList<>();
        }
        return barItems;
    }

    public void setBarItems(List<BarItemAp> barItems) {
        this.barItems = barItems;
    }

    public ToolRadioButtonGroup getFilterRadioButtonGroup() {
        return filterRadioButtonGroup;
    }

    public void setFilterRadioButtonGroup(ToolRadioButtonGroup filterRadioButtonGroup) {
        this.filterRadioButtonGroup = filterRadioButtonGroup;
    }

    public ToolRadioButtonGroup getToolGroupButtonGroup() {
        return toolGroupButtonGroup;
    }

    public void setToolGroupButtonGroup(ToolRadioButtonGroup toolGroupButtonGroup) {
        this.toolGroupButtonGroup = toolGroupButtonGroup;
    }

    public BarItemAp getBarItem(String key){
        List<BarItemAp> barItemApList = getBarItems();
        for(BarItemAp barItemAp:barItemApList){
            if(barItemAp.getKey().equals(key)){
                return barItemAp;
            }
        }
        return null;
    }

    /**
     * Searches the filter group only. That group has to be set first, because unlike the bar items
     * it is not created on demand.
     */
    public ToolRadioButtonAp getRadioButton(String key){
        List<ToolRadioButtonAp> radioButtonApList = getFilterRadioButtonGroup().getButtonApList();
        for(ToolRadioButtonAp radioButtonAp:radioButtonApList){
            if(radioButtonAp.getKey().equals(key)){
                return radioButtonAp;
            }
        }
        return null;
    }

    /**
     * Same scan as getRadioButton but over the tool-group buttons. For two buttons that share a
     * key, the one added earlier is returned.
     */
    public ToolRadioButtonAp getToolGroupButton(String key){
        List<ToolRadioButtonAp>  radioButtonApList = getToolGroupButtonGroup().getButtonApList();
        for(ToolRadioButtonAp radioButtonAp:radioButtonApList){
            if(radioButtonAp.getKey().equals(key)){
                return radioButtonAp;
            }
        }
        return null;
    }


}
