/*
 * Adapts the iTunes COM automation interface on Windows to the player-neutral ITunes contract.
 * Transport, volume, repeat mode, current track and playlist calls all go to one lazily created
 * static IiTunes object obtained through getITunes. That object is created inside a
 * TunesUtilities.invokeAndWait task, which also records the initial paused, track and volume
 * values, registers ITunesEventListener and installs a shutdown hook that releases both again. The
 * listener rewrites that shared static state and fires "paused", "song", "currentTrack",
 * "available" and "volume" changes through one static SwingPropertyChangeSupport shared by every
 * instance. Library XML files are gathered from iTunes itself, from iTunesPrefs.xml and from a
 * guess below the documents folder, and artwork is read from the cache that setMusicLibraryFile
 * sets up.
 */
package com.fenrerix.dozetunes;

import com.fenrerix.audiokern.AudioSong;
import com.fenrerix.audiokern.PlayList;
import com.fenrerix.core.OperatingSystem;
import com.fenrerix.core.PList;
import com.fenrerix.core.imageio.ImageLoader;
import com.fenrerix.tunes.ITunes;
import com.fenrerix.tunes.ITunesDownloadedArtwork;
import com.fenrerix.tunes.ITunesElevatedException;
import com.fenrerix.tunes.ITunesRuntimeException;
import com.fenrerix.tunes.LibraryPlaylist;
import com.fenrerix.tunes.PlayerState;
import com.fenrerix.tunes.Playlist;
import com.fenrerix.tunes.RepeatMode;
import com.fenrerix.tunes.Source;
import com.fenrerix.tunes.Track;
import com.fenrerix.tunes.TunesUtilities;
import com.fenrerix.win.itunes.ClassFactory;
import com.fenrerix.win.itunes.IITPlaylist;
import com.fenrerix.win.itunes.IITTrack;
import com.fenrerix.win.itunes.ITCOMDisabledReason;
import com.fenrerix.win.itunes.ITPlayerState;
import com.fenrerix.win.itunes.ITPlaylistRepeatMode;
import com.fenrerix.win.itunes.IiTunes;
import com.fenrerix.win.itunes.events._IiTunesEvents;
import com.fenrerix.win.wsh.IWshShell3;

