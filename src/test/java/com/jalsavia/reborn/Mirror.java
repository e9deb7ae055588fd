package com.jalsavia.reborn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** Una carpeta de espejo servida por MirrorServer, con tamaños y sha256 calculados,
 *  y la carpeta del juego con 4 GB libres. */
class Mirror extends TemporaryFolder {
    File folder, game;
    MirrorServer server;

    @Override protected void before() throws Throwable {
        super.before();
        folder = newFolder("mirror");
        server = new MirrorServer(folder);
        game = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowStatFs.registerStats(game, 1 << 20, 1 << 20, 1 << 20);
        // FileProvider guarda en un static las carpetas de la app; cada test tiene otras.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Override protected void after() {
        server.stop();
        super.after();
    }

    File put(String path, String text) throws Exception {
        return put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    File put(String path, byte[] data) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** manifest.json de root ("" o "android/") con los ficheros dados, con BOM. */
    void manifest(String root, String... paths) throws Exception {
        JSONArray files = new JSONArray();
        for (String path : paths) {
            File file = new File(folder, root + path);
            files.put(new JSONObject().put("path", path).put("size", file.length())
                .put("sha256", PatchSync.sha256(file)));
        }
        put(root + "manifest.json", "\ufeff" + new JSONObject().put("files", files));
    }

    /** android/base.json y el zip que nombra, con pack_index.json de sus ficheros. */
    void base(String... pathsAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JSONObject index = new JSONObject();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(pathsAndTexts[i]));
                byte[] data = pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
                zip.write(data);
                index.put(pathsAndTexts[i], PatchSync.sha256(Files.write(newFile().toPath(), data).toFile()));
            }
            zip.putNextEntry(new ZipEntry("pack_index.json"));
            zip.write(index.toString().getBytes(StandardCharsets.UTF_8));
        }
        File zip = put("android/base_android.zip", bytes.toByteArray());
        put("android/base.json", new JSONObject().put("file", "base_android.zip")
            .put("size", zip.length()).toString());
    }

    /** El espejo del primer arranque: base, manifest raíz con BOM y sin android/manifest.json. */
    static void sample(Mirror mirror) throws Exception {
        mirror.base("Data/Terrain.att", "terreno", "../outside.txt", "fuera");
        mirror.put("config.ini.template", "[Connection]\nServerIP=127.0.0.1\nWindowed=1\nLanguage=Spa\n");
        mirror.put("Data/Terrain.att", "terreno");
        mirror.put("Data/Local/Texto 1.bmd", "texto uno");
        mirror.put("fonts/Game.ttf", "fuente");
        mirror.put("main.exe", "windows");
        mirror.put("Tools/patch.txt", "herramienta");
        mirror.manifest("", "config.ini.template", "Data/Terrain.att", "Data/Local/Texto 1.bmd",
                        "fonts/Game.ttf", "main.exe", "Tools/patch.txt");
    }

    /** El lanzador tal como lo arranca el sistema: la actividad LAUNCHER del manifest. */
    static ActivityController<LauncherActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.jalsavia.reborn");
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    /** Procesa el hilo principal hasta que se cumpla la condición (30 s como mucho). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; !condition.getAsBoolean(); wait++, Thread.sleep(10)) {
            if (wait > 3000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
