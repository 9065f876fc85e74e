// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

import java.util.Date;

/**
 * A track backed by a file or a CD.
 */
public interface IITFileOrCDTrack extends IITTrack {

    String location();

    void updateInfoFromFile();

    String albumArtist();

    void albumArtist(String albumArtist);

    String lyrics();

    void lyrics(String lyrics);

    int skippedCount();

    void skippedCount(int skippedCount);

    Date skippedDate();

    void skippedDate(Date skippedDate);

    String sortName();

    void sortName(String sortName);

    String sortComposer();

    void sortComposer(String sortComposer);

    String show();

    void show(String show);

    String sortShow();

    void sortShow(String sortShow);

    String sortAlbumArtist();

    void sortAlbumArtist(String sortAlbumArtist);

    String sortArtist();

    void sortArtist(String sortArtist);

    String sortAlbum();

    void sortAlbum(String sortAlbum);

    int albumRating();

    void albumRating(int albumRating);

    ITRatingKind ratingKind();

    ITRatingKind albumRatingKind();

    ITVideoKind videoKind();

    void videoKind(ITVideoKind videoKind);

    boolean podcast();

    Date releaseDate();

    int seasonNumber();

    void seasonNumber(int seasonNumber);

    String episodeID();

    void episodeID(String episodeID);

    int episodeNumber();

    void episodeNumber(int episodeNumber);

    boolean unplayed();

    void unplayed(boolean unplayed);

    boolean partOfGaplessAlbum();

    void partOfGaplessAlbum(boolean partOfGaplessAlbum);
}