import com4j.Com4jObject;
import com4j.ComException;
import com4j.EventCookie;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.event.SwingPropertyChangeSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ITunesImpl implements ITunes {

	private static final Logger LOG = LoggerFactory.getLogger(ITunesImpl.class);
	
	/**
	 * Appended either to the APPDATA folder or to user.home plus "/Application Data" in
	 * getITunesPrefsFile.
	 */
	private static final String ITUNES_PREFS_XML_PATH = "/Apple Computer/iTunes/iTunesPrefs.xml";
    /**
     * Error code indicating that the iTunes COM server is not registered.
     */
    private static final String CLASS_NOT_REGISTERED = "80040154";
	/**
	 * Single COM connection shared by all instances. It is null until the first successful
	 * getITunes call and is set back to null by the shutdown hook; it is only assigned inside
	 * invokeAndWait tasks.
	 */
	private static IiTunes tunes;
	/**
	 * Set only through setMusicLibraryFile, whose parent folder also locates the "Album Artwork"
	 * cache.
	 */
	private Path musicLibraryFile;
	/**
	 * Null until setMusicLibraryFile runs; the artwork methods pass it as is to the static
	 * ITunesDownloadedArtwork helpers.
	 */
	private ITunesDownloadedArtwork iTunesDownloadedArtwork;
	/**
	 * Static, so listeners added on any instance receive the events fired by the single COM
	 * listener; the true argument makes Swing deliver them on the event dispatch thread.
	 */
	private static final PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(ITunesImpl.class, true);
	/**
	 * Becomes true once the COM object is created, then follows the COM-calls-disabled and
	 * COM-calls-enabled events; it stays false before the first getITunes call.
	 */
	private static boolean available;
	/**
	 * True when iTunes reported the stopped state at connect time or after a stop event; it is the
	 * old value for "paused" change events.
	 */
	private static boolean paused;
	/**
	 * Last known current track, refreshed by getCurrentTrack and by the play, stop and
	 * track-changed events, which use it as the old value of their changes.
	 */
	private static IITTrack track;
	/**
	 * Last iTunes volume on the 0 to 100 scale; events report it divided by 100, so 75 becomes
	 * 0.75.
	 */
	private static int volume;

	/**
	 * Returns the shared COM object, creating it on first use and allowing one attempt to register
	 * the automation server if creation fails.
	 */
	static IiTunes getITunes() {
		return getITunes(true);
	}
	
	/**
	 * The null check and the creation both run in a task with a three-minute limit, so later calls
	 * find tunes set and only return it. When registration is allowed and succeeds, the method
	 * calls itself with the flag false, so registration is tried at most once per call chain.
	 */
	private static IiTunes getITunes(boolean tryToRegisterAutomationServer) {
		try {
			TunesUtilities.invokeAndWait(() -> {
				if (tunes == null) {
					try {
						tunes = ClassFactory.createiTunesApp();
						// Only the stopped state counts as paused here, so an iTunes that is
						// playing or in any other state starts as not paused.
						paused = tunes.playerState() == ITPlayerState.ITPlayerStateStopped;
						track = tunes.currentTrack();
						volume = tunes.soundVolume();
						available = true;
						EventCookie ec = null;
						// A failure to register the listener is only logged: the connection still
						// works but no property changes will ever fire, and ec stays null so the
						// hook skips closing it.
						try {
							ec = tunes.advise(_IiTunesEvents.class, new ITunesEventListener());
						} catch (Exception e) {
							LOG.error("Failed to register ITunesEventListener: " + e, e);
						}

						// Copied to a final local because the shutdown-hook lambda can only
						// capture effectively final variables.
						final EventCookie eventCookie = ec;
						// At JVM exit the hook closes the event cookie before disposing tunes,
						// through invokeAndWait again but limited to ten seconds; any failure
						// there is only logged.
						final Thread shutdownHook = new Thread(() -> {
							try {
								TunesUtilities.invokeAndWait(() -> {
									if (eventCookie != null) {
										LOG.info("Closing cookie...");
										try {
											eventCookie.close();
										} catch (Exception e) {
											LOG.error("Failed to close iTunes EventCookie.", e);
										}
									}
									if (tunes != null) {
										LOG.info("Disposing iTunes...");
										try {
											tunes.dispose();
										} catch (IllegalStateException e) {
											LOG.debug("iTunes COM object already disposed.");
										} finally {
											tunes = null;
										}
									}
								}, 10L, TimeUnit.SECONDS);
							} catch (Exception e) {
								LOG.warn(e.toString(), e);
							}
						}, "De-Register COM listener");
						Runtime.getRuntime().addShutdownHook(shutdownHook);
					} catch (RuntimeException e) {
						LOG.error("Failed to create iTunes App: " + e, e);

                        // The failure is classified from the exception text. A text containing
                        // 800702e4 is reported as needing elevation and never reaches the
                        // registration retry below.
                        boolean elevationRequired = e.toString().contains("800702e4");
                        if (elevationRequired) {
                            throw new ITunesRuntimeException("Failed to communicate with iTunes, because elevation is required (800702e4).", e);
                        }
                        else if (e.toString().contains(CLASS_NOT_REGISTERED) && OperatingSystem.isElevated()) {
                            throw new ITunesElevatedException("Failed to communicate with iTunes, because beaTunes runs as administrator and iTunes does not (" + CLASS_NOT_REGISTERED + ").", e);
                        }

                        if (tryToRegisterAutomationServer) {
                            if (!elevationRequired) {
                                // Extra attempt to register the iTunes automation server
                                if (registerITunesAutomationServer()) {
                                    // Retries with the flag false, so a second failure ends in the
                                    // generic exception below instead of another registration; the
                                    // return leaves the task because the nested call has already
                                    // set tunes.
                                    getITunes(false);
                                    return;
                                }
                            }
                        }
                        throw new ITunesRuntimeException("Failed to communicate with iTunes. Please make sure the iTunes COM object is installed properly.", e);
					}
				}
			}, 3L, TimeUnit.MINUTES);
		} catch (ExecutionException e) {
            if (e.getCause() instanceof ITunesRuntimeException) {
                throw (RuntimeException)e.getCause();
            }
            throw new ITunesRuntimeException(e.getCause());
		} catch (InterruptedException | TimeoutException e) {
			throw new ITunesRuntimeException(e);
		}

		return tunes;
	}

    /**
     * Registers the iTunes automation server by launching iTunes.exe and
     * telling it to register itself.
     * <p>
     * This method launches iTunes with the argument <em>/regserver</em> and waits
     * for it to finish.
     *
     * @return boolean, where true means that the automation server was probably registered successfully.
     */
    private static boolean registerITunesAutomationServer() {
        if (LOG.isDebugEnabled()) LOG.debug("Trying to register iTunes automation server...");
        try {
            // Prefers ProgramFiles(x86) when that variable is set, else ProgramFiles; with
            // ProgramFiles(x86)=C:\Program Files (x86), the executable is expected at C:\Program
            // Files (x86)/iTunes/iTunes.exe.
            final String pathname = System.getenv("ProgramFiles(x86)") != null? System.getenv("ProgramFiles(x86)"): System.getenv("ProgramFiles");
            final File iTunesFolder = new File(pathname + "/iTunes");
            final File iTunesExe = new File(pathname + "/iTunes/iTunes.exe");
            if (LOG.isDebugEnabled()) LOG.debug("iTunes executable: " + iTunesExe);
            if (iTunesExe.exists() && iTunesFolder.isDirectory()) {

                // Runs with the iTunes folder as working directory, and forward slashes in the
                // absolute path are turned into backslashes for the Windows command line.
                final ProcessBuilder processBuilder = new ProcessBuilder().directory(iTunesFolder)
                        .command(iTunesExe.getAbsolutePath().replace('/', '\\'),
                                "/regserver");
                final Process process = processBuilder.start();
                if (LOG.isDebugEnabled()) LOG.debug(process.pid() + ": " + process.info());
                // log whatever iTunes writes to the error stream
                final InputStream errorStream = process.getErrorStream();
                // Logs a single read of at most 2048 bytes; the read blocks until the process
                // writes to its error stream or closes it.
                byte buf[] = new byte[2048];
                int justRead = errorStream.read(buf);
                if (justRead > 0) {
                    String message = new String(buf, 0, justRead);
                    LOG.error(message);
                }
                // Waits without a time limit. Any exception or a missing executable makes the
                // method return false instead.
                process.waitFor();
                if (LOG.isDebugEnabled()) LOG.debug("Exit value: " + process.exitValue());
                // If iTunes was successful, the process will return a 0
                return process.exitValue() == 0;
            }
            else LOG.error("Failed to find iTunes.exe");
        } catch (Exception e) {
            LOG.error("Failed to register iTunes automation server: " + e, e);
        }
        return false;
    }

	/**
	 * Creates the WSH shell COM object that getDefaultITunesMusicLibraryFile uses to find the
	 * documents folder, turning a creation failure into ITunesRuntimeException.
	 */
	private static IWshShell3 createShell() {
		try {
			return com.fenrerix.win.wsh.ClassFactory.createWshShell();
		} catch (RuntimeException e) {
			LOG.error("Failed to create WSH shell: " + e, e);
			throw new ITunesRuntimeException("Failed to create WSH shell. Please make sure WSH is installed properly.", e);
		}
	}

	/**
	 * Exercises the COM connection by creating a playlist in the library, waiting one second and
	 * deleting it, and only logs a failure. The version line afterwards calls getITunes outside
	 * the try, so a connection failure there propagates.
	 */
	public void init() {
		LOG.info("Initializing ...");
		try {
			Playlist playlist = getLibraryPlaylist().createPlaylist();
			Thread.sleep(1000);
			playlist.delete();
		} catch (Exception e) {
			LOG.error(e.toString(), e);
		}
		LOG.info(getName() + " version " + getVersion() + " is started.");
	}

	public String getName() {
		return "iTunes";
	}

	public String getVersion() {
		return getITunes().version();
	}

	/**
	 * Collects the library XML files: the one reported by iTunes, the locations
	 * stored under "iTunes Library XML Location:" in the "User Preferences" of iTunesPrefs.xml,
	 * and the guessed default library file.
	 * 
	 * @return existing, readable library files
	 */
	public Path[] getITunesMusicLibraryFiles() {
		if (LOG.isDebugEnabled())
			LOG.debug("getITunesMusicLibraryFiles()");
		final List<Path> libraries = new ArrayList<>();
		try {
			// A ComException from this call is escalated to ITunesRuntimeException, unlike
			// failures from the later sources, which are only logged; a missing or unreadable path
			// only logs a warning.
			final String comFile = getITunes().libraryXMLPath();
			if (LOG.isInfoEnabled())
				LOG.info("libraryXMLPath(): " + comFile);
			if (comFile != null) {
				final Path file = Paths.get(comFile);
				if (Files.exists(file) && Files.isReadable(file)) {
					try {
						// toRealPath gives the canonical form that the contains check for the
						// default file compares against.
						libraries.add(file.toRealPath());
					} catch (IOException e) {
						LOG.error(e.toString(), e);
					}
				} else if (Files.notExists(file))
					LOG.warn("Library file does not exist: " + file);
				else if (!Files.isReadable(file)) {
					LOG.warn("Library file cannot be read: " + file);
				}
			}
		} catch (ComException e) {
			LOG.error("Error while asking iTunes for the libraryXMLPath. Is iTunes XML file sharing in the advanced preferences enabled?" + e, e);
			throw new ITunesRuntimeException(
					"Exception in libraryXMLPath(): Please make sure, sharing of the iTunes Library XML file is enabled in the iTunes advanced preferences.", e);
		}

		final Path prefsFile = getITunesPrefsFile();
		if (prefsFile != null) {
			try {
				PList pList = new PList(prefsFile);
				Map root = (Map)pList.parse();
				Map userPreferences = (Map) root.get("User Preferences");
				if (userPreferences != null) {
					// Each matching value is Base64 text of a UTF-16LE path string; the MIME
					// decoder tolerates line breaks inside it, and every readable path is added as
					// its real path.
					for (String key : ((Set<String>)userPreferences.keySet())) {
						if (key.startsWith("iTunes Library XML Location:")) {
							String value = (String)userPreferences.get(key);
							String path = new String(
									Base64.getMimeDecoder().decode(value),
									StandardCharsets.UTF_16LE);
							Path library = Paths.get(path);
							if (LOG.isDebugEnabled()) LOG.debug(key + "=" + path);
							if (Files.exists(library) && Files.isReadable(library)) {
								libraries.add(library.toRealPath());
							}
						}
					}
				}
			} catch(Exception e) {
				LOG.error(e.toString(), e);
			}
		}

		// The guessed default is appended only if its real path is not already in the list, so the
		// library that iTunes reports is not listed twice.
		final Path iTunesMusicLibraryFile = getDefaultITunesMusicLibraryFile();
		if (iTunesMusicLibraryFile != null) {
			try {
				final Path canonical = iTunesMusicLibraryFile.toRealPath();
				if (!libraries.contains(canonical))
					libraries.add(canonical);
			} catch (IOException e) {
				LOG.error(e.toString(), e);
			}
		}

		if (LOG.isDebugEnabled()) LOG.debug("Existing libraries: " + libraries);
		// The order is the iTunes-reported file, then the prefs entries, then the default; the
		// array is empty when none of them was found.
		return libraries.toArray(new Path[libraries.size()]);
	}

	/**
	 * Counts a readable file at the path iTunes reports as sharing enabled. Any exception,
	 * including a null path or a COM failure, gives false.
	 */
	public boolean isLibraryXMLSharingEnabled() {
		try {
			return new File(getITunes().libraryXMLPath()).canRead();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Checks APPDATA first, then user.home plus "/Application Data"; returns null with a warning
	 * when neither file exists.
	 */
	private static Path getITunesPrefsFile() {
		final String appdata = System.getenv("APPDATA");
		if (appdata != null && Files.exists(Paths.get(appdata + ITUNES_PREFS_XML_PATH))) {
			Path prefsFile = Paths.get(appdata + ITUNES_PREFS_XML_PATH);
			if (LOG.isDebugEnabled()) LOG.debug("Found iTunesPrefs.xml using appdata: " + prefsFile);
			return prefsFile;
		}
		else {
			Path prefsFile = Paths.get(System.getProperty("user.home") + "/Application Data" + ITUNES_PREFS_XML_PATH);
			if (Files.exists(prefsFile)) {
				if (LOG.isDebugEnabled()) LOG.debug("Found iTunesPrefs.xml using user.home: " + prefsFile);
				return prefsFile;
			}
		}
		// fail
		LOG.warn("Failed to find iTunesPrefs.xml (appdata=" + appdata + ",user.home=" + System.getProperty("user.home") + ")");
		return null;
	}

	/**
	 * Tries to guess where the iTunes Music Library.xml should be. The path is either
	 * <em>My Music/iTunes/iTunes Music Library.xml</em> below the documents folder or
	 * <em>Music/iTunes/iTunes Music Library.xml</em> next to it. The WSH shell is used to get hold
	 * of the documents folder, and the search walks on from there.
	 * 
	 * @return path of default iTunes Music Library, null if the file could not be found or cannot be read
	 */
	private Path getDefaultITunesMusicLibraryFile() {
		if (LOG.isDebugEnabled())
			LOG.debug("getDefaultITunesMusicLibraryFile()");
		Path defaultFileName = null;
		IWshShell3 wshShell = createShell();

		// retrieve the documents folder
		String pathname = (String) wshShell.specialFolders("MyDocuments");
		// Asks the WSH shell for the documents folder, which may not exist; the two fixed layouts
		// are tried before any scan.
		Path myDocuments = Paths.get(pathname);
		if (LOG.isDebugEnabled())
			LOG.debug("My Documents: " + myDocuments + " (exists: " + Files.exists(myDocuments) + ")");

		// Candidates in order: My Music below documents, then Music in the parent of documents,
		// then a scan of subfolders.
		if (Files.exists(myDocuments.resolve("My Music/iTunes/iTunes Music Library.xml")))
			defaultFileName = myDocuments.resolve("My Music/iTunes/iTunes Music Library.xml");
		else if (myDocuments.getParent() != null && Files.exists(myDocuments.getParent().resolve("Music/iTunes/iTunes Music Library.xml")))
			defaultFileName = myDocuments.getParent().resolve("Music/iTunes/iTunes Music Library.xml");
		else {
			// Collects the direct subfolders of documents and then of its parent. It takes the
			// first folder that holds iTunes/iTunes Music Library.xml or iTunes/iTunes
			// Library.xml, checking both names in each folder before moving on; the order within
			// each listing is whatever Files.list yields.
			if (Files.exists(myDocuments)) {
				// fallback: walk the sub-folders to find an iTunes folder and go from there
				final List<Path> possibleDirs = new ArrayList<>();
				try (Stream<Path> list = Files.list(myDocuments)) {
					possibleDirs.addAll(list.filter(entry -> Files.isDirectory(entry)).collect(Collectors.toList()));
				} catch (Exception e) {
					LOG.error(e.toString(), e);
				}
				if (myDocuments.getParent() != null) {
					try (Stream<Path> list = Files.list(myDocuments.getParent())) {
						possibleDirs.addAll(list.filter(entry -> Files.isDirectory(entry)).collect(Collectors.toList()));
					} catch (IOException e) {
						LOG.error(e.toString(), e);
					}
				}
	            for (Path myDocumentsFile : possibleDirs) {
	                Path f = myDocumentsFile.resolve("iTunes/iTunes Music Library.xml");
					if (LOG.isDebugEnabled())
						LOG.debug("Checking " + f);
					if (Files.exists(f)) {
						if (LOG.isInfoEnabled())
							LOG.info("Found library file: " + f);
						defaultFileName = f;
						break;
					}
					f = myDocumentsFile.resolve("iTunes/iTunes Library.xml");
					if (LOG.isDebugEnabled())
						LOG.debug("Checking " + f);
					if (Files.exists(f)) {
						if (LOG.isInfoEnabled())
							LOG.info("Found library file: " + f);
						defaultFileName = f;
						break;
					}
				}
			}
			// When nothing was found, the first fixed candidate is used again, which the check
			// below normally rejects as missing, so null is returned.
			if (defaultFileName == null) {
				LOG.warn("Failed to find iTunes Music Library.xml");
				defaultFileName = myDocuments.resolve("My Music/iTunes/iTunes Music Library.xml");
			}
		}

		// Returns null for a missing or unreadable candidate, so callers only ever receive a
		// readable file.
		if (Files.notExists(defaultFileName) || !Files.isReadable(defaultFileName)) {
			if (LOG.isDebugEnabled())
				LOG.debug("Return: null");
			return null;
		} else {
			if (LOG.isDebugEnabled())
				LOG.debug("Return: " + defaultFileName);
			return defaultFileName;
		}
	}

	public Path getMusicLibraryFile() {
		return musicLibraryFile;
	}

	/**
	 * Also asks iTunes for the library source id and builds the artwork cache over the "Album
	 * Artwork" folder next to the library file. The path must have a parent folder, and the
	 * artwork methods depend on this having run.
	 */
	public void setMusicLibraryFile(Path musicLibraryFile) {
		this.musicLibraryFile = musicLibraryFile;
		// use cached artwork
		long cachedLibraryId = getLibrarySource().getId();
		iTunesDownloadedArtwork = new ITunesDownloadedArtwork(musicLibraryFile.getParent().resolve("Album Artwork"), cachedLibraryId);
	}

	public InputStream openPrimaryArtworkStreamFromCache(AudioSong song) {
		if (song != null) {
			// The cache lookup receives the library playlist, fetched again through COM on each
			// call.
			return ITunesDownloadedArtwork.openPrimaryArtworkStreamFromCache(iTunesDownloadedArtwork, song.getId(), getLibraryPlaylist());
		} else
			return null;
	}

	public void removePrimaryArtworkFromCache(long songId) {
		ITunesDownloadedArtwork.removeFromCache(iTunesDownloadedArtwork, songId);
	}

	public boolean isPrimaryArtworkInCache(AudioSong song) {
		if (song == null)
			return false;
		return ITunesDownloadedArtwork.isPrimaryArtworkInCache(iTunesDownloadedArtwork, song.getId(), getLibraryPlaylist());
	}
	
	/**
	 * Returns null when the song is null, nothing is cached or loading the image fails. An opened
	 * stream is closed in finally, and a close failure is only logged.
	 */
	public Image getPrimaryArtworkFromCache(AudioSong song) {
	    InputStream inputStream = null;
	    try {
	        inputStream = openPrimaryArtworkStreamFromCache(song);
	        if (inputStream == null) return null;
	        try {
	            return ImageLoader.load(inputStream);
	        } catch (IOException e) {
	            LOG.error(e.toString(), e);
	        }
	    }
	    finally {
	        if (inputStream != null) {
	            try {
	                inputStream.close();
	            } catch (IOException e) {
	                LOG.error(e.toString(), e);
	            }
	        }
	    }
	    return null;
	}

	public void playPause() {
		getITunes().playPause();
	}

	public void pause() {
		getITunes().pause();
	}

	public void stop() {
		getITunes().stop();
	}

	public boolean getMute() {
		return getITunes().mute();
	}

	public void setMute(boolean mute) {
		getITunes().mute(mute);
	}

	/**
	 * Eject functionality is not supported.
	 */
	public void eject() {
		throw new RuntimeException("Operation not supported.");
	}

	public void next() {
		getITunes().nextTrack();
	}

	public void previous() {
		getITunes().previousTrack();
	}

	/**
	 * Maps the 0..1 scale to the integer 0..100 iTunes volume by truncation, so 0.756 becomes 75.
	 */
	public void setVolume(float volume) {
		getITunes().soundVolume((int) (volume * 100));
	}

	public float getVolume() {
		// Also refreshes the shared volume field; a value of 40 from iTunes returns 0.4.
		volume = getITunes().soundVolume();
		return volume / 100f;
	}

	public void play(Track track) {
		track.play();
	}

	/**
	 * Needs a PlaylistImpl. Another Playlist implementation fails the cast, which is caught and
	 * only logged like a COM failure.
	 */
	public void play(Playlist playlist) {
		try {
			((PlaylistImpl) playlist).getIitObject().queryInterface(IITPlaylist.class).playFirstTrack();
		} catch (Exception e) {
			LOG.error(e.toString(), e);
		}
	}

	/**
	 * Each call wraps the COM object in a new SourceImpl, so repeated calls give different wrapper
	 * instances.
	 */
	public Source getLibrarySource() {
		return new SourceImpl(getITunes().librarySource());
	}

	public LibraryPlaylist getLibraryPlaylist() {
		return new LibraryPlaylistImpl(getITunes().libraryPlaylist());
	}

	public long getTime() {
		// The iTunes position is in whole seconds and is scaled to milliseconds, so 83 becomes
		// 83000.
		return getITunes().playerPosition() * 1000L;
	}

	public void setTime(long time) {
		// Rounds milliseconds to the nearest second: 1499 gives 1 and 1500 gives 2.
		getITunes().playerPosition(Math.round(time / 1000f));
	}

	public PlayerState getPlayerState() {
		ITPlayerState state = getITunes().playerState();
		switch (state) {
		case ITPlayerStateFastForward:
			return PlayerState.FAST_FORWARDING;
		case ITPlayerStatePlaying:
			return PlayerState.PLAYING;
		case ITPlayerStateRewind:
			return PlayerState.REWINDING;
		case ITPlayerStateStopped:
			return PlayerState.STOPPED;
		// Any state not listed above maps to PAUSED.
		default:
			return PlayerState.PAUSED;
		}
	}

	public Playlist getCurrentPlaylist() {
		IITPlaylist playlist = getITunes().currentPlaylist();
		// Null when iTunes reports no current playlist.
		if (playlist == null)
			return null;
		return new PlaylistImpl(playlist);
	}

	public String getCurrentStreamTitle() {
		return getITunes().currentStreamTitle();
	}

	public String getCurrentStreamURL() {
		return getITunes().currentStreamURL();
	}

	public void openLocation(String url) {
		getITunes().openURL(url);
	}

	public Track getCurrentTrack() {
		// Also refreshes the shared track field that the player events use as their old value.
		track = getITunes().currentTrack();
		return track == null ? null : new TrackImpl(track);
	}

	public boolean isSupportedPlayList(PlayList.Kind kind) {
		// A null kind counts as supported; any other kind is supported only if it is one of the
		// six listed.
		if (kind == null)
			return true;
		return Arrays.asList(PlayList.Kind.AUDIOBOOKS, PlayList.Kind.MOVIES, PlayList.Kind.TV_SHOWS, PlayList.Kind.MUSIC_VIDEOS, PlayList.Kind.MUSIC,
				PlayList.Kind.PODCASTS).contains(kind);
	}

	public RepeatMode getRepeatMode() {
		final IITPlaylist iitPlaylist = getITunes().currentPlaylist();
		// OFF both when there is no current playlist and for an unrecognised mode.
		if (iitPlaylist == null)
			return RepeatMode.OFF;
		ITPlaylistRepeatMode itPlaylistRepeatMode = iitPlaylist.songRepeat();
		switch (itPlaylistRepeatMode) {
		case ITPlaylistRepeatModeOff:
			return RepeatMode.OFF;
		case ITPlaylistRepeatModeOne:
			return RepeatMode.ONE;
		case ITPlaylistRepeatModeAll:
			return RepeatMode.ALL;
		default:
			return RepeatMode.OFF;
		}
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		IITPlaylist iitPlaylist = getITunes().currentPlaylist();
		// Changes the mode only when a current playlist exists and iTunes allows setting repeat on
		// it, otherwise only warns; a null repeatMode throws from the switch.
		if (iitPlaylist != null && getITunes().canSetSongRepeat(iitPlaylist)) {
			switch (repeatMode) {
			case OFF:
				iitPlaylist.songRepeat(ITPlaylistRepeatMode.ITPlaylistRepeatModeOff);
				break;
			case ONE:
				iitPlaylist.songRepeat(ITPlaylistRepeatMode.ITPlaylistRepeatModeOne);
				break;
			case ALL:
				iitPlaylist.songRepeat(ITPlaylistRepeatMode.ITPlaylistRepeatModeAll);
				break;
			}
		}
		else {
			LOG.warn("Failed to set repeat mode " + repeatMode + ". Current playlist=" + iitPlaylist);
		}

	}

	public boolean isAvailable() {
		return available;
	}

	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, propertyChangeListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, propertyChangeListener);
	}

	/**
	 * Receives the iTunes COM events once getITunes has registered it. The player events replace
	 * the shared track and paused fields and fire changes, the COM-call events toggle available,
	 * and the rest only log.
	 */
	private static class ITunesEventListener extends _IiTunesEvents {

		@Override
		public void onDatabaseChangedEvent(java.lang.Object deletedObjectIDs, java.lang.Object changedObjectIDs) {
			if (LOG.isInfoEnabled()) {
				// Both arguments are cast to Object[] only when info logging is on, to log their
				// lengths and contents.
				String del = Arrays.toString((Object[])deletedObjectIDs);
				String cha = Arrays.toString((Object[])changedObjectIDs);
				LOG.info("Database change. Deleted objects: " + ((Object[])deletedObjectIDs).length + " (" + del + "), changed objects: " + ((Object[])changedObjectIDs).length + " (" + cha + ")");
			}
		}


		@Override
		public void onPlayerPlayEvent(java.lang.Object iTrack) {
			// Fires "paused" as false, then "song" and "currentTrack" with new TrackImpl wrappers
			// of the old and new track. PropertyChangeSupport drops a change whose old and new
			// values are equal and non-null, so a repeated paused value fires nothing and the
			// track changes depend on TrackImpl equality.
			IITTrack oldTrack = track;
			boolean oldPaused = paused;
			// The raw event argument is queried for IITTrack; a null argument leaves no current
			// track.
			track = iTrack == null ? null : ((Com4jObject) iTrack).queryInterface(IITTrack.class);
			paused = false;
			propertyChangeSupport.firePropertyChange("paused", oldPaused, paused);
			propertyChangeSupport.firePropertyChange("song", oldTrack == null ? null : new TrackImpl(oldTrack), track == null ? null : new TrackImpl(track));
			propertyChangeSupport.firePropertyChange("currentTrack", oldTrack == null ? null : new TrackImpl(oldTrack), track == null ? null : new TrackImpl(track));
		}


		@Override
		public void onPlayerStopEvent(java.lang.Object iTrack) {
			IITTrack oldTrack = track;
			// Mirrors the play event but sets paused to true.
			boolean oldPaused = paused;
			track = iTrack == null ? null : ((Com4jObject) iTrack).queryInterface(IITTrack.class);
			paused = true;
			propertyChangeSupport.firePropertyChange("paused", oldPaused, paused);
			propertyChangeSupport.firePropertyChange("song", oldTrack == null ? null : new TrackImpl(oldTrack), track == null ? null : new TrackImpl(track));
			propertyChangeSupport.firePropertyChange("currentTrack", oldTrack == null ? null : new TrackImpl(oldTrack), track == null ? null : new TrackImpl(track));
		}


		@Override
		public void onPlayerPlayingTrackChangedEvent(java.lang.Object iTrack) {
			// Unlike the play and stop events, this leaves paused unchanged.
			IITTrack oldTrack = track;
			track =  iTrack == null ? null : ((Com4jObject) iTrack).queryInterface(IITTrack.class);
			propertyChangeSupport.firePropertyChange("song", oldTrack == null ? null : new TrackImpl(oldTrack), track == null ? null : new TrackImpl(track));
			propertyChangeSupport.firePropertyChange("currentTrack", oldTrack == null ? null : new TrackImpl(oldTrack), track == null ? null : new TrackImpl(track));
		}


		@Override
		public void onUserInterfaceEnabledEvent() {
			if (LOG.isInfoEnabled())
				LOG.info("iTunes user interface is no longer disabled: onUserInterfaceEnabledEvent()");	        
		}


		@Override
		public void onCOMCallsDisabledEvent(ITCOMDisabledReason reason) {
			if (LOG.isWarnEnabled())
				LOG.warn("iTunes COM calls are disabled: " + reason); 
			// Marks the connection unavailable, so isAvailable returns false until COM calls are
			// enabled again.
			boolean oldAvailable = available;
			available = false;
			propertyChangeSupport.firePropertyChange("available", oldAvailable, available);
		}


		@Override
		public void onCOMCallsEnabledEvent() {
			if (LOG.isInfoEnabled())
				LOG.info("iTunes COM calls are enabled.");
			boolean oldAvailable = available;
			available = true;
			propertyChangeSupport.firePropertyChange("available", oldAvailable, available);
		}


		@Override
		public void onQuittingEvent() {
			if (LOG.isInfoEnabled())
				LOG.info("iTunes is about to quit."); 
		}


		@Override
		public void onAboutToPromptUserToQuitEvent() {
			if (LOG.isInfoEnabled())
				LOG.info("iTunes is about to prompt the user to quit."); 
		}


		@Override
		public void onSoundVolumeChangedEvent(int newVolume) {
			// The event value is on the 0 to 100 scale, and listeners receive old and new values
			// as floats on 0..1, so a change from 50 to 80 fires 0.5 and 0.8.
			int oldVolume = volume;
			volume = newVolume;
			propertyChangeSupport.firePropertyChange("volume", oldVolume / 100f, volume / 100f);
		}

	}
}
