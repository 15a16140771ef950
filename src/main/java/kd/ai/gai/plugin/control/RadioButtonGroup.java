/*
 * Holds an ordered list of RadioButtonAp buttons and the key of the current selection, and keeps
 * the buttons' checked flags in line with that key. Choosing a key checks every button whose key
 * equals it and unchecks the rest. updateControlMetadata then pushes each button's control
 * metadata to a form view, so it must run after a change for the page to show it.
 */
package kd.ai.gai.plugin.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/**
 * 仿单选组工具
 */
public class RadioButtonGroup {

    // 当前选中的按钮
    private String currentCheckButtonKey;

    private List<RadioButtonAp> buttonApList;

    public String getCurrentCheckButtonKey() {
        return currentCheckButtonKey;
    }

    /**
     * A null key unchecks every button, because no button key equals null.
     */
    public void setCurrentCheckButtonKey(String currentCheckButtonKey) {
        this.currentCheckButtonKey = currentCheckButtonKey;
        // 按钮选中状态
        List<RadioButtonAp> radioButtonApList = getButtonApList();
        for (RadioButtonAp buttonAp : radioButtonApList) {
            buttonAp.setChecked(buttonAp.getKey().equals(currentCheckButtonKey));
        }
    }

    public List<RadioButtonAp> getButtonApList() {
        if (buttonApList == null) {
            // The list is created on first use, so callers never get null.
            buttonApList = new ArrayList<RadioButtonAp>(1);
        }
        return buttonApList;
    }

    /**
     * A button that is already checked becomes the current one and unchecks the buttons added
     * before it. For example, adding A checked and then B checked leaves only B checked. An
     * unchecked button leaves the selection as it is.
     */
    public void addButton(RadioButtonAp buttonAp) {
        getButtonApList().add(buttonAp);
        if (buttonAp.isChecked()) {
            this.setCurrentCheckButtonKey(buttonAp.getKey());
        }
    }

    public void addButton(String key, LocaleString name, String operateKey) {
        RadioButtonAp buttonAp = new RadioButtonAp(key, name, operateKey);
        this.addButton(buttonAp);
    }

    /**
     * Sends one metadata update per button, keyed by the button's key and built from its state at
     * the time of the call.
     */
    public void updateControlMetadata(IFormView view) {
        List<RadioButtonAp> radioButtonApList = getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            Map<String, Object> map = radioButtonAp.createControl();
            view.updateControlMetadata(radioButtonAp.getKey(), map);
        }
    }

}
