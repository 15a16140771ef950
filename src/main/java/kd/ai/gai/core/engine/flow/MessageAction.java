/*
 * Holds a message node's settings as plain mutable properties: a variable list and two flags, each
 * read and written through its own getter and setter.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that shows a message to the user.
 */
public class MessageAction extends Action {

    private List<Var> varList = new ArrayList<>();
    private boolean replaceLastMessage;
    private boolean saveMessage;

    public List<Var> getVarList() {
        return varList;
    }

    /**
     * Stores the given list itself, not a copy, so the caller's later changes show here; a null
     * argument is kept as null.
     */
    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public boolean isReplaceLastMessage() {
        return replaceLastMessage;
    }

    public void setReplaceLastMessage(boolean replaceLastMessage) {
        this.replaceLastMessage = replaceLastMessage;
    }

    public boolean isSaveMessage() {
        return saveMessage;
    }

    public void setSaveMessage(boolean saveMessage) {
        this.saveMessage = saveMessage;
    }
}
