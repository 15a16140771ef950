// Stand-in for the host's search-click listener of a filter container.
package kd.bos.form.control.events;

public interface SearchClickListener {
    default void click(SearchClickEvent evt) {
    }
}
