/*
 * Uses real time: idleFor sleeps in one-second steps while idling the main looper, so the single
 * test runs for about 10 min 45 s, with the version file on the mirror changed between the two
 * games' checks.
 */
package com.jalsavia.reborn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** La comprobación espera sus diez minutos: dos juegos arrancados con 30 s de
 *  diferencia leen, uno, una respuesta mala y, el otro, una versión nueva. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule public final Mirror mirror = new Mirror();

    /**
     * Idles the main looper about once per real second for millis, then once more, so results
     * posted from the checker threads are run.
     */
    private static void idleFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionOnTheMirrorShowsAToastAndABadAnswerIsSilent() throws Exception {
        mirror.put("descargas/android_version.json", "{versionCode:");
        ActivityController<MuActivity> first = MuActivityTest.startFromLauncher(mirror);
        idleFor(30 * 1000L);
        ActivityController<MuActivity> second = MuActivityTest.startFromLauncher(mirror);

        // Counted from the first start, the second game starts at 30 s and this wait ends at 615
        // s, after the first game's check at 600 s has read "{versionCode:" silently.
        idleFor(10 * 60 * 1000L - 15 * 1000L);
        assertNull(ShadowToast.getLatestToast());
        mirror.put("descargas/android_version.json",
                   new JSONObject().put("versionCode", 2).put("versionName", "2.0").toString());
        // The new version file is read only by the second game's check, at 630 s, which gives
        // exactly one toast.
        idleFor(30 * 1000L);
        assertEquals(second.get().getString(R.string.game_new_version, "2.0"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        first.destroy();
        second.destroy();
    }
}
