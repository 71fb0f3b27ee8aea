package beldetia.jchem.ws2base.util.orderedprocessor;

import beldetia.jchem.ws2base.util.ParallelProcessor;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.AbstractIterator;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Makes ordered processors that keep up to {@value #BUFFER_SIZE} items in work on the executor
 * and give each item at most the given time, once its result is the next one asked for. An item
 * that no executor thread has started by then is processed by the consuming thread itself, so a
 * busy or small executor slows the run down but does not fail it.
 */
public class DefaultOrderedProcessorFactory implements OrderedProcessorFactory {

    private static final int BUFFER_SIZE = 64;

    private final long timeout;
    private final TimeUnit timeUnit;

    public DefaultOrderedProcessorFactory(long timeout, TimeUnit timeUnit) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public <R, T, C> OrderedProcessor<R, T, C> newProcesor(final ListeningExecutorService executor,
            final ParallelProcessor.Processor<R, T, C> processor) {
        return (input, context) -> new AbstractIterator<BatchResult<R>>() {
            private final Deque<FutureTask<R>> buffer = new ArrayDeque<>();

            @Override
            protected BatchResult<R> computeNext() {
                while (buffer.size() < BUFFER_SIZE && input.hasNext()) {
                    T item = input.next();
                    FutureTask<R> task = new FutureTask<>(() -> processor.process(item, context));
                    try {
                        executor.execute(task);
                    } catch (RejectedExecutionException e) {
                        // left for the consuming thread
                    }
                    buffer.add(task);
                }
                FutureTask<R> next = buffer.poll();
                return next == null ? endOfData() : await(next);
            }
        };
    }

    /**
     * Runs the task here unless a thread has started it, and waits at most the timeout for its
     * result.
     */
    private <R> BatchResult<R> await(FutureTask<R> task) {
        task.run();
        try {
            return BatchResult.success(task.get(timeout, timeUnit));
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            return BatchResult.failure(cause instanceof Exception ? (Exception) cause : e);
        } catch (TimeoutException e) {
            return BatchResult.failure(new TimeoutException("Processing took longer than " + timeout + " " + timeUnit));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return BatchResult.failure(e);
        }
    }
}
