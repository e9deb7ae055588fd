package com.jalsavia.reborn;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Instala un APK nuevo de la propia app mediante una sesión de PackageInstaller. */
final class AppUpdater {
    private AppUpdater() {}

    static void install(Context context, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                session.fsync(out);
            } catch (IOException e) {
                session.abandon();      // si no, la sesión y lo ya copiado se quedan en el sistema
                throw e;
            }
            Intent status = new Intent(context, InstallStatus.class);
            PendingIntent intent = PendingIntent.getBroadcast(context, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            log(context, "app update: install committed (session " + id
                                 + ", Android " + Build.VERSION.SDK_INT + ")");
            session.commit(intent.getIntentSender());
        }
    }

    /** Añade una línea con fecha al MuError.log, el que se comparte al mandar logs.
     *  Los errores de escritura se ignoran. */
    static void log(Context context, String message) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.ROOT).format(new Date());
        try (FileWriter out = new FileWriter(
                new File(folder, "MuError.log"), true)) {
            out.write("[" + time + "] [launcher] " + message + "\n");
        } catch (IOException ignored) {}
    }

    /** Recibe el resultado de la instalación; si el sistema pide confirmación,
     *  abre su pantalla. */
    public static final class InstallStatus extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                            PackageInstaller.STATUS_FAILURE);
            if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Éxito o fallo: anotarlo en el log que se comparte al mandar logs.
                log(context, "app update: status " + status
                             + " " + intent.getStringExtra(
                             PackageInstaller.EXTRA_STATUS_MESSAGE));
                return;
            }
            log(context, "app update: the installer asks the player to confirm");
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
