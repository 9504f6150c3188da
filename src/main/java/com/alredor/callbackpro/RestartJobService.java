package com.alredor.callbackpro;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * JobScheduler backup (below API 31) that CallbackService.scheduleBackupJob names: restarts the
 * service the way ServiceRestartReceiver does, then finishes.
 */
public final class RestartJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new ServiceRestartReceiver().onReceive(this, new Intent());
        // The restart request is made synchronously, so the job is already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
