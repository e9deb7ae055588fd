/*
 * Prepares the game's files on a background thread, then hands off to the game activity. run
 * starts prepare on a "patch" thread. prepare offers a newer APK first, then uses PatchSync to
 * install the base when needed, finds the manifest entries that changed, checks free space and
 * mobile data, downloads them, writes config.ini and starts MuActivity. The worker thread changes
 * views only by posting to the main-thread Handler, and ask blocks it on a latch until the player
 * answers a dialog. A last_error.txt left by the previous game run skips all of this and only
 * shows that error.
 */
package com.jalsavia.reborn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Lanzador: ofrece un APK nuevo si lo hay, descarga la base del juego en el primer
 * arranque, descarga sólo los ficheros que han cambiado y arranca el juego.
 * En datos móviles se pregunta antes de descargas grandes.
 */
public class LauncherActivity extends Activity {
    /**
     * Host for both the version manifest and the APK download; writeConfigIfMissing also writes it
     * into config.ini as ServerIP.
     */
    private static final String ServerAddress = "game.example";

    private static final String VersionUrl =
            "http://" + ServerAddress + ":45990/descargas/android_version.json";


    /**
     * Cellular downloads larger than this need confirmation: 50L << 20 is 50 MiB, that is
     * 52,428,800 bytes.
     */
    private static final long MobileDataAskBytes = 50L << 20;

    /**
     * Main-looper handler through which the patch thread posts every view change and dialog.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private File gameFolder; private TextView status; private ProgressBar progress;
    private Button play, retry;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.launcher);
        status = findViewById(R.id.status); progress = findViewById(R.id.progress);
        play = findViewById(R.id.play); retry = findViewById(R.id.retry);
        // Game data, config.ini, MuError.log and last_error.txt are all read and written under
        // this folder.
        gameFolder = getExternalFilesDir(null);
        ((TextView) findViewById(R.id.version)).setText(
            getString(R.string.launcher_version, versionName()));
        play.setOnClickListener(v -> startGame());
        retry.setOnClickListener(v -> run());
        findViewById(R.id.send_log).setOnClickListener(v -> sendLog());

        // MuActivity reopens this activity when this file exists; it is read once and deleted, so
        // the next launch prepares normally.
        File failure = new File(gameFolder, "last_error.txt");
        if (failure.isFile()) {
            // Error de la partida anterior: se muestra aquí y no se prepara nada.
            String reason = "";
            // A read failure leaves reason empty, but the file is still deleted and the error
            // screen still shown.
            try { reason = new String(PatchSync.readAll(
                new FileInputStream(failure)), StandardCharsets.UTF_8); }
            catch (IOException ignored) {}
            failure.delete();
            status.setText(getString(R.string.launcher_game_error, reason));
            // Play starts the game directly, and retry is hidden, so no preparation runs during
            // this launch.
            play.setEnabled(true);
            retry.setVisibility(View.GONE);
            return;
        }
        run();
    }

    /** Arranca (o reintenta) la preparación de los recursos. */
    private void run() {
        // Disabled while preparing so the game cannot start on half-written files; fail or the
        // ready step enables it again.
        play.setEnabled(false);
        retry.setVisibility(View.GONE);
        // prepare does blocking network and disk work, so it must stay off the main thread.
        new Thread(this::prepare, "patch").start();
    }
    private void prepare() {
        try {
            offerNewerApk(); // antes que todo: ofrecer un APK nuevo si lo hay
            setStatus(getString(R.string.launcher_checking));
            PatchSync sync = new PatchSync(gameFolder, new PatchSync.Listener() {
                @Override public void onStatus(String text) {
                    // Only the text after the first colon is shown, e.g. "check:data/x.bmd" gives
                    // "data/x.bmd"; text without a colon shows an empty detail.
                    String[] parts = text.split(":", 2);
                    setStatus(getString(R.string.launcher_checking_files,
                                        parts.length > 1 ? parts[1] : ""));
                }
                @Override public void onProgress(long done, long total) {
                    showProgress(done, total);
                }
            });
            // On first run the base is installed before changes are computed, so findChanges
            // compares the manifest against the freshly installed base.
            if (sync.needsBase()) {
                setStatus(getString(R.string.launcher_first_download));
                sync.installBase();
            }
            List<PatchSync.Entry> changes = sync.findChanges(sync.readManifest());
            long total = 0;
            // This sum drives both the free-space check and the mobile-data prompt.
            for (PatchSync.Entry change : changes) total += change.size;

            if (!changes.isEmpty()) {
                // Además de lo que se descarga se exige un colchón de 200 MB libres.
                long free = new StatFs(gameFolder.getPath()).getAvailableBytes();
                // Example: 300 MB of changes needs 500 MB free, the total plus 200L << 20.
                long need = total + (200L << 20);
                if (free < need) {
                    fail(getString(R.string.launcher_no_space,
                        megabytes(need), megabytes(free)));
                    return;
                }
                // Only downloads above MobileDataAskBytes on a cellular-only connection ask;
                // declining ends in fail, which shows retry and enables play if config.ini exists.
                if (total > MobileDataAskBytes && onMobileData()) {
                    if (!ask(getString(R.string.launcher_mobile_data, megabytes(total)))) {
                        fail(getString(R.string.launcher_waiting_wifi)); return;
                    }
                }
                setStatus(getString(R.string.launcher_downloading, changes.size(),
                                    megabytes(total)));
                sync.downloadAll(changes);
            }
            // Runs even when nothing changed, so a missing config.ini is recreated whenever the
            // template exists.
            writeConfigIfMissing();
            // The bar is filled and the game starts at once, without waiting for a tap.
            ui.post(() -> { status.setText(R.string.launcher_ready);
                            progress.setProgress(progress.getMax());
                            play.setEnabled(true); startGame(); });
        } catch (Exception exception) {
            fail(getString(R.string.launcher_error, exception.getMessage()));
        }
    }

