/*
 * Tests how the launch activity handles its UnityPlayer. The player must be built from the unity
 * extra, optionally rewritten by a subclass, hold focus, and receive the activity's lifecycle,
 * memory, configuration, focus and input calls in order. It records calls and events in lists that
 * the asserts compare whole.
 */
package com.obterex.launchactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obterex.sdk.utils.ContextUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DDUnityLaunchActivityTest {

    /**
     * Overrides the rewrite hook to append a marker, proving that the player gets the hook's
     * result rather than the raw extra.
     */
    public static class RewritingActivity extends DDUnityLaunchActivity {
        @Override
        protected String updateUnityCommandLineArguments(String cmdLine) {
            return cmdLine + " -rewritten";
        }
    }

    /**
     * With unity null no extra is added at all, which the second test uses for the missing case.
     */
    private static Intent launcher(Class<?> activity, String unity) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activity);
        return unity == null ? intent : intent.putExtra("unity", unity);
    }

    @Test
    public void launchBuildsFocusedPlayerAndPassesLifecycleAndEvents() {
        ActivityController<DDUnityLaunchActivity> controller =
                Robolectric.buildActivity(DDUnityLaunchActivity.class, launcher(DDUnityLaunchActivity.class, "-screen 1")).setup();
        DDUnityLaunchActivity activity = controller.get();
        UnityPlayer player = activity.mUnityPlayer;
        assertSame(activity, ContextUtils.getCurrentActivity());
        assertEquals("-screen 1", player.commandLine);
        // The player must be the focused view of the window.
        assertSame(player, activity.findViewById(android.R.id.content).getRootView().findFocus());

        // onLowMemory and the critical trim level each give one lowMemory call, while the
        // RUNNING_LOW level gives none, as the expected list shows.
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // Passes a copy so the assert can check that the player got this very object.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        activity.onConfigurationChanged(config);
        activity.onWindowFocusChanged(false);
        controller.pause().stop().destroy();
        // No focus:true entry is expected; only the explicit focus change is recorded.
        assertEquals(Arrays.asList("start", "resume", "lowMemory", "lowMemory", "configurationChanged",
                "focus:false", "pause", "stop", "destroy"), player.calls);
        assertSame(config, player.configuration);

        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // This constructor makes an ACTION_MULTIPLE event carrying the characters ab.
        KeyEvent multiple = new KeyEvent(now, "ab", 0, 0);
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 2, 0);
        MotionEvent generic = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, 2, 0);
        generic.setSource(InputDevice.SOURCE_MOUSE);
        // Each handler must report the event as handled and pass it on, and events keeps them in
        // arrival order.
        assertTrue(activity.dispatchKeyEvent(multiple));
        assertTrue(activity.onKeyDown(down.getKeyCode(), down));
        assertTrue(activity.onTouchEvent(touch));
        assertTrue(activity.onGenericMotionEvent(generic));
        assertEquals(Arrays.asList(multiple, down, touch, generic), player.events);
    }

    @Test
    public void playerIsMadeWithTheRewrittenExtraAndAMissingExtraStaysNull() {
        // Create alone is enough because the player exists after onCreate; -batchmode plus the
        // hook's suffix gives -batchmode -rewritten.
        RewritingActivity rewritten = Robolectric.buildActivity(RewritingActivity.class,
                launcher(RewritingActivity.class, "-batchmode")).create().get();
        assertEquals("-batchmode -rewritten", rewritten.mUnityPlayer.commandLine);
        DDUnityLaunchActivity plain = Robolectric.buildActivity(DDUnityLaunchActivity.class,
                launcher(DDUnityLaunchActivity.class, null)).create().get();
        // A missing extra gives null, not an empty command line.
        assertNull(plain.mUnityPlayer.commandLine);
    }
}
