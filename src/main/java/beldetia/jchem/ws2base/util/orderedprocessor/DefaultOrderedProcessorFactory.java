package beldetia.jchem.ws2base.util.orderedprocessor;

import beldetia.jchem.ws2base.util.ParallelProcessor;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.AbstractIterator;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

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
        return new OrderedProcessor<R, T, C>() {
            @Override
            public Iterator<BatchResult<R>> createBufferedProcessorBatch(final Iterator<? extends T> input, final C context) {
                return new AbstractIterator<BatchResult<R>>() {
                    private final Deque<Task<R, T, C>> buffer = new ArrayDeque<>();

                    @Override
                    protected BatchResult<R> computeNext() {
                        while (buffer.size() < BUFFER_SIZE && input.hasNext()) {
                            Task<R, T, C> task = new Task<>(processor, input.next(), context);
                            try {
                                executor.execute(task);
                            } catch (RejectedExecutionException e) {
                                // left for the consuming thread
                            }
                            buffer.add(task);
                        }
                        Task<R, T, C> next = buffer.poll();
                        return next == null ? endOfData() : next.await(timeout, timeUnit);
                    }
                };
            }
        };
    }

    /**
     * One item's work, run once by whichever thread claims it first.
     */
    private static final class Task<R, T, C> implements Runnable {
        private final ParallelProcessor.Processor<R, T, C> processor;
        private final T item;
        private final C context;
        private final AtomicBoolean claimed = new AtomicBoolean();
        private final SettableFuture<R> result = SettableFuture.create();

        Task(ParallelProcessor.Processor<R, T, C> processor, T item, C context) {
            this.processor = processor;
            this.item = item;
            this.context = context;
        }

        @Override
        public void run() {
            if (claimed.compareAndSet(false, true)) {
                try {
                    result.set(processor.process(item, context));
                } catch (Exception e) {
                    result.setException(e);
                } catch (Error e) {
                    result.setException(e);
                    throw e;
                }
            }
        }

        BatchResult<R> await(long timeout, TimeUnit timeUnit) {
            run();
            try {
                return BatchResult.success(result.get(timeout, timeUnit));
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                return BatchResult.failure(cause instanceof Exception ? (Exception) cause : e);
            } catch (TimeoutException e) {
                return BatchResult.failure(new TimeoutException("Processing took longer than " + timeout + " " + timeUnit + ": " + item));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return BatchResult.failure(e);
            }
        }
    }
}
