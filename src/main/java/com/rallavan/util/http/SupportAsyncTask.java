package com.rallavan.util.http;

import android.os.Handler;
import android.os.Looper;

import com.rallavan.util.threads.Priority;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * An AsyncTask that carries a Priority: doInBackground runs on the given executor, onPostExecute
 * on the main thread unless the task was cancelled first. On a PriorityThreadPoolExecutor a
 * waiting normal task is taken before a low one.
 */
public abstract class SupportAsyncTask<Params, Progress, Result>
{
    private final Priority priority;

    private FutureTask<Result> work;

    private volatile boolean cancelled;

    public SupportAsyncTask( Priority priority )
    {
        this.priority = priority;
    }

    protected abstract Result doInBackground( Params... params );

    protected void onPostExecute( Result result )
    {
    }

    /**
     * A task not yet run never runs; one that has run does not reach onPostExecute.
     */
    public final boolean cancel( boolean mayInterruptIfRunning )
    {
        // A task whose doInBackground has returned is done and cannot be cancelled as a
        // FutureTask, so its posted onPostExecute checks this flag too.
        cancelled = true;
        return work != null && work.cancel( mayInterruptIfRunning );
    }

    @SafeVarargs
    public final SupportAsyncTask<Params, Progress, Result> executeOnExecutorCustom( Executor executor, final Params... params )
    {
        work = new Work( new Callable<Result>() {
            public Result call()
            {
                return doInBackground( params );
            }
        } );
        executor.execute( work );
        return this;
    }

    private final class Work extends FutureTask<Result> implements Comparable<Object>
    {
        Work( Callable<Result> callable )
        {
            super( callable );
        }

        @Override
        protected void done()
        {
            if ( isCancelled() ) {
                return;
            }
            final Result result;
            try {
                result = get();
            }
            catch ( InterruptedException | ExecutionException e ) {
                throw new RuntimeException( "An error occurred while executing doInBackground()", e );
            }
            new Handler( Looper.getMainLooper() ).post( new Runnable() {
                public void run()
                {
                    if ( !cancelled ) {
                        onPostExecute( result );
                    }
                }
            } );
        }

        /** The higher priority comes first. */
        @Override
        public int compareTo( Object other )
        {
            return other instanceof SupportAsyncTask.Work ? ( ( SupportAsyncTask<?, ?, ?>.Work ) other ).priority().compareTo( priority ) : 0;
        }

        private Priority priority()
        {
            return priority;
        }
    }
}
