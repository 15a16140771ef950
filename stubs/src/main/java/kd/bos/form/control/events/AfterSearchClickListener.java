// Stand-in for the host's after-search-click listener of a filter container.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    default void click(SearchClickEvent evt) {
    }
}
