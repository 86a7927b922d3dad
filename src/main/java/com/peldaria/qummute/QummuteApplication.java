package com.peldaria.qummute;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.peldaria.qummute.model.TrackMe;

/**
 * The app's process: sets up the background trip tracker before any screen or receiver runs, as
 * TrackMe.initialize requires. The tracker schedules its work with WorkManager; where no startup
 * provider has initialized WorkManager yet, it initializes on demand with this configuration.
 */
public class QummuteApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();

        TrackMe.get().initialize(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
