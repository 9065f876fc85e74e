// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

import java.util.Date;

/**
 * A track.
 */
public interface IITTrack extends IITObject {

    ITTrackKind kind();

    String kindAsString();

    /**
     * @return 1-based index in the playlist the track was taken from
     */
    int index();

    IITPlaylist playlist();

    void delete();

    void play();

    IITArtwork addArtworkFromFile(String filePath);

    IITArtworkCollection artwork();

    /**
     * @param index 1-based index
     */
    IITArtwork artwork(int index);

    String album();

    void album(String album);

    String artist();

    void artist(String artist);

    int bpm();

    void bpm(int bpm);

    String comment();

    void comment(String comment);

    boolean compilation();

    void compilation(boolean compilation);

    String composer();

    void composer(String composer);

    String genre();

    void genre(String genre);

    String grouping();

    void grouping(String grouping);

    int year();

    void year(int year);

    int trackNumber();

    void trackNumber(int trackNumber);

    int trackCount();

    void trackCount(int trackCount);

    int discNumber();

    void discNumber(int discNumber);

    int discCount();

    void discCount(int discCount);

    int playedCount();

    void playedCount(int playedCount);

    Date playedDate();

    void playedDate(Date playedDate);

    boolean enabled();

    void enabled(boolean enabled);

    int rating();

    void rating(int rating);

    int volumeAdjustment();

    void volumeAdjustment(int volumeAdjustment);

    /**
     * @return start in seconds
     */
    int start();

    void start(int start);

    /**
     * @return finish in seconds
     */
    int finish();

    void finish(int finish);

    int bitRate();

    int sampleRate();

    /**
     * @return size in bytes
     */
    int size();

    /**
     * @return length as "m:ss"
     */
    String time();

    Date dateAdded();

    Date modificationDate();
}
