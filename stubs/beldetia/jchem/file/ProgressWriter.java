/* Stand-in for the database engine's progress writer: progress counter plus message loggers. */
package beldetia.jchem.file;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the progress of a long database operation (for example a recalculation): a maximum, the
 * current progress, and messages that are passed on to the registered loggers. Subclasses observe
 * the progress by overriding {@link #setProgress(long)}; {@link #incProgress()} goes through it.
 */
public class ProgressWriter {

    public static final int SEVERITY_ERROR = 2;

    /**
     * Receives the messages of the operation.
     */
    public interface Logger {
        void addMessage(int severity, String message, Throwable t);
    }

    private final List<Logger> loggers = new CopyOnWriteArrayList<>();
    private volatile long maximum;
    private volatile long progress;

    public long getMaximum() {
        return maximum;
    }

    public void setMaximum(long maximum) {
        this.maximum = maximum;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long nv) {
        this.progress = nv;
    }

    public void incProgress() {
        setProgress(getProgress() + 1);
    }

    public void addLogger(Logger logger) {
        loggers.add(logger);
    }

    /**
     * Passes the message to every logger, in the order they were added.
     */
    public void addMessage(int severity, String message, Throwable t) {
        for (Logger logger : loggers) {
            logger.addMessage(severity, message, t);
        }
    }
}
