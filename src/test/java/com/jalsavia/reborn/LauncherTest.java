/*
 * Runs LauncherActivity end to end against the local mirror and checks what it prepares in the
 * game folder before starting MuActivity: the first install from the base zip and manifests, later
 * incremental updates, checksum retries, the free-space and mobile-data gates, showing the game's
 * last error, and sharing MuError.log. Each test builds the mirror with the Mirror helpers,
 * launches the activity as the system would, then uses Mirror.await to run the main looper until
 * the launcher finishes or shows Retry. Results are read from the status text, the started
 * intents, the files written and the request paths the server recorded.
 */
package com.jalsavia.reborn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public final Mirror mirror = new Mirror();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String text(LauncherActivity launcher, int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    @Test public void firstStartInstallsBaseFetchesChangesWritesConfigAndStartsGame() throws Exception {
        Mirror.sample(mirror);
        LauncherActivity launcher = Mirror.launch().get();
        assertEquals("Versión 1.0", text(launcher, R.id.version));
        Mirror.await(launcher::isFinishing);

        assertEquals(launcher.getString(R.string.launcher_ready), text(launcher, R.id.status));
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MuActivity.class.getName(), game.getComponent().getClassName());
        File folder = mirror.game;
        // Files come from the base zip or the root manifest; main.exe and everything under Tools/
        // are listed in the manifest but are never written.
        assertEquals("terreno", read(new File(folder, "Data/Terrain.att")));
        assertEquals("texto uno", read(new File(folder, "Data/Local/Texto 1.bmd")));
        assertEquals("fuente", read(new File(folder, "fonts/Game.ttf")));
        assertFalse(new File(folder, "main.exe").exists());
        assertFalse(new File(folder, "Tools").exists());
        // pack_index.json from the zip is not kept, and the zip entry "../outside.txt" is not
        // written beside the game folder.
        assertFalse(new File(folder, "pack_index.json").exists());
        assertFalse(new File(folder.getParentFile(), "outside.txt").exists());
        // Terrain.att is recorded in .patch_index.json, and since its hash matches the zip's
        // pack_index.json it is not downloaded again from the root.
        assertTrue(new JSONObject(read(new File(folder, ".patch_index.json"))).has("Data/Terrain.att"));
        assertFalse(mirror.server.requests.contains("/Data/Terrain.att"));
        // android/manifest.json is asked for even though the mirror answers 404, and the launcher
        // still finishes.
        assertTrue(mirror.server.requests.contains("/android/manifest.json"));
        // config.ini is built from config.ini.template with ServerIP set to game.example and
        // Windowed set to 0, while Language is kept.
        assertEquals("[Connection]\nServerIP=game.example\nWindowed=0\nLanguage=Spa\n",
                     read(new File(folder, "config.ini")));
    }

    @Test public void nextStartFetchesOnlyChangedFilesAndKeepsConfig() throws Exception {
        Mirror.sample(mirror);
        Mirror.await(Mirror.launch().get()::isFinishing);
        // A player-edited config.ini must survive; then one root file changes and an android/
        // manifest appears listing a new file.
        Files.write(new File(mirror.game, "config.ini").toPath(), "mío".getBytes(StandardCharsets.UTF_8));
        mirror.put("Data/Local/Texto 1.bmd", "texto nuevo");
        mirror.manifest("", "config.ini.template", "Data/Terrain.att", "Data/Local/Texto 1.bmd");
        mirror.put("android/shaders/basic.glsl", "sombra");
        mirror.manifest("android/", "shaders/basic.glsl");
        // Only the requests of the second launch are counted.
        mirror.server.requests.clear();

        Mirror.await(Mirror.launch().get()::isFinishing);
        // Sorted because the downloads may arrive in any order; the unchanged Terrain.att and
        // config.ini.template are not fetched again.
        List<String> asked = new ArrayList<>(mirror.server.requests);
        Collections.sort(asked);
        assertEquals(List.of("/Data/Local/Texto 1.bmd", "/android/manifest.json", "/android/shaders/basic.glsl",
                             "/descargas/android_version.json", "/manifest.json"), asked);
        assertEquals("texto nuevo", read(new File(mirror.game, "Data/Local/Texto 1.bmd")));
        // Files listed under android/ land in the game folder without the android/ prefix.
        assertEquals("sombra", read(new File(mirror.game, "shaders/basic.glsl")));
        assertEquals("mío", read(new File(mirror.game, "config.ini")));
    }

    @Test public void checksumThatNeverMatchesFailsAfterThreeAttemptsThenRetryAndPlay() throws Exception {
        new File(mirror.game, "Data").mkdirs();
        mirror.put("Data/Player.bmd", "jugador");
        mirror.manifest("", "Data/Player.bmd");
        // Overwriting the file after its manifest entry was made means every download has the
        // wrong sha256.
        mirror.put("Data/Player.bmd", "JUGADOR");
        LauncherActivity launcher = Mirror.launch().get();
        View retry = launcher.findViewById(R.id.retry), play = launcher.findViewById(R.id.play);
        Mirror.await(() -> retry.getVisibility() == View.VISIBLE);
        assertTrue(text(launcher, R.id.status).startsWith("Error: ")
                   && text(launcher, R.id.status).endsWith("Checksum differs for Data/Player.bmd"));
        // Each preparation tries the file three times before reporting the mismatch, and Play
        // stays disabled while the game folder has no config.ini.
        assertEquals(3, mirror.server.requests.stream().filter("/Data/Player.bmd"::equals).count());
        assertFalse(play.isEnabled());

        // With config.ini now present, the second failed round (three more requests, six in all)
        // leaves Play enabled.
        new File(mirror.game, "config.ini").createNewFile();
        retry.performClick();
        // Retry hides itself at once while the new attempt runs.
        assertEquals(View.GONE, retry.getVisibility());
        Mirror.await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(6, mirror.server.requests.stream().filter("/Data/Player.bmd"::equals).count());
        assertTrue(play.isEnabled());
        play.performClick();
        assertEquals(MuActivity.class.getName(),
                     shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // A file that never matched is not left in the game folder.
        assertFalse(new File(mirror.game, "Data/Player.bmd").exists());
    }

    @Test public void tooLittleFreeSpaceDownloadsNothing() throws Exception {
        new File(mirror.game, "Data").mkdirs();
        mirror.put("Data/Player.bmd", "jugador");
        mirror.manifest("", "Data/Player.bmd");
        // 1000 blocks of Robolectric's 4096 bytes are 4,096,000 bytes, which the status shows as
        // "3 MB"; the launcher stops before requesting any file.
        ShadowStatFs.registerStats(mirror.game, 1000, 1000, 1000);
        LauncherActivity launcher = Mirror.launch().get();
        Mirror.await(() -> launcher.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
        assertEquals(launcher.getString(R.string.launcher_no_space, "200 MB", "3 MB"),
                     text(launcher, R.id.status));
        assertFalse(mirror.server.requests.contains("/Data/Player.bmd"));
    }

    @Test public void onMobileDataAsksBeforeBigDownloads() throws Exception {
        new File(mirror.game, "Data").mkdirs();
        // 51 << 20 is 53,477,376 bytes, reported as "51 MB" in the mobile-data question.
        mirror.put("Data/Big.bmd", new byte[51 << 20]);
        mirror.manifest("", "Data/Big.bmd");
        // Marks the active network as cellular so the launcher treats the connection as mobile
        // data.
        ConnectivityManager connectivity =
            RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);

        LauncherActivity launcher = Mirror.launch().get();
        Mirror.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(launcher.getString(R.string.launcher_mobile_data, "51 MB"),
                     shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Declining leaves the launcher waiting for Wi-Fi, with Retry shown and nothing
        // downloaded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View retry = launcher.findViewById(R.id.retry);
        Mirror.await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(launcher.getString(R.string.launcher_waiting_wifi), text(launcher, R.id.status));
        assertFalse(mirror.server.requests.contains("/Data/Big.bmd"));

        // Retry asks again; accepting downloads the whole file, and the launcher finishes.
        ShadowAlertDialog.reset();
        retry.performClick();
        Mirror.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Mirror.await(launcher::isFinishing);
        assertEquals(51 << 20, new File(mirror.game, "Data/Big.bmd").length());
    }

    @Test public void lastGameErrorIsShownAndNothingIsPrepared() throws Exception {
        // A non-empty last_error.txt is shown in the status and deleted, Play is enabled, Retry
        // stays hidden and nothing is prepared.
        Files.write(new File(mirror.game, "last_error.txt").toPath(),
                    "Falta Data/Player.bmd".getBytes(StandardCharsets.UTF_8));
        LauncherActivity launcher = Mirror.launch().get();
        assertEquals(launcher.getString(R.string.launcher_game_error, "Falta Data/Player.bmd"),
                     text(launcher, R.id.status));
        assertFalse(new File(mirror.game, "last_error.txt").exists());
        assertTrue(launcher.findViewById(R.id.play).isEnabled());
        assertEquals(View.GONE, launcher.findViewById(R.id.retry).getVisibility());
        // Gives any background work half a second to reach the mirror before checking that no
        // request arrived.
        Thread.sleep(500);
        assertTrue(mirror.server.requests.isEmpty());
    }

    @Test public void sendLogSharesMuErrorLogThroughFileProvider() throws Exception {
        // An empty last_error.txt keeps the launcher from preparing, so only the Send log button
        // is exercised.
        new File(mirror.game, "last_error.txt").createNewFile();
        Files.write(new File(mirror.game, "MuError.log").toPath(), "fallo\n".getBytes(StandardCharsets.UTF_8));
        LauncherActivity launcher = Mirror.launch().get();
        launcher.findViewById(R.id.send_log).performClick();
        // The log is offered through a chooser that wraps an ACTION_SEND of text/plain with a
        // FileProvider URI and read permission.
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("JalsaVia - Reborn MuError.log", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        android.net.Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.jalsavia.reborn.files", log.getScheme() + "://" + log.getAuthority());
        // Reading the shared URI returns the log's exact content.
        assertEquals("fallo\n", new String(PatchSync.readAll(
            launcher.getContentResolver().openInputStream(log)), StandardCharsets.UTF_8));
    }

    @Test public void sendLogWithoutLogSaysSoAndStartsNothing() throws Exception {
        new File(mirror.game, "last_error.txt").createNewFile();
        LauncherActivity launcher = Mirror.launch().get();
        launcher.findViewById(R.id.send_log).performClick();
        // Without MuError.log only the status changes, and no activity is started.
        assertEquals(launcher.getString(R.string.launcher_no_log), text(launcher, R.id.status));
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }
}
