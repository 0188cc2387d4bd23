/*
 * Records where one workout lies on the watch: a start sector index plus an ordered list of
 * further sector indices, duplicates kept.
 */
package com.gardenia.gpsmastersdk.WatchCommunication;

import java.util.ArrayList;

public class NWorkoutSectors {

    private byte start;

    private ArrayList<Byte> data; // data track sectors

    public NWorkoutSectors() {
        this.start = 0;
        this.data = new ArrayList<>();
    }

    public NWorkoutSectors(byte start) {
        this.start = start;
        this.data = new ArrayList<>();
    }

    public void setStartIndex(byte index) {
        this.start = index;
    }

    public byte getStartIndex() {
        return this.start;
    }

    public void setDataIndex(byte index) {
        data.add(index);
    }

    public int getDataSize() {
        // One more than the entries added, so an empty list gives 1; getDataLocation accepts only
        // 0 to this value minus 2.
        return data.size() + 1;
    }

    public byte getDataLocation(int index) {
        return data.get(index);
    }
}
