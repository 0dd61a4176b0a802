/*
 * Runs the transcription queue when the system starts the scheduled job, and finishes the job only
 * for the same parameters it was started with.
 */
package ai.docu.doitflow;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the memory transcription queue as a scheduled job. */
public final class MemoryPipelineJobService extends JobService {
    private JobParameters current;

    @Override public boolean onStartJob(JobParameters parameters) {
        current = parameters;
        // true tells the system work continues on another thread; the completion ends the job
        // without a system retry and leaves rescheduling to MemoryPipeline.
        MemoryPipeline.start(this, reschedule -> {
            // After onStopJob cleared current, a late completion does nothing, so jobFinished is
            // never called for a stopped job.
            if (current == parameters) {
                current = null;
                jobFinished(parameters, false);
                if (reschedule) MemoryPipeline.scheduleAfterJob(this);
            }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (current == parameters) current = null;
        MemoryPipeline.cancelCurrent();
        // Cancels the shared run and returns true, asking the system to retry the job later.
        return true;
    }
}
