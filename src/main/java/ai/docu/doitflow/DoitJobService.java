/*
 * Runs a delegated-task sync pass when the system starts the scheduled job (DelegationSync.JOB_ID),
 * pauses the pass when the system stops the job, and re-arms the next run after finishing.
 */
package ai.docu.doitflow;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class DoitJobService extends JobService {
    private JobParameters current;

    @Override public boolean onStartJob(JobParameters parameters) {
        current = parameters;
        DelegationSync.runAsync(this, () -> {
            if (current == parameters) {
                current = null;
                jobFinished(parameters, false);
                DelegationSync.scheduleAfterJob(this);
            }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (current == parameters) current = null;
        DelegationSync.pauseJob();
        return true;
    }
}
