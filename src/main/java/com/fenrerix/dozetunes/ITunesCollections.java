package com.fenrerix.dozetunes;

import com.fenrerix.audiokern.AudioArtwork;
import com.fenrerix.tunes.Playlist;
import com.fenrerix.tunes.Track;
import com.fenrerix.win.itunes.IITArtworkCollection;
import com.fenrerix.win.itunes.IITLibraryPlaylist;
import com.fenrerix.win.itunes.IITPlaylist;
import com.fenrerix.win.itunes.IITPlaylistCollection;
import com.fenrerix.win.itunes.IITTrackCollection;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates array's from ITrackCollection's and IPlaylistCollection's.
 */
public final class ITunesCollections {
    private static final Logger LOG = LoggerFactory.getLogger(ITunesCollections.class);

    /**
     * Hide constructor.
     */
    private ITunesCollections() {
    }

    /**
     * Converts an ITrackCollection into an array of ITTrack's.
     *
     * @param trackCollection a {@link IITTrackCollection}
     * @return array of tracks contained in the given trackCollection
     */
    public static Track[] toArray(final IITTrackCollection trackCollection) {
        // A null collection gives an empty array.
        int count = trackCollection == null ? 0 : trackCollection.count();
        final Track[] tracks = new Track[count];
        // The collection indices are 1-based, so item i goes into slot i - 1.
        for (int i = 1; i <= count; i++) {
            tracks[i - 1] = new TrackImpl(trackCollection.item(i));
        }
        return tracks;
    }

    /**
     * Converts an IPlaylistCollection into an array of IPlaylist's.
     *
     * @param playlistCollection a {@link IITPlaylistCollection}
     * @return array of playlists contained in the given playlistCollection
     */
    public static Playlist[] toArray(final IITPlaylistCollection playlistCollection) {
        int count = playlistCollection == null ? 0 : playlistCollection.count();
        final Playlist[] playlists = new Playlist[count];
        for (int i = 1; i <= count; i++) {
            final IITPlaylist playlist = playlistCollection.item(i);
            // Library playlists are wrapped as LibraryPlaylistImpl through their
            // IITLibraryPlaylist interface. All others become plain PlaylistImpl.
            if (playlist.is(IITLibraryPlaylist.class)) {
                playlists[i - 1] = new LibraryPlaylistImpl(playlist.queryInterface(IITLibraryPlaylist.class));
            }
            else {
                playlists[i - 1] = new PlaylistImpl(playlist);
            }
        }
        return playlists;
    }

    /**
     * Converts an {@link IITArtworkCollection} into an array of {@link AudioArtwork}.
     *
     * @param artworkCollection {@link IITArtworkCollection}
     * @return AudioArtwork instances
     */
    public static AudioArtwork[] toArray(final IITArtworkCollection artworkCollection) {
        final int count = artworkCollection == null ? 0 : artworkCollection.count();
        final List<AudioArtwork> artworks = new ArrayList<AudioArtwork>(count);
        for (int i = 1; i <= count; i++) {
            // A failing item is logged and skipped. The result can therefore be shorter than
            // count, and its positions may not match the collection's. ArtworkImpl.get can return
            // a shared cached instance.
            try {
                artworks.add(ArtworkImpl.get(artworkCollection.item(i)));
            } catch (final Exception e) {
                // Artwork deleted in the meantime is only a warning. Every other failure is logged
                // as an error.
                if (e.getMessage() != null && e.getMessage().contains("has been deleted")) {
                    // "XYZ has been deleted."
                    LOG.warn("Failed to create ArtworkImpl: The artwork for item " + i + " has been deleted.");
                }
                else {
                    LOG.error("Failed to create ArtworkImpl: " + e, e);
                }
            }
        }
        return artworks.toArray(new AudioArtwork[artworks.size()]);
    }

}
