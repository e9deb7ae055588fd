/*
 * Runs the native game through SDL and adds two Java-side services around it. A daemon thread
 * polls the version manifest every ten minutes and shows a toast when a higher versionCode
 * appears; onDestroy stops it by clearing running and interrupting it. showTextInput opens a text
 * dialog for a request id and reports the result through nativeTextEntered or nativeTextCancelled
 * once per call. When the activity is destroyed and last_error.txt exists, the launcher is opened
 * again to show the error.
 */
package com.jalsavia.reborn;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.libsdl.app.SDLActivity;

public class MuActivity extends SDLActivity {
    /**
     * The shared C++ runtime is listed before main so it is loaded before the library that links
     * against it.
     */
    @Override protected String[] getLibraries() { return new String[]{ "c++_shared", "main" }; }

    /** Cada cuánto se comprueba si hay una versión nueva de la app. */
    private static final long UpdateCheckMs = 10 * 60 * 1000L;

    /**
     * volatile so the checker thread sees the flag that onDestroy clears on the main thread.
     */
    private volatile boolean running;
    private Thread checker;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        running = true;
        checker = new Thread(this::checkForUpdates, "update-check");
        // As a daemon the checker does not keep the process alive.
        checker.setDaemon(true);
        checker.start();
    }

    /** Comprobaciones periódicas leves: sólo un aviso con toast, nada que impida
     *  seguir jugando. */
    private void checkForUpdates() {
        long current;
        try {
            // If the installed version cannot be read, the checker quits at once rather than
            // compare against nothing.
            current = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (Exception ignored) { return; }
        while (running) {
            try {
                // Sleeping first puts the first check ten minutes after start; an interrupt during
                // the sleep ends the loop through InterruptedException.
                Thread.sleep(UpdateCheckMs);
                org.json.JSONObject manifest = new org.json.JSONObject(new String(
                    PatchSync.download("http://game.example:45990/descargas/android_version.json"),
                    StandardCharsets.UTF_8));
                // running is checked again because the download can finish after onDestroy.
                if (running && manifest.getInt("versionCode") > current) {
                    String message = getString(R.string.game_new_version,
                                               manifest.optString("versionName", ""));
                    runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
                }
            } catch (InterruptedException stop) {
                return;
            } catch (Exception ignored) {
                // Sin red o manifest mal formado: se calla hasta la próxima vuelta.
            }
        }
    }

    @Override protected void onDestroy() {
        running = false;
        // Wakes the checker from its sleep so it exits without waiting out the interval.
        checker.interrupt();
        super.onDestroy();
        // Si el juego dejó un error, se vuelve al lanzador, que lo muestra.
        File folder = getExternalFilesDir(null);
        // The file is not deleted here; LauncherActivity reads and deletes it.
        if (folder != null && new File(folder, "last_error.txt").isFile())
            startActivity(new Intent(this, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Respuestas del cuadro de texto de showTextInput hacia el código nativo.
    private static native void nativeTextEntered(int request, String text);
    private static native void nativeTextCancelled();

    public static void showTextInput(int request, String prompt, String value,
                                     boolean isPassword, String okText, String cancelText) {
        // With no current SDL activity the request is reported as cancelled right away.
        final SDLActivity activity = mSingleton;
        if (activity == null) { nativeTextCancelled(); return; }
        activity.runOnUiThread(() -> {
            final EditText input = new EditText(activity);
            input.setSingleLine(true);
            // The visible-password variation with no suggestions keeps the keyboard from
            // predicting or autocorrecting plain text.
            input.setInputType(isPassword
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                  | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setText(value);
            input.setSelection(input.getText().length());
            // Marks a confirmed entry so the dismissal that follows does not also report a
            // cancellation.
            final boolean[] decided = { false };
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(prompt).setView(input)
                .setPositiveButton(okText, (d, w) -> {
                    decided[0] = true; nativeTextEntered(request, input.getText().toString());
                })
                .setNegativeButton(cancelText, null).create();
            // Cerrar el cuadro sin aceptar avisa de la cancelación al código nativo.
            dialog.setOnDismissListener(d -> { if (!decided[0]) nativeTextCancelled(); });
            // Done on the keyboard acts like the OK button, reporting the text and then closing
            // the dialog.
            input.setOnEditorActionListener((v, id, keyEvent) -> {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    decided[0] = true;
                    nativeTextEntered(request, input.getText().toString());
                    dialog.dismiss();
                    return true;
                }
                return false;
            });
            // El teclado se muestra siempre junto con el cuadro.
            dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
            // Focus after show so the always-visible keyboard types into the field.
            input.requestFocus();
        });
    }
}
