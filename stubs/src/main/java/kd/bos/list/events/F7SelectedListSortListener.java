// Stand-in for the host's selected-list sort listener.
package kd.bos.list.events;

public interface F7SelectedListSortListener {
    void sort(F7SelectedListSortEvent evt);
}
