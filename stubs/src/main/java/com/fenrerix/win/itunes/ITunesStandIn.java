// Stand-in for iTunes, which runs only on Windows; it is not part of the library (see README.md).
// ClassFactory hands it out in place of iTunes' COM server.
package com.fenrerix.win.itunes;

import com.fenrerix.win.itunes.events._IiTunesEvents;

import com4j.Com4jObject;
import com4j.ComException;
import com4j.EventCookie;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * An iTunes that lives in this JVM. It keeps a library of the audio files it is given, read with
 * jaudiotagger, the playlists and folders made on it and a player that plays no sound but keeps
 * its state, and it sends the events iTunes sends to the sinks it was advised of.
 * <p>
 * Each COM object is a {@link Proxy} with the binding interfaces the object has in iTunes. A call
 * runs the public method of the same name and parameters of the object's {@link Part} where there
 * is one, and else reads or sets the object's property of that name. A property starts empty,
 * zero, false or at the first constant of its enum, and keeps what is set.
 */
public final class ITunesStandIn {

    /**
     * Persistent ids here are drawn at random as each object is made, so they change with every
     * run of the JVM, unlike iTunes, which keeps an object's persistent id from one session to the
     * next.
     */
    private static final Random RANDOM = new SecureRandom();
    /**
     * The error iTunes answers with while it does not take COM calls.
     */
    private static final int RPC_E_CALL_REJECTED = 0x80010001;
    private static final Map<String, FieldKey> TEXTS = Map.of("artist", FieldKey.ARTIST, "album", FieldKey.ALBUM,
            "albumArtist", FieldKey.ALBUM_ARTIST, "genre", FieldKey.GENRE, "composer", FieldKey.COMPOSER,
            "comment", FieldKey.COMMENT, "lyrics", FieldKey.LYRICS);
    private static final Map<String, FieldKey> NUMBERS = Map.of("year", FieldKey.YEAR, "trackNumber", FieldKey.TRACK,
            "trackCount", FieldKey.TRACK_TOTAL, "discNumber", FieldKey.DISC_NO, "discCount", FieldKey.DISC_TOTAL,
            "bpm", FieldKey.BPM);
    private static final ITunesStandIn INSTANCE = new ITunesStandIn();

    private final List<_IiTunesEvents> sinks = new CopyOnWriteArrayList<>();
    private int lastId;
    private final App app = new App();
    private final Part source = new Part(RANDOM.nextLong(), properties("name", "Library", "sourceID", ++lastId), IITSource.class) {
        public IITPlaylistCollection playlists() {
            return (IITPlaylistCollection) new Collection(IITPlaylistCollection.class, playlists).proxy;
        }
    };
    /**
     * The library playlist, then the user's playlists and folders.
     */
    private final List<Playlist> playlists = new ArrayList<>(List.of(new Playlist("Library", null, IITLibraryPlaylist.class)));
    private final Playlist library = playlists.get(0);
    private final Part browserWindow = new Part(0, properties("name", "iTunes"), IITBrowserWindow.class);
    private ITPlayerState state = ITPlayerState.ITPlayerStateStopped;
    private Entry current;
    private Playlist currentPlaylist;
    private boolean comCallsEnabled = true;

    private ITunesStandIn() {
    }

    /**
     * Returns the stand-in of this JVM.
     *
     * @return stand-in
     */
    public static ITunesStandIn get() {
        return INSTANCE;
    }

    IiTunes app() {
        return (IiTunes) app.proxy;
    }

    /**
     * Stops or starts taking COM calls, as iTunes does while it shows a modal dialog, and tells the
     * sinks.
     *
     * @param enabled whether COM calls are taken
     */
    public synchronized void setCOMCallsEnabled(final boolean enabled) {
        comCallsEnabled = enabled;
        fire(sink -> {
            if (enabled) sink.onCOMCallsEnabledEvent();
            else sink.onCOMCallsDisabledEvent(ITCOMDisabledReason.ITCOMDisabledReasonDialog);
        });
    }

    private void fire(final Consumer<_IiTunesEvents> event) {
        for (final _IiTunesEvents sink : sinks) event.accept(sink);
    }

    /**
     * Tells the sinks which objects were deleted and which added or changed, each as its source,
     * playlist, track and database id.
     */
    private void fireDatabaseChanged(final List<? extends Part> deleted, final List<? extends Part> changed) {
        final Object[] deletedIds = deleted.stream().map(ITunesStandIn::ids).toArray();
        final Object[] changedIds = changed.stream().map(ITunesStandIn::ids).toArray();
        fire(sink -> sink.onDatabaseChangedEvent(deletedIds, changedIds));
    }

