package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps futures findable by task id and lets finished ones age out. addTask stores a future as
 * pending and, at most once per minute, runs an expunge. The expunge moves pending futures that
 * report done to a done map, stamped with the time of the move. It then drops done entries older
 * than one minute. findTask looks in pending first, then in done.
 */
class Dmn1FutureTracker {

    private static class TimestampedTask {
        private final TaskId id;
        private final long timestamp;
        
        TimestampedTask(TaskId id) {
            this.id = id;
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    private static final long TIME_TO_LIVE_ON_DONE = 1 * 60 * 1000;
    
    private static final long EXPUNGE_PERIOD = 1 * 60 * 1000;
    
    private final Map<TaskId, DmnFuture<?>> tasks = new ConcurrentHashMap<TaskId, DmnFuture<?>>();
    private final Map<TaskId, DmnFuture<?>> doneTasks = new ConcurrentHashMap<TaskId, DmnFuture<?>>();
    private final Collection<TimestampedTask> doneAges = new LinkedBlockingQueue<TimestampedTask>();
    /**
     * Starts at zero, so the first addTask always runs an expunge.
     */
    private volatile long lastExpungeTime;
    
    public Dmn1FutureTracker() {
    }
    
    public void addTask(DmnFuture<?> future) {
        tasks.put(future.getTaskId(), future);
        maybeExpungeOld();
    }
    
    public DmnFuture<?> findTask(TaskId id) {
        DmnFuture<?> result = tasks.get(id);
        if (result == null) {
            result = doneTasks.get(id);
        }
        return result;
    }

    private void maybeExpungeOld() {
        // Expunging runs only from addTask; while no new tasks arrive, done futures stay in
        // memory.
        if (System.currentTimeMillis() - lastExpungeTime > EXPUNGE_PERIOD) {
            lastExpungeTime = System.currentTimeMillis();
            expungeOld();
        }
    }
    
    private void expungeOld() {
        // Move completed/errored tasks from pending to the done-list, and then expunge them at another time
        for (Iterator<DmnFuture<?>> iter = tasks.values().iterator(); iter.hasNext(); ) {
            DmnFuture<?> future = iter.next();
            if (future.isDone()) {
                TaskId id = future.getTaskId();
                doneTasks.put(id, future);
                // The timestamp records when the move happened, not when the future finished.
                doneAges.add(new TimestampedTask(id));
                tasks.remove(id);
            }
        }
        for (Iterator<TimestampedTask> iter = doneAges.iterator(); iter.hasNext(); ) {
            TimestampedTask task = iter.next();
            // Entries are added in time order, so the first young one ends the scan. For example,
            // a future moved at 0 s is dropped by an expunge at 61 s, since 61000 exceeds 60000,
            // but is kept by one at 59 s.
            if (System.currentTimeMillis() - task.timestamp > TIME_TO_LIVE_ON_DONE) {
                iter.remove();
                doneTasks.remove(task.id);
            } else {
                break;
            }
        }
    }
}
