// Stand-in for the host's combo field editor: keeps the items the page gives it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        record("items " + comboItems);
    }

    public void setDroppable(boolean droppable) {
        record("droppable " + droppable);
    }
}
