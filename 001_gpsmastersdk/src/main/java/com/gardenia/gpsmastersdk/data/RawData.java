package com.gardenia.gpsmastersdk.data;

import java.util.ArrayList;
import java.util.List;

public class RawData {
    private String localId;
    private String name;
    private String date;
    private String startTime;
    private String duration;
    private String distance;
    private String topSpeed;
    private int numOfWave;
    private long type;
    private byte type1;
    private byte type2;
    private byte type3;
    private List<RawHWaveRecord> whappenData;
    private int utcOffset;
    private List<RawDataRecord> rawData;

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the startTime
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the duration
     */
    public String getDuration() {
        return duration;
    }

    /**
     * @param duration the duration to set
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * @return the distance
     */
    public String getDistance() {
        return distance;
    }

    /**
     * @param distance the distance to set
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * @return the topSpeed
     */
    public String getTopSpeed() {
        return topSpeed;
    }

    /**
     * @param topSpeed the topSpeed to set
     */
    public void setTopSpeed(String topSpeed) {
        this.topSpeed = topSpeed;
    }

    /**
     * @return the numOfWave
     */
    public int getNumberOfWave() {
        return numOfWave;
    }

    /**
     * @param numOfWave the numOfWave to set
     */
    public void setNumberOfWave(int numOfWave) {
        this.numOfWave = numOfWave;
    }

    /**
     * @return the type
     */
    public long getType() {
        return type;
    }

    /**
     * @return the type1
     */
    public byte getType1() {
        return type1;
    }

    /**
     * @return the type2
     */
    public byte getType2() {
        return type2;
    }

    /**
     * @return the type3
     */
    public byte getType3() {
        return type3;
    }

    public Boolean getIsSurf() {
        return (this.type == 0xffffff);
    }

    public Boolean getIsTrack() {
        return (this.type == 0xa11440);
    }

    /**
     * @param type the type to set
     */
    public void setType(long type) {
        this.type = type;
    }

    /**
     * @param type the type1 to set
     */
    public void setType1(byte type) {
        this.type1 = type;
    }

    /**
     * @param type the type2 to set
     */
    public void setType2(byte type) {
        this.type2 = type;
    }

    /**
     * @param type the type3 to set
     */
    public void setType3(byte type) {
        this.type3 = type;
    }

    /**
     * @return the whappenData
     */
    public List<RawHWaveRecord> getWaveHappenData() {
        return whappenData;
    }

    /**
     * @param waveData the waveData to set
     */
    public void setWaveHappenData(List<RawHWaveRecord> waveData) {
        this.whappenData = waveData;
    }

    public void addWaveHappenData(RawHWaveRecord whd) {
        if (this.whappenData == null) {
            this.whappenData = new ArrayList<RawHWaveRecord>();
        }
        this.whappenData.add(whd);
    }

    /**
     * @return the utcOffset
     */
    public int getUtcOffset() {
        return utcOffset;
    }

    /**
     * @param utcOffset the utcOffset to set
     */
    public void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    /**
     * @return the rawData
     */
    public List<RawDataRecord> getRawData() {
        return rawData;
    }

    /**
     * @param rawData the rawData to set
     */
    public void setRawData(List<RawDataRecord> rawData) {
        this.rawData = rawData;
    }

    public void addRawDataRecord(RawDataRecord rdr) {
        if (this.rawData == null) {
            this.rawData = new ArrayList<RawDataRecord>();
        }
        this.rawData.add(rdr);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Local Id: ").append(localId).append("\r\n");
        sb.append("Date: ").append(date).append("\r\n");
        sb.append("Start Time: ").append(startTime).append("\r\n");
        sb.append("End Time: ").append(duration).append("\r\n");
        sb.append("Distance: ").append(distance).append("\r\n");
        sb.append("Top Speed: ").append(topSpeed).append("\r\n");

        if (whappenData != null && !whappenData.isEmpty()) {
            for (RawHWaveRecord whd : whappenData) {
                sb.append(whd.toString()).append("\r\n");
            }
        }

        if (rawData != null && !rawData.isEmpty()) {
            for (RawDataRecord rdr : rawData) {
                sb.append(rdr.toString()).append("\r\n");
            }
        }

        return sb.toString();
    }
}
