/*
 * Holds an album's playlist and the two ways one is produced. PlaylistFile saves a playlist as one
 * JSON object with a timestamp and reads it back. Its state of PENDING, RUNNING, FINISHED, FAILED
 * or CANCELLED lets another thread poll it or cancel a read. PlaylistExpander builds the tracks
 * from parallel string arrays and returns the playlist from build unless it was cancelled. Both
 * use LoaderState, and both fill the tracks list in place.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its details and its tracks.
 */
public class Playlist {
    final String id;
    final String name;
    String description;
    String artist;
    String album;
    String coverImage;
    /**
     * The reference is final but the list is mutable: load and addTracks append to it, and
     * AudioService reads it by index.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist saved to, or loaded from, a file in the app's private files, with the time it
     * was saved. Its state may be set to CANCELLED from another thread to stop a load.
     */
    static class PlaylistFile {
        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written from another thread is seen by load's read loop without
         * locking.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Set only by the constructor or by a load that finishes; save reads its fields.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, an unreadable one
         * IOException.
         */
        void load(Context context, String filename) throws IOException {
            // A cancel before the load starts skips it entirely and leaves the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop runs until end of stream or a cancel, so a cancel takes effect between
                // 8192-byte chunks.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
                // A cancelled load returns without parsing and keeps the previous playlist and
                // timestamp; the stream is still closed by the try.
                if (isCancelled()) {
                    return;
                }
                // The whole file is buffered before parsing, so a truncated file fails here as a
                // JSONException instead of loading partly.
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                // id, name, tracks, each track's title and path, and timestamp are required, and a
                // missing one fails the load; optional fields become "" when absent.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.description = json.optString("description");
                loaded.artist = json.optString("artist");
                loaded.album = json.optString("album");
                loaded.coverImage = json.optString("coverImage");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("title"), track.getString("path"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                // The new playlist replaces the old one only after every field has parsed, so a
                // failed load leaves the previous one in place.
                playlist = loaded;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + " is not a playlist file", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist, stamped with the time now.
         */
        void save(Context context, String filename) throws IOException {
            // save does not check for CANCELLED; it always runs and overwrites the state.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file with this name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // JSONObject.put with a null value removes the key, so a null description or
                    // type is left out and reads back as "".
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // The stamp is set before the write, so it changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("artist", playlist.artist)
                        .put("album", playlist.album).put("coverImage", playlist.coverImage)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist that load read.
         */
        Playlist toPlaylist(Context context) {
            // The context is not used. This returns null until a load succeeds, unless the
            // constructor was given a playlist.
            return playlist;
        }
    }

    /**
     * Builds a playlist's tracks from four string arrays of the same length: files, titles,
     * descriptions and track types. cancel() may be called from another thread.
     */
    static class PlaylistExpander {
        private final Playlist playlist;
        /**
         * Volatile, so cancel() from another thread stops the addTracks loop and makes build
         * return null.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;
        String description;
        String artist;
        String album;
        String coverImage;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * All four arrays must be at least as long as files: files of length 3 reads indexes 0 to
         * 2 of each. Repeated calls append, and a cancel part-way keeps the tracks already added.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander stays CANCELLED; any other state becomes RUNNING.
            if (!isCancelled()) {
                state = PlaylistFile.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The expanded playlist, or null when cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The details are copied here, so values set on the expander after addTracks still
            // reach the playlist.
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.coverImage = coverImage;
            // Every call returns the same Playlist object, and a second call applies the details
            // again.
            state = PlaylistFile.LoaderState.FINISHED;
            return playlist;
        }

        void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }
    }
}
