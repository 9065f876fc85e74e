package com.fenrerix.audiokern.bpm;

/**
 * A tempo in a given unit.
 */
public class Tempo {

    private final float tempo;
    private final TempoUnit unit;

    public Tempo(final float tempo, final TempoUnit unit) {
        this.tempo = tempo;
        this.unit = unit;
    }

    /**
     * Returns the tempo in the given unit.
     *
     * @param unit unit
     * @return tempo, or null if it cannot be given in that unit
     */
    public Float getTempo(final TempoUnit unit) {
        return this.unit == unit ? tempo : null;
    }
}
