// Stand-in for the host's clickable-control interface (the host spells it with one p).
package kd.bos.form.control.events;

public interface ISuportClick {
    void addClickListener(ClickListener listener);
}
