package com.fenrerix.tunes;

/**
 * States of the player.
 */
public enum PlayerState {
    PLAYING, PAUSED, STOPPED, FAST_FORWARDING, REWINDING
}
