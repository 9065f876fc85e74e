package com.fenrerix.core.lang;

/**
 * How often a term occurs in a text.
 *
 * @param term  the term
 * @param count number of occurrences
 */
public record TermFrequency(String term, int count) {
}
