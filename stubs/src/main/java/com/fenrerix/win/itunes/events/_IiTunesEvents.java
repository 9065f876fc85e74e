// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes.events;

import com.fenrerix.win.itunes.ITCOMDisabledReason;

/**
 * The events iTunes sends to a sink that was advised of them. Each handler does nothing unless
 * overridden.
 */
public abstract class _IiTunesEvents {

    /**
     * @param deletedObjectIDs an Object[] entry per deleted object
     * @param changedObjectIDs an Object[] entry per added or changed object
     */
    public void onDatabaseChangedEvent(Object deletedObjectIDs, Object changedObjectIDs) {
    }

    public void onPlayerPlayEvent(Object iTrack) {
    }

    public void onPlayerStopEvent(Object iTrack) {
    }

    public void onPlayerPlayingTrackChangedEvent(Object iTrack) {
    }

    public void onUserInterfaceEnabledEvent() {
    }

    public void onCOMCallsDisabledEvent(ITCOMDisabledReason reason) {
    }

    public void onCOMCallsEnabledEvent() {
    }

    public void onQuittingEvent() {
    }

    public void onAboutToPromptUserToQuitEvent() {
    }

    public void onSoundVolumeChangedEvent(int newVolume) {
    }
}