    /**
     * Compara el versionCode del manifest con el del APK en curso; si hay uno nuevo,
     * pregunta, lo descarga, comprueba su SHA-256 y lo instala (AppUpdater). Cualquier
     * fallo de red o formato no bloquea el juego: se sigue sin actualizar esta vez.
     */
    private void offerNewerApk() {
        try {
            org.json.JSONObject manifest = new org.json.JSONObject(new String(
                PatchSync.download(VersionUrl), StandardCharsets.UTF_8));
            // An equal or lower versionCode means nothing to offer; a missing key throws and is
            // swallowed by the outer catch.
            if (manifest.getInt("versionCode") <= versionCode()) return;
            if (!ask(getString(R.string.launcher_new_version,
                               manifest.optString("versionName", "")))) return;
            setStatus(getString(R.string.launcher_downloading_app));
            // Fixed cache name, so each download overwrites the previous APK.
            File apk = new File(getCacheDir(), "JalsaViaReborn_Android.apk");
            // The manifest's apk field is appended to the downloads path as a relative file name.
            HttpURLConnection connection = PatchSync.open("http://" + ServerAddress + ":45990/descargas/"
                                                                  + manifest.getString("apk"));
            // Can be -1 when the server sends no length; showProgress then skips every update
            // because total is not positive.
            long size = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[65536]; long done = 0; int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read); done += read; showProgress(done, size);
                }
            } finally { connection.disconnect(); }
            // The digest is compared with the manifest's sha256 ignoring case; a mismatch throws
            // to the outer catch and nothing is installed.
            if (!PatchSync.sha256(apk).equalsIgnoreCase(manifest.getString("sha256")))
                throw new IOException("APK checksum differs");
            try {
                // install returns after committing the session; the outcome arrives later at
                // AppUpdater.InstallStatus.
                AppUpdater.install(this, apk);
            } catch (Exception silent) {
                // Si la sesión de instalación falla, se abre la pantalla de
                // instalación del sistema con el APK descargado.
                AppUpdater.log(this, "app update: the package installer refused ("
                                             + silent + "), the system's install screen opens");
                // Same provider authority as sendLog; the read grant lets the system installer
                // open the cached file.
                android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    this, getPackageName() + ".files", apk);
                startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        } catch (Exception skipped) {
            // Comprobación de versión nueva: si falla, se juega sin actualizar.
        }
    }

    /** Si falta config.ini, lo crea a partir de la plantilla fijando el servidor
     *  y Windowed=0. */
    private void writeConfigIfMissing() throws IOException {
        File config = new File(gameFolder, "config.ini");
        File template = new File(gameFolder, "config.ini.template");
        // An existing config.ini is never overwritten, and without a template nothing is written.
        if (config.isFile() || !template.isFile()) return;
        // (?m) makes ^ and $ match at each line, so every ServerIP= and Windowed= line is replaced
        // whole; keys absent from the template are not added.
        String generated = new String(PatchSync.readAll(new FileInputStream(template)),
                                      StandardCharsets.UTF_8)
            .replaceAll("(?m)^ServerIP=.*$", "ServerIP=" + ServerAddress)
            .replaceAll("(?m)^Windowed=.*$", "Windowed=0");
        try (OutputStream out = new FileOutputStream(config))
        { out.write(generated.getBytes(StandardCharsets.UTF_8)); }
    }

    private void startGame() {
        startActivity(new Intent(this, MuActivity.class));
        // finish removes the launcher from the back stack; MuActivity reopens it only when
        // last_error.txt exists.
        finish();
    }
    private void sendLog() {
        File log = new File(gameFolder, "MuError.log");
        if (!log.isFile()) { status.setText(R.string.launcher_no_log); return; }
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
            this, getPackageName() + ".files", log);
        startActivity(Intent.createChooser(
            new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "JalsaVia - Reborn MuError.log")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            getString(R.string.launcher_send_log)));
    }

    /**
     * True only for cellular without Wi-Fi; no ConnectivityManager or no active network counts as
     * not mobile, so no prompt appears.
     */
    private boolean onMobileData() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = cm == null ? null
            : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
    /**
     * Must run off the main thread: it blocks on the latch until the dialog, shown on the main
     * thread, is dismissed.
     */
    private boolean ask(String question) throws InterruptedException {
        // The positive click runs before the dismiss listener, so answer is set when the latch
        // opens; Back or an outside tap dismisses with false.
        boolean[] answer = {false}; CountDownLatch latch = new CountDownLatch(1);
        ui.post(() -> new AlertDialog.Builder(this).setMessage(question)
            .setPositiveButton(R.string.launcher_yes, (d, w) -> answer[0] = true)
            .setNegativeButton(R.string.launcher_no, null)
            .setOnDismissListener(d -> latch.countDown()).show());
        latch.await(); return answer[0];
    }
    private void setStatus(String text) { ui.post(() -> status.setText(text)); }
    private void showProgress(long done, long total) { ui.post(() -> {
        // Computed in long before the cast so large byte counts don't overflow; 30 MB of 120 MB
        // gives 250.
        if (total > 0) { progress.setProgress((int) (done * 1000 / total));
                         status.setText(getString(R.string.launcher_progress,
                                                  megabytes(done), megabytes(total))); } }); }
    private void fail(String text) { ui.post(() -> {
        status.setText(text); retry.setVisibility(View.VISIBLE);
        // Si ya existe config.ini, el juego se puede arrancar igualmente.
        play.setEnabled(new File(gameFolder, "config.ini").isFile()); }); }
    /**
     * Integer division truncates: 1,572,864 bytes shows as 1 MB.
     */
    private static String megabytes(long bytes) { return (bytes / 1048576L) + " MB"; }
    /**
     * Returns null on failure; versionCode then gives 0 and versionName an empty string.
     */
    private PackageInfo packageInfo() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0); }
        catch (Exception ignored) { return null; }
    }
    private long versionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.getLongVersionCode();
    }
    private String versionName() {
        PackageInfo info = packageInfo(); return info == null ? "" : info.versionName;
    }
}
