// Stand-in for the host's tree node label: a coloured tag shown beside a tree node's text.
package kd.bos.entity.tree;

import java.io.Serializable;

public class TreeNodeLabel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String label;
    private String color;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
