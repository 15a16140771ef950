// Stand-in for the host's flex panel metadata: a container laid out as a flex box.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

/**
 * Flex layout settings, each stored as a design property for the client map.
 */
public class FlexPanelAp extends ContainerAp {
    public void setShrink(int shrink) {
        put("shrink", shrink);
    }

    public void setGrow(int grow) {
        put("grow", grow);
    }

    public void setDirection(String direction) {
        put("direction", direction);
    }

    public void setWrap(boolean wrap) {
        put("wrap", wrap);
    }

    public void setAlignItems(String alignItems) {
        put("alignItems", alignItems);
    }

    public void setAlignContent(String alignContent) {
        put("alignContent", alignContent);
    }

    public void setJustifyContent(String justifyContent) {
        put("justifyContent", justifyContent);
    }
}
