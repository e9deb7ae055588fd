/*
 * Brings a game folder up to date with the files a patch server lists, checking each by size and
 * SHA-256. On a first run, needsBase and installBase unpack a full zip image into the folder and
 * take its bundled hash list. After that, readManifest merges the main and Android manifests,
 * findChanges picks the missing or differing files, and downloadAll fetches them in parallel. All
 * steps share the index map of path to verified hash, which is saved as a JSON file in the game
 * folder. findChanges must run before downloadAll, because it loads that file.
 */
package com.jalsavia.reborn;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Скачивает недостающие и изменённые файлы (по sha256 из manifest.json). */
final class PatchSync {
    /**
     * onProgress is called on the thread that runs installBase, and also from up to Parallel pool
     * threads at once during downloadAll, so implementations must cope with concurrent calls.
     */
    interface Listener {
        void onStatus(String text);       // короткий статус
        void onProgress(long done, long total);
    }

    static final String PatchRoot = "http://patch.example:45990/";
    /** Слой только для Android: полный образ игры и дополнительный manifest. */
    private static final String AndroidLayer = PatchRoot + "android/";
    /** JSON с именем (file) и размером (size) полного образа для клиента. */
    private static final String BaseInfo = PatchRoot + "android/base.json";

    /** Файл со sha256 уже скачанных файлов — по нему не проверяем повторно. */
    private static final String IndexName = ".patch_index.json";
    /**
     * Sets both the download thread-pool size and the http.maxConnections value set in the
     * constructor.
     */
    private static final int Parallel = 16;
    /**
     * Tries per file in downloadOne; after the last failed try, the last error is rethrown.
     */
    private static final int Attempts = 3;

    private final File gameFolder;
    private final Listener listener;
    /**
     * Maps a relative path to the lowercase hex SHA-256 last verified for it. Pool threads write
     * to it during downloadAll, so downloadOne and saveIndex lock on the map itself.
     */
    private final Map<String, String> index = new HashMap<>();

    PatchSync(File gameFolder, Listener listener) {
        this.gameFolder = gameFolder;
        this.listener = listener;
        // Число keep-alive соединений на хост — под число потоков скачивания.
        System.setProperty("http.maxConnections", String.valueOf(Parallel));
    }

    /** Игра ещё не скачана: ни index, ни распакованной Data. */
    boolean needsBase() {
        // Returns true only when both the index file and the Data folder are missing; either one
        // alone counts as an installed base.
        return !new File(gameFolder, IndexName).isFile()
                && !new File(gameFolder, "Data").isDirectory();
    }

