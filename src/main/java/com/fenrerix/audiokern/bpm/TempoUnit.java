package com.fenrerix.audiokern.bpm;

/**
 * Units a tempo is given in.
 */
public enum TempoUnit {
    /**
     * Beats per minute.
     */
    BPM
}