    private static Object[] ids(final Part part) {
        final IITObject object = (IITObject) part.proxy;
        return new Object[]{object.sourceID(), object.playlistID(), object.trackID(), object.trackDatabaseID()};
    }

    private void play(final Entry entry) {
        current = entry;
        currentPlaylist = entry.playlist;
        state = ITPlayerState.ITPlayerStatePlaying;
        // The player position is only reset to 0 here and at stop and never advances while
        // playing, unlike iTunes, where it counts the seconds played.
        app.properties.put("playerPosition", 0);
        fire(sink -> sink.onPlayerPlayEvent(entry.proxy));
    }

    private Playlist createPlaylist(final String name, final Playlist parent, final String untitled) {
        final Playlist playlist = new Playlist(name == null ? untitled : name, parent, IITUserPlaylist.class);
        playlists.add(playlist);
        fireDatabaseChanged(List.of(), List.of(playlist));
        return playlist;
    }

    private static Part part(final Object proxy) {
        return (Part) Proxy.getInvocationHandler(proxy);
    }

    private static Map<String, Object> properties(final Object... namesAndValues) {
        final Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) properties.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return properties;
    }

    private static Object empty(final Class<?> type) {
        if (type.isPrimitive()) return type == void.class ? null : Array.get(Array.newInstance(type, 1), 0);
        if (type == String.class) return "";
        if (type.isEnum()) return type.getEnumConstants()[0];
        return null;
    }

    /**
     * Returns a field of the tag, or nothing where the kind of tag has no such field.
     */
    private static String first(final Tag tag, final FieldKey key) {
        try {
            return tag.getFirst(key);
        } catch (final UnsupportedOperationException e) {
            return "";
        }
    }

    private static int number(final String text) {
        final String digits = text.trim().split("\\D", 2)[0];
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * A COM object: the handler of its proxy.
     */
    private class Part implements InvocationHandler {
        final long persistentId;
        final Map<String, Object> properties;
        final Com4jObject proxy;
        private boolean disposed;

        Part(final long persistentId, final Map<String, Object> properties, final Class<?>... interfaces) {
            this.persistentId = persistentId;
            this.properties = properties;
            this.proxy = (Com4jObject) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, this);
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            final Object[] arguments = args == null ? new Object[0] : args;
            synchronized (ITunesStandIn.this) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == arguments[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return getClass().getSimpleName() + "[" + properties.get("name") + "]";
                    case "is":
                        return ((Class<?>) arguments[0]).isInstance(proxy);
                    case "queryInterface":
                        return ((Class<?>) arguments[0]).isInstance(proxy) ? proxy : null;
                    default:
                }
                if (disposed) throw new IllegalStateException("COM object is already disposed.");
                if ("dispose".equals(method.getName())) {
                    disposed = true;
                    return null;
                }
                if (!comCallsEnabled) throw new CallRejected();
                try {
                    final Method own = getClass().getMethod(method.getName(), method.getParameterTypes());
                    own.setAccessible(true);
                    return own.invoke(this, arguments);
                } catch (final NoSuchMethodException e) {
                    if (arguments.length == 0) return properties.getOrDefault(method.getName(), empty(method.getReturnType()));
                    properties.put(method.getName(), arguments[0]);
                    return null;
                } catch (final InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
    }

    /**
     * A collection whose items are found by 1-based index or by persistent id.
     */
    private final class Collection extends Part {
        private final List<? extends Part> items;

        Collection(final Class<?> type, final List<? extends Part> items) {
            super(0, properties(), type);
            this.items = items;
        }

        public int count() {
            return items.size();
        }

        public Object item(final int index) {
            return index >= 1 && index <= items.size() ? items.get(index - 1).proxy : null;
        }

        public Object itemByPersistentID(final int high, final int low) {
            final long persistentId = (long) high << 32 | low & 0xFFFFFFFFL;
            return items.stream().filter(item -> item.persistentId == persistentId).map(item -> item.proxy).findFirst().orElse(null);
        }
    }

    /**
     * The application with its player.
     */
    private final class App extends Part {

        App() {
            // The version is a fixed text, unlike iTunes, which reports the version that is
            // installed.
            super(RANDOM.nextLong(), properties("version", "1.0 stand-in", "soundVolume", 100), IiTunes.class);
        }

        public EventCookie advise(final Class<?> type, final Object sink) {
            sinks.add((_IiTunesEvents) sink);
            return () -> sinks.remove(sink);
        }

        public String libraryXMLPath() {
            // The path comes from the system property itunes.libraryXMLPath and is null when that
            // is unset, unlike iTunes, which gives the path of its own library XML file.
            return System.getProperty("itunes.libraryXMLPath");
        }

        public IITSource librarySource() {
            return (IITSource) source.proxy;
        }

        public IITLibraryPlaylist libraryPlaylist() {
            return (IITLibraryPlaylist) library.proxy;
        }

        public IITPlaylist createPlaylist(final String name) {
            return (IITPlaylist) ITunesStandIn.this.createPlaylist(name, null, "untitled playlist").proxy;
        }

        public IITPlaylist createFolder(final String name) {
            return (IITPlaylist) ITunesStandIn.this.createPlaylist(name, null, "untitled folder").proxy;
        }

        public int itObjectPersistentIDHigh(final IITObject object) {
            return (int) (part(object).persistentId >>> 32);
        }

        public int itObjectPersistentIDLow(final IITObject object) {
            return (int) part(object).persistentId;
        }

        public IITBrowserWindow browserWindow() {
            return (IITBrowserWindow) browserWindow.proxy;
        }

        public ITPlayerState playerState() {
            return state;
        }

        public IITTrack currentTrack() {
            return current == null ? null : (IITTrack) current.proxy;
        }

        public IITPlaylist currentPlaylist() {
            return currentPlaylist == null ? null : (IITPlaylist) currentPlaylist.proxy;
        }

        private boolean streaming() {
            return state == ITPlayerState.ITPlayerStatePlaying && current.song.file == null;
        }

        public String currentStreamTitle() {
            return streaming() ? (String) current.properties.get("name") : null;
        }

        public String currentStreamURL() {
            return streaming() ? (String) current.properties.get("url") : null;
        }

        public void playPause() {
            if (state == ITPlayerState.ITPlayerStatePlaying) pause();
            else if (current != null) play(current);
            else library.playFirstTrack();
        }

        public void pause() {
            if (state != ITPlayerState.ITPlayerStatePlaying) return;
            state = ITPlayerState.ITPlayerStateStopped;
            fire(sink -> sink.onPlayerStopEvent(current.proxy));
        }

        /**
         * Pauses and goes back to the start of the track.
         */
        public void stop() {
            pause();
            properties.put("playerPosition", 0);
        }

        public void nextTrack() {
            if (current == null) return;
            final int next = current.playlist.entries.indexOf(current) + 1;
            if (next < current.playlist.entries.size()) play(current.playlist.entries.get(next));
            else stop();
        }

        public void previousTrack() {
            if (current == null) return;
            final int previous = current.playlist.entries.indexOf(current) - 1;
            play(previous >= 0 ? current.playlist.entries.get(previous) : current);
        }

        public void openURL(final String url) throws Exception {
            final Entry entry = new Entry(new Song(null), library);
            entry.properties.putAll(properties("name", url, "url", url, "kind", ITTrackKind.ITTrackKindURL));
            library.entries.add(entry);
            fireDatabaseChanged(List.of(), List.of(entry));
            play(entry);
        }

        public void soundVolume(final int volume) {
            final int newVolume = Math.max(0, Math.min(100, volume));
            properties.put("soundVolume", newVolume);
            fire(sink -> sink.onSoundVolumeChangedEvent(newVolume));
        }

        public boolean canSetSongRepeat(final IITPlaylist playlist) {
            return playlists.contains(part(playlist));
        }
    }

    /**
     * The library playlist or a playlist or folder of the user.
     */
    private final class Playlist extends Part {
        final List<Entry> entries = new ArrayList<>();
        private Playlist parent;

        Playlist(final String name, final Playlist parent, final Class<?> type) {
            super(RANDOM.nextLong(), properties("name", name, "sourceID", source.properties.get("sourceID"), "playlistID", ++lastId), type);
            this.parent = parent;
        }

        public IITTrackCollection tracks() {
            return (IITTrackCollection) new Collection(IITTrackCollection.class, entries).proxy;
        }

        public IITTrack tracks(final int index) {
            return index >= 1 && index <= entries.size() ? (IITTrack) entries.get(index - 1).proxy : null;
        }

        public void playFirstTrack() {
            if (!entries.isEmpty()) play(entries.get(0));
        }

        /**
         * Deletes this playlist with the playlists in it; the player leaves a deleted playlist.
         */
        public void delete() {
            final List<Playlist> deleted = new ArrayList<>();
            for (final Playlist playlist : playlists) {
                for (Playlist p = playlist; p != null; p = p.parent) {
                    if (p == this) deleted.add(playlist);
                }
            }
            playlists.removeAll(deleted);
            if (deleted.contains(currentPlaylist)) {
                app.stop();
                current = null;
                currentPlaylist = null;
            }
            fireDatabaseChanged(deleted, List.of());
        }

        /**
         * Adds each file that can be read as audio to the library, where it is not yet, and to this
         * playlist.
         */
        public IITOperationStatus addFiles(final Object filePaths) {
            final List<Entry> added = new ArrayList<>();
            for (final String filePath : (String[]) filePaths) {
                final Path file = Paths.get(filePath).toAbsolutePath();
                Entry entry = library.entries.stream().filter(e -> file.equals(e.song.file)).findFirst().orElse(null);
                if (entry == null) {
                    try {
                        entry = new Entry(new Song(file), library);
                    } catch (final Exception e) {
                        continue;
                    }
                    library.entries.add(entry);
                    added.add(entry);
                }
                if (this != library) {
                    entry = new Entry(entry.song, this);
                    entries.add(entry);
                    added.add(entry);
                }
            }
            fireDatabaseChanged(List.of(), added);
            // Every file is handled before this returns, so the status's inProgress reads false at
            // once; in iTunes adding files can go on after the call returns, and the status
            // reports that.
            return (IITOperationStatus) new Part(0, properties(), IITOperationStatus.class).proxy;
        }

        public IITUserPlaylist parent() {
            return parent == null ? null : (IITUserPlaylist) parent.proxy;
        }

        public void parent(final IITObject newParent) {
            parent = (Playlist) part(newParent);
            fireDatabaseChanged(List.of(), List.of(this));
        }

        public IITPlaylist createPlaylist(final String name) {
            return (IITPlaylist) ITunesStandIn.this.createPlaylist(name, this, "untitled playlist").proxy;
        }

        public IITPlaylist createFolder(final String name) {
            return (IITPlaylist) ITunesStandIn.this.createPlaylist(name, this, "untitled folder").proxy;
        }

        public IITTrack addTrack(final IITTrack track) {
            final Entry entry = new Entry(((Entry) part(track)).song, this);
            entries.add(entry);
            fireDatabaseChanged(List.of(), List.of(entry));
            return (IITTrack) entry.proxy;
        }
    }

    /**
     * A song of the library, with its file, or with none for a URL track.
     */
    private final class Song {
        final Path file;
        final long persistentId = RANDOM.nextLong();
        final Map<String, Object> properties = properties("trackID", ++lastId, "trackDatabaseID", ++lastId,
                "sourceID", source.properties.get("sourceID"), "enabled", true, "dateAdded", new Date());

        Song(final Path file) throws Exception {
            this.file = file;
            if (file != null) read();
        }

        /**
         * Reads the song's data from its file.
         */
        void read() throws Exception {
            final AudioFile audioFile = AudioFileIO.read(file.toFile());
            final Tag tag = audioFile.getTagOrCreateDefault();
            final AudioHeader header = audioFile.getAudioHeader();
            final String title = first(tag, FieldKey.TITLE);
            properties.put("name", title.isEmpty() ? file.getFileName().toString() : title);
            TEXTS.forEach((name, key) -> properties.put(name, first(tag, key)));
            NUMBERS.forEach((name, key) -> properties.put(name, number(first(tag, key))));
            final int seconds = header.getTrackLength();
            properties.putAll(properties("kind", ITTrackKind.ITTrackKindFile, "kindAsString", header.getFormat(),
                    "bitRate", (int) header.getBitRateAsNumber(), "sampleRate", header.getSampleRateAsNumber(),
                    "time", seconds < 3600 ? String.format("%d:%02d", seconds / 60, seconds % 60)
                            : String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60), "size", (int) Files.size(file),
                    "location", file.toString(), "modificationDate", new Date(Files.getLastModifiedTime(file).toMillis())));
        }

        List<Artwork> pictures() throws Exception {
            final Tag tag = AudioFileIO.read(file.toFile()).getTag();
            return tag == null ? List.of() : tag.getArtworkList();
        }

        /**
         * Changes the pictures in the file's tag.
         */
        void editPictures(final Consumer<List<Artwork>> edit) throws Exception {
            final AudioFile audioFile = AudioFileIO.read(file.toFile());
            final Tag tag = audioFile.getTagOrCreateAndSetDefault();
            final List<Artwork> pictures = new ArrayList<>(tag.getArtworkList());
            edit.accept(pictures);
            tag.deleteArtworkField();
            for (final Artwork picture : pictures) tag.addField(picture);
            audioFile.commit();
        }
    }

    /**
     * A song in a playlist. Its persistent id and properties are the song's.
     */
    private final class Entry extends Part {
        final Song song;
        final Playlist playlist;

        Entry(final Song song, final Playlist playlist) {
            super(song.persistentId, song.properties, song.file == null ? IITURLTrack.class : IITFileOrCDTrack.class);
            this.song = song;
            this.playlist = playlist;
        }

        public int index() {
            return playlist.entries.indexOf(this) + 1;
        }

        public IITPlaylist playlist() {
            return (IITPlaylist) playlist.proxy;
        }

        public int playlistID() {
            return (Integer) playlist.properties.get("playlistID");
        }

        /**
         * Removes the entry from its playlist; from the library it removes the song from every
         * playlist.
         */
        public void delete() {
            final List<Entry> deleted = new ArrayList<>();
            for (final Playlist p : playlist == library ? playlists : List.of(playlist)) {
                for (final Entry entry : p.entries) {
                    if (entry == this || playlist == library && entry.song == song) deleted.add(entry);
                }
                p.entries.removeAll(deleted);
            }
            fireDatabaseChanged(deleted, List.of());
        }

        public void play() {
            ITunesStandIn.this.play(this);
        }

        public void updateInfoFromFile() throws Exception {
            song.read();
        }

        public void downloadPodcastEpisode() {
            // a stream has no episode to download here
        }

        public IITArtworkCollection artwork() throws Exception {
            final List<Picture> pictures = new ArrayList<>();
            for (int i = 0, count = song.pictures().size(); i < count; i++) pictures.add(new Picture(song, i));
            return (IITArtworkCollection) new Collection(IITArtworkCollection.class, pictures).proxy;
        }

        public IITArtwork artwork(final int index) throws Exception {
            return index >= 1 && index <= song.pictures().size() ? (IITArtwork) new Picture(song, index - 1).proxy : null;
        }

        public IITArtwork addArtworkFromFile(final String filePath) throws Exception {
            song.editPictures(pictures -> pictures.add(picture(filePath)));
            return (IITArtwork) new Picture(song, song.pictures().size() - 1).proxy;
        }
    }

    private static Artwork picture(final String filePath) {
        try {
            return ArtworkFactory.createArtworkFromFile(new File(filePath));
        } catch (final Exception e) {
            throw new IllegalArgumentException("Cannot read image " + filePath, e);
        }
    }

    /**
     * A picture in the tag of a song's file.
     */
    private final class Picture extends Part {
        private final Song song;
        private final int index;

        Picture(final Song song, final int index) {
            super(0, properties(), IITArtwork.class);
            this.song = song;
            this.index = index;
        }

        public ITArtworkFormat format() throws Exception {
            final String mimeType = song.pictures().get(index).getMimeType();
            if ("image/png".equals(mimeType)) return ITArtworkFormat.ITArtworkFormatPNG;
            if ("image/jpeg".equals(mimeType) || "image/jpg".equals(mimeType)) return ITArtworkFormat.ITArtworkFormatJPEG;
            if ("image/bmp".equals(mimeType)) return ITArtworkFormat.ITArtworkFormatBMP;
            return ITArtworkFormat.ITArtworkFormatUnknown;
        }

        public void saveArtworkToFile(final String filePath) throws Exception {
            Files.write(Paths.get(filePath), song.pictures().get(index).getBinaryData());
        }

        public void setArtworkFromFile(final String filePath) throws Exception {
            song.editPictures(pictures -> pictures.set(index, picture(filePath)));
        }

        public void delete() throws Exception {
            song.editPictures(pictures -> pictures.remove(index));
        }
    }

    /**
     * The error of a call iTunes rejects, with a message of its own, as com4j reads the text of an
     * error code from its Windows library.
     */
    private static final class CallRejected extends ComException {

        CallRejected() {
            super("iTunes does not take COM calls while a dialog is open.", RPC_E_CALL_REJECTED);
        }

        @Override
        public String getMessage() {
            return getDetailMessage();
        }
    }
}
