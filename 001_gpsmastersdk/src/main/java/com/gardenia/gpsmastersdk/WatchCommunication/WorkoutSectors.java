/*
 * Holds a workout's start and stop sector indices, both 0 by default, with no check that start
 * precedes stop.
 */
package com.gardenia.gpsmastersdk.WatchCommunication;

public class WorkoutSectors {

    /**
     * Bytes are signed in Java, so indices above 127 read back negative unless masked with 0xFF.
     */
    private byte start;
    private byte stop;

    public WorkoutSectors() {
        this.start = 0;
        this.stop = 0;
    }

    public WorkoutSectors(byte start, byte stop) {
        this.start = start;
        this.stop = stop;
    }

    public void setStartIndex(byte index) {
        this.start = index;
    }

    public void setStopIndex(byte index) {
        this.stop = index;
    }

    public byte getStartIndex() {
        return this.start;
    }

    public byte getStopIndex() {
        return this.stop;
    }
}
