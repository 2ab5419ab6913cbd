/*
 * Runs a list of tasks in parallel and returns their results in the same order as the input list.
 * Each call creates its own thread pool with one thread per task, waits for every result, and then
 * shuts the pool down.
 */
package fm.mystage.mytranscription.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class MultiThreadingProcessor<T> {

    @FunctionalInterface
    public interface Task<T> {
        T run();
    }

    public List<T> execute(List<Task<T>> tasks) throws InterruptedException, ExecutionException {
        List<T> results = new ArrayList<>();
        final int tasksSize = tasks.size();

        final List<FutureTask<T>> futures = Collections.synchronizedList(new ArrayList<FutureTask<T>>());

        // One thread per task. An empty list makes newFixedThreadPool throw
        // IllegalArgumentException.
        ExecutorService executor = Executors.newFixedThreadPool(tasksSize);
        for(Task<T> task : tasks){
            FutureTask<T> f = new FutureTask<>(() -> task.run());
            futures.add(f);
            executor.execute(f);
        }

        try {
            for (int i = 0; i < tasksSize; i++) {
                if (futures.size() >= i){
                    // get() blocks in submission order, so results line up with tasks. A task that
                    // throws surfaces as ExecutionException and stops collection at that point.
                    results.add(futures.get(i).get());
                }
            }
        } finally {
            // shutdown() lets tasks that are already running finish; it does not interrupt them,
            // even when collection failed.
            executor.shutdown();
        }
        return results;
    }

}
