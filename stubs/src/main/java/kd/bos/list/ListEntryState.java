// Stand-in for the host's list grid state: the page size and the current page of a list control.
package kd.bos.list;

public class ListEntryState {
    private int pageRows = 20;
    private int currentPageIndex = 1;

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    /** The current page, starting at 1. */
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }
}
