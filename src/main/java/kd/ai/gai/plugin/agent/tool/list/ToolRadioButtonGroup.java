/*
 * Keeps a list of radio buttons and the key of the selected one. Setting the current key walks the
 * buttons and sets each one's checked flag to whether its key equals that key, so only buttons
 * with the matching key stay checked. Adding buttons that are already checked moves the selection
 * to them. updateControlMetadata pushes each button's control description to a form view under
 * that button's key.
 */
package kd.ai.gai.plugin.agent.tool.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class ToolRadioButtonGroup {

    private String currentCheckButtonKey;

    private List<ToolRadioButtonAp> buttonApList;

    public String getCurrentCheckButtonKey() {
        return currentCheckButtonKey;
    }

    /**
     * A key that matches no button, or null, still gets stored but leaves every button unchecked.
     */
    public void setCurrentCheckButtonKey(String currentCheckButtonKey) {
        this.currentCheckButtonKey = currentCheckButtonKey;

        List<ToolRadioButtonAp> radioButtonApList = getButtonApList();

        for(ToolRadioButtonAp buttonAp:radioButtonApList){
            buttonAp.setChecked(buttonAp.getKey().equals(currentCheckButtonKey)) ;
        }

    }
    /**
     * Marks the buttons of the given list rather than this group's own list. The stored key
     * changes either way.
     */
    public void setCurrentCheckButtonKey(String currentCheckButtonKey,List<ToolRadioButtonAp> radioButtonApList) {
        this.currentCheckButtonKey = currentCheckButtonKey;


        for(ToolRadioButtonAp buttonAp:radioButtonApList){
            buttonAp.setChecked(buttonAp.getKey().equals(currentCheckButtonKey)) ;
        }

    }

    public List<ToolRadioButtonAp> getButtonApList() {
        if(buttonApList==null){
            buttonApList=new ArrayList<>(1);
        }
        return buttonApList;
    }


    /**
     * A checked button becomes the current one and unchecks every button added before it. An
     * unchecked button leaves the selection alone.
     */
    public void addButton(ToolRadioButtonAp buttonAp){
        getButtonApList().add(buttonAp);
        if(buttonAp.isChecked()){
            setCurrentCheckButtonKey(buttonAp.getKey());
        }
    }

    /**
     * When several incoming buttons are checked, the last one wins. For X (checked), Y, Z
     * (checked), the current key becomes Z's and X ends up unchecked. Duplicates are appended
     * without any check.
     */
    public void addButtons(List<ToolRadioButtonAp> buttonAps){
        getButtonApList().addAll(buttonAps);

        ToolRadioButtonAp lastCheckedAp = null;
        for(ToolRadioButtonAp buttonAp:buttonAps){
            if(buttonAp.isChecked()){
                lastCheckedAp = buttonAp;
            }
        }
        if(lastCheckedAp != null){
            setCurrentCheckButtonKey(lastCheckedAp.getKey());
        }

    }

    public void addButton(String key, LocaleString name, String operateKey){
        ToolRadioButtonAp  buttonAp=new ToolRadioButtonAp( key, name,  operateKey);
        addButton(buttonAp);
    }


    /**
     * Sends one metadata update per button, addressed by the button's key, using the map from
     * createControl.
     */
    public void updateControlMetadata(IFormView view){
        List<ToolRadioButtonAp> radioButtonApList=getButtonApList();

        for(ToolRadioButtonAp radioButtonAp:radioButtonApList){
            Map<String, Object> map= radioButtonAp.createControl();
            view.updateControlMetadata(radioButtonAp.getKey(),map);
        }
    }



    /**
     * Reads the buttons of the given group, not this one, so this group's list and key play no
     * part.
     */
    public void updateControlMetadata(IFormView view, ToolRadioButtonGroup radioButtonGroup){
        List<ToolRadioButtonAp> radioButtonApList=radioButtonGroup.getButtonApList();

        for(ToolRadioButtonAp radioButtonAp:radioButtonApList){
            Map<String, Object> map= radioButtonAp.createControl();
            view.updateControlMetadata(radioButtonAp.getKey(),map);
        }
    }




}
