// Stand-in for the host's colour helper.
package kd.bos.form;

import java.awt.Color;

public class ColorUtils {
    public String toHexFromColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
