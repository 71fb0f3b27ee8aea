/* Stand-in for the task monitor's progress data: a small working replacement. */
package beldetia.jchem.monitor.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Progress data of a background task: the percent done and the errors met so far. Every change
 * is reported to the task progress that holds this object, which notifies its listeners.
 * Subclasses report their own changes through {@link #changed()}.
 */
public class UpdatingProgress {
    private volatile double progress;
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by the holding TaskProgress; not serialized.
     */
    private transient volatile Runnable changeListener;

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
        changed();
    }

    /**
     * A read-only view; add errors with {@link #addError(String)}.
     */
    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    public void addError(String error) {
        errors.add(error);
        changed();
    }

    /**
     * Tells the holder that this data has changed.
     */
    protected void changed() {
        Runnable listener = changeListener;
        if (listener != null) {
            listener.run();
        }
    }

    void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }
}
