package com.fenrerix.audiokern;

import com.fenrerix.core.lang.TermFrequency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Normalizes song meta data for comparisons.
 */
public final class AudioMetaDataNormalizer {

    private AudioMetaDataNormalizer() {
    }

    /**
     * Counts the words of a song's lyrics.
     *
     * @param song song
     * @return the lower-cased words with their counts, most frequent first; empty without lyrics
     */
    public static List<TermFrequency> getLyricsTermFrequencies(final AudioSong song) {
        final String lyrics = song.getLyrics();
        final Map<String, Integer> counts = new LinkedHashMap<>();
        if (lyrics != null) {
            for (final String word : lyrics.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) {
                if (!word.isEmpty()) counts.merge(word, 1, Integer::sum);
            }
        }
        final List<TermFrequency> frequencies = new ArrayList<>();
        counts.forEach((term, count) -> frequencies.add(new TermFrequency(term, count)));
        frequencies.sort(Comparator.comparingInt(TermFrequency::count).reversed());
        return frequencies;
    }
}
