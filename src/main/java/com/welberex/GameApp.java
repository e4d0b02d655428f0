/*
 * Creates one AudioSystem and one OpenFeintAPI per process in onCreate and exposes them through
 * static getters, which GameView uses for sound and score calls. Both getters return null until
 * onCreate has run.
 */
package com.welberex;

import android.app.Application;

import com.pelrovia.zge.AudioSystem;

public class GameApp extends Application {
    private static AudioSystem  mAudioSystem = null;
    private static OpenFeintAPI mOpenFeint = null;

    @Override
    public void onCreate() {
        super.onCreate();
        
        if ( mAudioSystem == null )
            mAudioSystem = new AudioSystem(this);

        if ( mOpenFeint == null )
            mOpenFeint = new OpenFeintAPI(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static AudioSystem getAudioSystem() {
        return mAudioSystem;
    }

    public static OpenFeintAPI getOpenFeintAPI() {
        return mOpenFeint;
    }
}
