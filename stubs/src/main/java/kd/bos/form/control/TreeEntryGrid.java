// Stand-in for the host's tree entry grid: an entry grid whose rows nest; expanding rows is recorded.
package kd.bos.form.control;

import java.util.Arrays;

public class TreeEntryGrid extends EntryGrid {
    public void expand(int row) {
        record("expand row " + row);
    }

    public void expand(int[] rows) {
        record("expand rows " + Arrays.toString(rows));
    }
}
