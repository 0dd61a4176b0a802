/*
 * Runs a chat sync pass when the system starts the scheduled job (ChatSync.JOB_ID), and pauses it
 * when the system stops the job.
 */
package ai.docu.doitflow;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class ChatJobService extends JobService {
    private JobParameters current;

    @Override public boolean onStartJob(JobParameters parameters) {
        current = parameters;
        ChatSync.jobStarted();
        ChatSync.runAsync(this, () -> {
            if (current == parameters) {
                current = null;
                jobFinished(parameters, false);
                ChatSync.jobEnded(this);
            }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (current == parameters) current = null;
        ChatSync.pause();
        return true;
    }
}
