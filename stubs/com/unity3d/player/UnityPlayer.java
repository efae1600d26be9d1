package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view: it runs no game, it only keeps what the
 * activity told it, so that a run can see it.
 */
public class UnityPlayer extends View {
    /** The activity intent's "unity" extra when the player was made. */
    public final String commandLine;
    /** Each call in order: "start", "resume", "pause", "lowMemory", "focus:true", ... */
    public final List<String> calls = new ArrayList<>();
    public final List<InputEvent> events = new ArrayList<>();
    public Configuration configuration;

    public UnityPlayer(Activity activity) {
        super(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);
        commandLine = activity.getIntent().getStringExtra("unity");
    }

    public void destroy() { calls.add("destroy"); }
    public void pause() { calls.add("pause"); }
    public void resume() { calls.add("resume"); }
    public void start() { calls.add("start"); }
    public void stop() { calls.add("stop"); }
    public void lowMemory() { calls.add("lowMemory"); }
    public void windowFocusChanged(boolean hasFocus) { calls.add("focus:" + hasFocus); }

    public void configurationChanged(Configuration newConfig) {
        calls.add("configurationChanged");
        configuration = newConfig;
    }

    public boolean injectEvent(InputEvent event) {
        events.add(event);
        // Always true; Unity's player hands the event to the engine.
        return true;
    }
}
