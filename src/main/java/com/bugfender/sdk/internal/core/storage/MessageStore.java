package com.bugfender.sdk.internal.core.storage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Messages kept in files of one folder, one JSON object a line and at most ITEMS_PER_FILE lines a
 * file; files are named by a running number, so name order is age order. Items are read in
 * batches of whole files and removed by deleting those files.
 */
public final class MessageStore<T> {
    /**
     * Turns an item into the JSON object of its line and back.
     */
    public interface Codec<T> {
        JSONObject toJson(T item) throws JSONException;

        T fromJson(JSONObject json) throws JSONException;
    }

    private static final int ITEMS_PER_FILE = 100;
    private final File folder;
    private final Codec<T> codec;
    /** The file add() appends to; null starts a new one. */
    private File current;
    private int currentCount;
    /** The newest file readNextBatch has handed out. */
    private String lastRead = "";

    public MessageStore(File folder, Codec<T> codec) {
        this.folder = folder;
        this.codec = codec;
    }

    public synchronized boolean add(T item) {
        try {
            String line = codec.toJson(item).toString() + "\n";
            if (current == null || currentCount >= ITEMS_PER_FILE) {
                folder.mkdirs();
                List<File> files = files();
                long next = files.isEmpty() ? 1 : Long.parseLong(files.get(files.size() - 1).getName()) + 1;
                current = new File(folder, String.format("%019d", next));
                currentCount = 0;
            }
            try (Writer out = new OutputStreamWriter(new FileOutputStream(current, true), StandardCharsets.UTF_8)) {
                out.write(line);
            }
            currentCount++;
            return true;
        } catch (IOException | JSONException ex) {
            return false;
        }
    }

    public synchronized int count() {
        int count = 0;
        for (File file : files()) {
            count += readLines(file).size();
        }
        return count;
    }

    /**
     * The oldest maxFiles files (all of them when maxFiles is 0 or less).
     */
    public synchronized Batch<T> readBatch(int maxFiles) {
        List<File> files = files();
        return read(maxFiles > 0 && maxFiles < files.size() ? files.subList(0, maxFiles) : files);
    }

    /**
     * Like readBatch, over the files newer than those this store has handed out before.
     */
    public synchronized Batch<T> readNextBatch(int maxFiles) {
        List<File> files = new ArrayList<>();
        for (File file : files()) {
            if (file.getName().compareTo(lastRead) > 0 && (maxFiles <= 0 || files.size() < maxFiles)) {
                files.add(file);
            }
        }
        if (!files.isEmpty()) {
            lastRead = files.get(files.size() - 1).getName();
        }
        return read(files);
    }

    public Batch<T> readAll() {
        return readBatch(0);
    }

    /**
     * Deletes the files a batch came from; true when all of them are gone.
     */
    public static boolean deleteSources(List<File> sources) {
        boolean deleted = true;
        for (File file : sources) {
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    private Batch<T> read(List<File> files) {
        List<T> items = new ArrayList<>();
        for (File file : files) {
            for (String line : readLines(file)) {
                try {
                    items.add(codec.fromJson(new JSONObject(line)));
                } catch (JSONException ex) {
                    // An unreadable line is skipped and goes with its file.
                }
            }
            // Items added after this read go to a new file, so deleting this one loses none.
            if (file.equals(current)) {
                current = null;
            }
        }
        return new Batch<>(items, new ArrayList<>(files));
    }

    private List<File> files() {
        File[] files = folder.listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return new ArrayList<>(Arrays.asList(files));
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException ex) {
            // A file that cannot be read counts as empty.
        }
        return lines;
    }
}