    /**
     * Ставит базу игры из полного образа: читает base.json, скачивает
     * указанный там zip и распаковывает его на лету. pack_index.json из
     * образа становится index, после чего обычный findChanges/downloadAll
     * добирает лишь различия.
     */
    void installBase() throws IOException {
        JSONObject info;
        try {
            info = new JSONObject(new String(download(BaseInfo), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("Bad base info", e);
        }
        // When base.json has no size, total is 0 and progress reports bytes against a total of 0.
        final long total = info.optLong("size", 0);
        HttpURLConnection connection = open(AndroidLayer + info.optString("file", "base.zip"));

        // A one-element array, because the anonymous stream can only capture effectively final
        // locals. It counts compressed bytes from the network, which matches the image's size.
        final long[] done = {0};
        InputStream raw = new FilterInputStream(
                new BufferedInputStream(connection.getInputStream(), 256 * 1024)) {
            @Override
            public int read(byte[] data, int off, int len) throws IOException {
                int count = super.read(data, off, len);
                if (count > 0) {
                    done[0] += count;
                    listener.onProgress(done[0], total);
                }
                return count;
            }
        };

        // The hashes go into a separate map, so if the stream or JSON fails part-way, the
        // exception skips the clear below and the old index survives.
        Map<String, String> fromZip = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(raw)) {
            byte[] buffer = new byte[65536];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                String relative = entry.getName();

                // pack_index.json внутри образа — sha256 всех его файлов по путям;
                // сам на диск не пишется, а становится index.
                if (relative.equals("pack_index.json")) {
                    // Only the zip entry is read here: ZipInputStream returns end of stream at the
                    // entry's end, not the archive's.
                    JSONObject indexJson = new JSONObject(new String(readEntry(zip), StandardCharsets.UTF_8));
                    java.util.Iterator<String> it = indexJson.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        fromZip.put(key, indexJson.getString(key));
                    }
                    continue;
                }

                File destination = new File(gameFolder, relative);
                // Names containing ".." anywhere, or resolving outside the game folder, are
                // skipped silently rather than failing the install.
                if (relative.contains("..") || !isInside(destination)) continue;
                destination.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(destination)) {
                    // The loop ends at the current entry's end, so each file gets exactly its own
                    // bytes.
                    for (int read; (read = zip.read(buffer)) > 0; ) output.write(buffer, 0, read);
                }
            }
        } catch (org.json.JSONException e) {
            throw new IOException("Bad base index", e);
        }

        // index теперь = pack_index из образа.
        index.clear();
        // Unpacked files are not hashed here. findChanges later trusts these sums for any file
        // whose size matches the manifest.
        index.putAll(fromZip);
        saveIndex();
    }

    /** Лежит ли файл внутри gameFolder (после разрешения путей). */
    private boolean isInside(File file) throws IOException {
        String base = gameFolder.getCanonicalPath();
        // The trailing separator stops a sibling such as "/game2/x" from passing the prefix check
        // against "/game".
        if (!base.endsWith(File.separator)) base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /** Читает из zip текущую запись целиком в память (для pack_index.json). */
    private static byte[] readEntry(ZipInputStream zip) throws IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int read; (read = zip.read(buffer)) > 0; ) output.write(buffer, 0, read);
        return output.toByteArray();
    }

    /**
     * Нужны ли телефону файлы из основного manifest (корень зеркала): из корня
     * только config.ini.template, остальное — из Data/, fonts/ и shaders/.
     */
    private static boolean isForPhone(String path) {
        // Root-level names are compared in lower case, so "Config.ini.TEMPLATE" is also taken.
        if (!path.contains("/"))
            return path.toLowerCase().equals("config.ini.template");
        return path.startsWith("Data/") || path.startsWith("fonts/") || path.startsWith("shaders/");
    }

    /** Список нужных файлов из manifest.json основного зеркала и Android-слоя. */
    Map<String, Entry> readManifest() throws IOException {
        Map<String, Entry> result = new LinkedHashMap<>();
        // The main manifest goes in first. A path repeated in the Android manifest replaces its
        // value but keeps its first position in the LinkedHashMap.
        addManifest(result, PatchRoot, true);
        // Manifest Android-слоя необязателен: его отсутствие (404) тихо пропускается.
        try {
            // Only a 404 reaches this catch, because open turns 404 into FileNotFoundException;
            // other HTTP or network errors still propagate.
            addManifest(result, AndroidLayer, false);
        } catch (java.io.FileNotFoundException e) {
            // нет manifest на этом зеркале — не страшно
        }
        return result;
    }

    /** @param filterPhone оставлять только файлы, нужные телефону (см. isForPhone). */
    private static void addManifest(Map<String, Entry> result, String root,
                                    boolean filterPhone) throws IOException {
        // Снимаем BOM в начале файла перед разбором JSON.
        String manifest = new String(download(root + "manifest.json"), StandardCharsets.UTF_8);
        // A UTF-8 byte order mark decodes to the single character U+FEFF, which the JSON parser
        // would reject.
        if (manifest.startsWith("\ufeff")) manifest = manifest.substring(1);
        try {
            JSONArray files = new JSONObject(manifest).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String path = file.getString("path");
                if (filterPhone && !isForPhone(path)) continue;
                // Кодируем путь в URL каждый сегмент отдельно, слэши
                // сохраняем — Uri.encode иначе закодировал бы '/' как %2F.
                result.put(path, new Entry(path, root + encodePath(path),
                        file.getLong("size"),
                        file.getString("sha256").toLowerCase()));
            }
        } catch (org.json.JSONException e) {
            throw new IOException("Bad manifest " + root, e);
        }
    }

    /**
     * For example, "Data/My File.dat" becomes "Data/My%20File.dat", because each segment is
     * encoded alone and the joins are plain slashes.
     */
    private static String encodePath(String path) {
        StringBuilder out = new StringBuilder();
        for (String part : path.split("/")) {
            if (out.length() > 0) out.append('/');
            out.append(Uri.encode(part));
        }
        return out.toString();
    }

    /** Файлы, которых нет или чей sha256 отличается от manifest. */
    List<Entry> findChanges(Map<String, Entry> manifest) throws IOException {
        // loadIndex adds the saved sums on top of whatever is already in memory, such as sums just
        // taken from installBase.
        loadIndex();
        List<Entry> changes = new ArrayList<>();
        int scanned = 0;
        for (Entry entry : manifest.values()) {
            File file = new File(gameFolder, entry.path);
            // An escaping path stops the whole check, unlike installBase, which skips such
            // entries.
            if (!isInside(file))
                throw new IOException("Bad path " + entry.path);
            // Reports every 500th file as "check:done/total", for example "check:1000/4213".
            if (++scanned % 500 == 0)
                listener.onStatus("check:" + scanned + "/" + manifest.size());
            // A missing file or a size mismatch counts as a change at once, with no hashing.
            if (!file.isFile() || file.length() != entry.size) {
                changes.add(entry);
                continue;
            }
            String hash = index.get(entry.path);
            // A file is hashed only once; after that, its cached sum is trusted as long as the
            // size matches.
            if (hash == null) {         // ещё не проверен
                hash = sha256(file);
                index.put(entry.path, hash);
            }
            // The actual hash stays cached even when it differs, so the next run does not rehash
            // the file.
            if (!hash.equals(entry.sha256)) changes.add(entry);
        }
        // Saved on every call, so sums computed during this scan persist even if nothing needs
        // downloading.
        saveIndex();
        return changes;
    }

    /** Качает все файлы параллельно. Кидает исключение, если не вышло. */
    void downloadAll(final List<Entry> changes) throws Exception {
        long total = 0;
        for (Entry entry : changes) total += entry.size;
        final AtomicLong done = new AtomicLong();
        ExecutorService pool = Executors.newFixedThreadPool(Parallel);
        List<Future<Void>> futures = new ArrayList<>();
        try {
            for (final Entry entry : changes) {
                // A copy is needed because the lambda can only capture effectively final locals.
                final long totalFinal = total;
                futures.add(pool.submit(() -> {
                    downloadOne(entry, done, totalFinal);
                    return null;
                }));
            }
            // Waits in submission order. The first failure wraps the task's IOException in an
            // ExecutionException, and the finally block then calls shutdownNow on the other tasks.
            for (Future<Void> future : futures) future.get();   // поднимет первую ошибку
        } finally {
            pool.shutdownNow();
            // Saving in finally keeps the sums of files that did finish, even when the batch
            // fails.
            saveIndex();
        }
    }

    private void downloadOne(Entry entry, AtomicLong done, long total)
            throws IOException {
        File target = new File(gameFolder, entry.path);
        if (!isInside(target))
            throw new IOException("Bad path " + entry.path);
        // The download lands in a ".part" file beside the target, so a broken transfer never
        // leaves a half-written target.
        File part = new File(target.getPath() + ".part");
        IOException lastError = null;
        // Пишем во временный файл и кладём его на место target только когда
        // sha256 совпал.
        for (int attempt = 0; attempt < Attempts; attempt++) {
            // Reset on each try, so the rollback after an error removes only this try's bytes.
            long received = 0;
            try {
                target.getParentFile().mkdirs();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = open(entry.url);
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) > 0; ) {
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        received += read;
                        listener.onProgress(done.addAndGet(read), total);
                    }
                }
                String hash = hex(digest.digest());
                // A checksum mismatch is treated like a network error: the part file is deleted
                // and the next try starts.
                if (!hash.equals(entry.sha256))
                    throw new IOException("Checksum differs for " + entry.path);
                // The old file is removed first because File.renameTo is not guaranteed to replace
                // an existing destination.
                if (target.exists() && !target.delete())
                    throw new IOException("Can't replace " + entry.path);
                if (!part.renameTo(target))
                    throw new IOException("Can't place " + entry.path);
                synchronized (index) { index.put(entry.path, hash); }
                return;
            } catch (IOException e) {
                lastError = e;
                // For example, if 40000 bytes arrived before a failure, done drops by 40000, and
                // the retry counts them again without overshooting total.
                done.addAndGet(-received);  // не портим общий процент
                part.delete();
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        // Not null here: each of the Attempts tries either returns or sets lastError.
        throw lastError;
    }

    private void loadIndex() {
        File file = new File(gameFolder, IndexName);
        // Without a saved file, the map keeps whatever it already holds.
        if (!file.isFile()) return;
        try {
            JSONObject json = new JSONObject(
                    new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String path = keys.next();
                index.put(path, json.getString(path));
            }
        } catch (Exception e) {
            // Any read or parse failure empties the map, so every file is hashed again.
            index.clear();              // испорченный файл — суммы посчитаем заново
        }
    }

    private void saveIndex() {
        try {
            JSONObject json;
            // The copy is taken under the lock, so pool threads cannot change the map
            // mid-serialisation.
            synchronized (index) { json = new JSONObject(index); }
            File file = new File(gameFolder, IndexName + ".part");
            try (OutputStream output = new FileOutputStream(file)) {
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Writing to ".part" and then renaming means an interrupted write leaves the previous
            // index file intact.
            file.renameTo(new File(gameFolder, IndexName));
        } catch (IOException ignored) {
            // index — кеш: провал не фатален (разве что проверим остальное лишний раз)
        }
    }

    // --- сеть ---

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request. Only 200 is accepted, so redirects and partial
        // responses fail.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code == HttpURLConnection.HTTP_NOT_FOUND)
                throw new java.io.FileNotFoundException("HTTP " + code + " for " + url);
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    static byte[] download(String url) throws IOException {
        try (InputStream input = open(url).getInputStream()) {
            return readAll(input);
        }
    }

    /**
     * Closes the stream it is given, even on error.
     */
    static byte[] readAll(InputStream input) throws IOException {
        try (InputStream in = input) {
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int read; (read = in.read(buffer)) > 0; ) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    /** sha256 файла в виде hex-строки. */
    static String sha256(File file) throws IOException {
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) > 0; ) digest.update(buffer, 0, read);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        // Formatting a byte with %02x gives its unsigned value, so -1 becomes "ff" and 10 becomes
        // "0a".
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }

    /**
     * One manifest file: its relative path, its full download URL, its expected size in bytes and
     * its lowercase SHA-256.
     */
    static final class Entry {
        final String path, url;
        final long size;
        final String sha256;

        Entry(String path, String url, long size, String sha256) {
            this.path = path;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
        }
    }
}
