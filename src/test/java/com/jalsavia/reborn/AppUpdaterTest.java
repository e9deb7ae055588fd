/*
 * Drives the launcher against a local mirror that offers a newer APK through
 * descargas/android_version.json, and checks the in-app update: the question dialog, the download
 * and sha256 check into the app cache, the commit of a PackageInstaller session, the InstallStatus
 * receiver's logging, and the fallback to the system install screen when no session can be made.
 * Each test launches through Mirror.launch and polls with Mirror.await, so work from background
 * threads is only seen once the main looper is idled. Outcomes are read from MuError.log in the
 * game folder, the cached APK file and the paths the mirror server recorded.
 */
package com.jalsavia.reborn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Rule public final Mirror mirror = new Mirror();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 300,000 pseudo-random bytes, filled in gameIsInstalled from seed 7, so the APK content and
     * its sha256 are the same on every run.
     */
    private final byte[] apk = new byte[300000];
    private File cached;
    private String sha256;

    /** Un instalador que rechaza toda sesión. */
    @Implements(PackageInstaller.class)
    public static class RefusingInstaller extends ShadowPackageInstaller {
        @Implementation @Override protected int createSession(PackageInstaller.SessionParams params)
                throws IOException {
            throw new IOException("no sessions here");
        }
    }

    /**
     * Gives the launcher an installed-looking game, a Data folder and an empty root manifest, so
     * it reaches the update check; the APK goes on the mirror and its sha256 is kept for the
     * offers.
     */
    @Before public void gameIsInstalled() throws Exception {
        new Random(7).nextBytes(apk);
        new File(mirror.game, "Data").mkdirs();
        mirror.manifest("");
        // Where a downloaded APK is expected to land; the declined case checks that it stays
        // absent.
        cached = new File(app.getCacheDir(), "JalsaViaReborn_Android.apk");
        sha256 = PatchSync.sha256(mirror.put("descargas/JalsaVia_2.apk", apk));
    }

    /**
     * Publishes the version file with the given versionCode and checksum; versionName "2.0" is
     * what the dialog text is checked against.
     */
    private void offer(int versionCode, String sha256) throws Exception {
        mirror.put("descargas/android_version.json", new JSONObject().put("versionCode", versionCode)
            .put("versionName", "2.0").put("apk", "JalsaVia_2.apk").put("sha256", sha256).toString());
    }

    /**
     * Starts the launcher, waits for the new-version dialog, checks its text, presses the given
     * button, then waits until the launcher finishes, which these tests expect for either answer.
     */
    private LauncherActivity launchAndAnswer(int button) throws Exception {
        LauncherActivity launcher = Mirror.launch().get();
        Mirror.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(launcher.getString(R.string.launcher_new_version, "2.0"),
                     shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Mirror.await(launcher::isFinishing);
        return launcher;
    }

    /**
     * Returns "" when MuError.log was never created, so a test can compare with "" to mean nothing
     * was logged.
     */
    private String log() throws IOException {
        File log = new File(mirror.game, "MuError.log");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test public void newerApkIsDownloadedCheckedAndCommitted() throws Exception {
        offer(2, sha256);
        LauncherActivity launcher = launchAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(apk, Files.readAllBytes(cached.toPath()));
        // The commit line is already in the log, but the status line only appears after the main
        // looper delivers the install status broadcast.
        assertTrue(log().contains("app update: install committed (session "));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's session reports its commit to InstallStatus without a status extra.
        assertTrue(log().contains("app update: status "));
        // The launcher still goes on to start the game after committing the install.
        assertEquals(MuActivity.class.getName(),
                     shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void declinedOrBadApkIsNotInstalledAndPreparationGoesOn() throws Exception {
        offer(2, sha256);
        launchAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        // Declining leaves no cached APK, and the APK path is never requested from the mirror.
        assertFalse(cached.exists());
        assertFalse(mirror.server.requests.contains("/descargas/JalsaVia_2.apk"));

        // Clears the first dialog so launchAndAnswer waits for the new one.
        ShadowAlertDialog.reset();
        // Offers a checksum starting with "00" in place of the real first two hex digits, so the
        // downloaded APK is expected to fail the check.
        offer(2, "00" + sha256.substring(2));
        LauncherActivity launcher = launchAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mirror.server.requests.contains("/descargas/JalsaVia_2.apk"));
        // A checksum mismatch writes nothing to MuError.log, and the launcher ends in its ready
        // status.
        assertEquals("", log());
        assertEquals(launcher.getString(R.string.launcher_ready),
                     ((android.widget.TextView) launcher.findViewById(R.id.status)).getText().toString());
    }

    @Test public void noQuestionWithoutANewerVersion() throws Exception {
        // The first launch finds no version file (404); the second offers versionCode 1, which the
        // test expects not to count as newer. Neither asks, and each launch requests the version
        // file once, hence 2.
        Mirror.await(Mirror.launch().get()::isFinishing);
        offer(1, sha256);
        Mirror.await(Mirror.launch().get()::isFinishing);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, mirror.server.requests.stream().filter("/descargas/android_version.json"::equals).count());
    }

    @Test public void installStatusIsLoggedAndConfirmationStarted() throws Exception {
        // Sends two statuses straight to the receiver with no session: a storage failure with its
        // message, then a pending user action carrying the confirmation intent to start.
        app.sendBroadcast(new Intent(app, AppUpdater.InstallStatus.class)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sin espacio"));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.sendBroadcast(new Intent(app, AppUpdater.InstallStatus.class)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        // The status is logged as its number, STATUS_FAILURE_STORAGE being 6, followed by the
        // message.
        assertTrue(log().contains("app update: status 6 sin espacio"));
        assertTrue(log().contains("app update: the installer asks the player to confirm"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The confirmation is started through the application rather than an activity, and carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * RefusingInstaller makes createSession throw, which forces the fallback path.
     */
    @Config(shadows = RefusingInstaller.class)
    @Test public void refusedSessionOpensTheSystemInstallScreen() throws Exception {
        offer(2, sha256);
        launchAndAnswer(DialogInterface.BUTTON_POSITIVE);
        List<Intent> started = new ArrayList<>();
        Mirror.await(() -> {    // el juego y, desde el hilo de descarga, la pantalla de instalación
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(next);
            return started.size() == 2;
        });
        // The game start and the install screen come from different threads, so either may be
        // first.
        Intent view = started.get(Intent.ACTION_VIEW.equals(started.get(0).getAction()) ? 0 : 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        // The APK is shared through the app's FileProvider authority with read permission, and
        // reading the URI yields exactly the downloaded bytes.
        assertEquals("content://com.jalsavia.reborn.files", uri.getScheme() + "://" + uri.getAuthority());
        assertArrayEquals(apk, PatchSync.readAll(app.getContentResolver().openInputStream(uri)));
        assertTrue(log().contains("app update: the package installer refused (java.io.IOException: no sessions here)"));
    }
}
