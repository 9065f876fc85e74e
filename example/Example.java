import com.fenrerix.dozetunes.ITunesImpl;
import com.fenrerix.tunes.ITunes;
import com.fenrerix.tunes.Playlist;
import com.fenrerix.tunes.Track;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Adds the audio files named on the command line to the library, lists its tracks, makes a
 * playlist of the files and plays it.
 */
public class Example {

    public static void main(final String[] args) {
        final ITunes iTunes = new ITunesImpl();
        iTunes.init();
        final Path[] files = Arrays.stream(args).map(Paths::get).toArray(Path[]::new);
        iTunes.getLibraryPlaylist().addFiles(files);
        for (final Track track : iTunes.getLibraryPlaylist().getTracks()) {
            final int seconds = track.getTotalTime() / 1000;
            System.out.println(track.getArtist() + " - " + track.getName() + " " + seconds / 60 + ":" + String.format("%02d", seconds % 60));
        }
        final Playlist playlist = iTunes.getLibraryPlaylist().createPlaylist();
        playlist.setName("Example");
        playlist.addFiles(files);
        iTunes.play(playlist);
        System.out.println(iTunes.getPlayerState() + ": " + iTunes.getCurrentTrack().getName());
    }
}
