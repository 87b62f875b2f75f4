/*
 * Checks that a PriorityThreadPoolExecutor in lifo order runs queued SupportAsyncTasks normal
 * before low, and the newest first within a priority. A task cancelled while queued never runs. It
 * also checks that onPostExecute runs on the main thread, and only for tasks not cancelled. ran
 * records the order of background work, and posted records the order of results on the main
 * thread.
 */
package com.rallavan.util.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallavan.util.http.SupportAsyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriorityThreadPoolExecutorTest {

    private final List<String> ran = new CopyOnWriteArrayList<>();
    private final List<String> posted = new CopyOnWriteArrayList<>();

    /**
     * onPostExecute asserts it is on the main looper's thread. A failure there would surface while
     * the test idles the looper.
     */
    private SupportAsyncTask<Void, Void, String> task(final String name, final Priority priority) {
        return new SupportAsyncTask<Void, Void, String>(priority) {
            @Override
            protected String doInBackground(Void... params) {
                ran.add(name);
                return name;
            }

            @Override
            protected void onPostExecute(String result) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                posted.add(result);
            }
        };
    }

    @Test
    public void normalTasksRunBeforeALowOneQueuedEarlierNewestFirstAndACancelledOneNever()
            throws Exception {
        PriorityThreadPoolExecutor executor = new PriorityThreadPoolExecutor(1, 1L, 4, QueueOrder.lifo);
        final CountDownLatch gate = new CountDownLatch(1);
        // This runnable holds the worker until the gate opens. The four tasks below are therefore
        // all queued before any of them can start.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        task("low", Priority.low).executeOnExecutorCustom(executor);
        task("first", Priority.normal).executeOnExecutorCustom(executor);
        task("second", Priority.normal).executeOnExecutorCustom(executor);
        // The task is cancelled while still queued, so its name never reaches ran.
        task("cancelled", Priority.normal).executeOnExecutorCustom(executor).cancel(true);
        gate.countDown();

        // Polls for up to about 5 s and idles the main looper each time, so queued onPostExecute
        // calls get to run.
        for (int i = 0; i < 500 && posted.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Queued in the order low, first, second, cancelled. The normal tasks go ahead of low and
        // newest first: second, then first. The cancelled task is skipped, and low comes last.
        assertEquals(Arrays.asList("second", "first", "low"), ran);
        assertEquals(ran, posted);
        executor.shutdown();
    }

    @Test
    public void aTaskCancelledAfterItsBackgroundWorkNeverReachesOnPostExecute() throws Exception {
        PriorityThreadPoolExecutor executor = new PriorityThreadPoolExecutor(1, 1L, 4, QueueOrder.lifo);
        SupportAsyncTask<Void, Void, String> late = task("late", Priority.normal).executeOnExecutorCustom(executor);
        for (int i = 0; i < 500 && ran.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Shutdown and awaitTermination make sure the background work has completed before the
        // cancel.
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        // The main looper has not been idled since the task finished, so the cancel happens before
        // onPostExecute could run. posted stays empty after idling.
        late.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("late"), ran);
        assertTrue(posted.isEmpty());
    }
}
