// Stand-in for the host's progress bar: while started, each poll of the client asks the listeners for the progress to show.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        record("progress started");
    }

    public void stop() {
        started = false;
        record("progress stopped");
    }

    /** The client polls a started bar: the listeners set the progress and text it shows. */
    public void poll() {
        if (!started) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this, percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        percent = evt.getProgress();
        record("progress " + percent + "%" + (evt.getText() == null ? "" : " " + evt.getText()));
    }
}
