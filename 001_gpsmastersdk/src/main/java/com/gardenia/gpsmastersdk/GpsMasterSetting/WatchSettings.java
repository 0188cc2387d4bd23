/*
 * Holds one watch user profile as plain fields, filled either by decoding a raw settings sector or
 * through setters, and read back through getters. MKT16040Func reads and changes the shared
 * instance in GPSdata.watchConfiguration, so every change lands in that one object. The view
 * layout is a flat 45-byte array of five 9-byte profiles.
 */
package com.gardenia.gpsmastersdk.GpsMasterSetting;

public class WatchSettings {

    /**
     * Kilograms-to-pounds factor, used in MKT16040Func both to convert a kilogram input to stored
     * pounds and to turn stored pounds back into kilograms.
     */
    public final double WEIGHT_POUND_PER_KG = 2.20462262;

    private boolean isMale = true;
    private boolean is24Hr = true;
    private boolean sound = true;
    private boolean updateTime = true;
    private boolean weightUnit = true; // true is KG , false Pounds
    private boolean DST = true;
    private boolean DateFormat = true;
    private boolean Contrast = true;
    private int timezone = 0x31;
        
    private int language = 0;
    
    private byte birthdayYear = 0x50;
    private byte birthdayMonth = 0x01;
    private byte birthdayDay = 0x01;
    /**
     * Profile n starts at offset n*9; the raw constructor and the five-array setter overwrite this
     * array in place, while the single-array setter replaces it.
     */
    private byte[] viewSettings =  {0x02, 0x0F, 0x16, 0x0C, 0x07, 0x0D, 0x00, 0x15, 0x01,
                                                0x16, 0x12, 0x02, 0x0C, 0x07, 0x0D, 0x00, 0x15, 0x01,
                                                0x03, 0x02, 0x00, 0x0C, 0x07, 0x0D, 0x00, 0x15, 0x01,
                                                0x02, 0x0E, 0x03, 0x0C, 0x07, 0x0D, 0x00, 0x15, 0x01,
                                                0x15, 0x07, 0x01, 0x0C, 0x07, 0x0D, 0x00, 0x15, 0x01};

    private int isMetric = 0;  //0 is metric;1 is Imperial.
    /**
     * Weight in tenths of the selected unit: setuserweight stores kg*10 or lb*10 and
     * getusersetting divides by 10, so the default 1220 reads as 122.
     */
    public int weight = 1220;
    private byte speedUnit = 0x00;

    public WatchSettings() {

    }
        
    /**
     * The sector must be at least 95 bytes long, since byte 94 is read last; timezone, language,
     * tone, DST, date format, contrast and metric keep their defaults.
     */
    public WatchSettings(byte[] sector) {
        // Bit 0 of byte 2 set means 12-hour mode; the other bits of that byte are ignored.
        if ((sector[2] & 0x01) == 0x01) {
            this.is24Hr = false;
        } else {
            this.is24Hr = true;
        }
        // sex
        if (sector[5] == 0x00) {
            this.isMale = false;
        } else {
            this.isMale = true;
        }
        // year
        // month
        // day
        this.birthdayYear = sector[6];
        this.birthdayMonth = sector[7];
        this.birthdayDay = sector[8];

        // weight, two bytes little-endian
        weight = (sector[10] & 0xFF) + (sector[11] & 0xFF) * 0x100;

        // weight unit
        if ((sector[12] & 0x08) == 0x00) {
            this.weightUnit = false;
        } else {
            this.weightUnit = true;
        }

        System.arraycopy(sector, 27, this.viewSettings, 0, 45);
        this.speedUnit = sector[94];
    }
            

    public void set24Hr(boolean is24Hr) {

        this.is24Hr = is24Hr;
    }

    public void setDST(boolean isDST) {

        this.DST = isDST;
    }

    public void setDDMM(boolean isDDMM) {

        this.DateFormat = isDDMM;
    }

    public void setConInv(boolean isInverted) {

        this.Contrast = isInverted;
    }

    public void setTone(boolean isTone) {
        this.sound = isTone;
    }

    public void setMale(boolean isMale) {

        this.isMale = isMale;
    }

    public void setMetric(int isMetric) {

        this.isMetric = isMetric;
    }
        
    public void weightUnit(boolean mode) {
        this.weightUnit = mode;
    }

    public void setTimezone(int timezone) {

        this.timezone = timezone;
    }

    public void setWeight(int weight) {

        this.weight = weight;
    }

    public void setupdateTime(boolean isUpdateTime) {

        this.updateTime = isUpdateTime;
    }

    public void setSpeedUnit(byte speedUnit) {

        this.speedUnit = speedUnit;
    }

    public void setBirthday(byte year, byte month, byte day) {

        // The year is an offset from 1900, as setbirthday subtracts 1900 and getusersetting adds
        // it back.
        this.birthdayYear = year;
        this.birthdayMonth = month;
        this.birthdayDay = day;
    }
        
    public void setViewSettings(byte[] ViewSettings1,
                byte[] ViewSettings2, byte[] ViewSettings3,
                byte[] ViewSettings4, byte[] ViewSettings5) {

        // Each source must have at least 9 bytes; only its first 9 are taken, filling profiles 0
        // to 4 in order.
        System.arraycopy(ViewSettings1, 0, viewSettings, 0, 9);
        System.arraycopy(ViewSettings2, 0, viewSettings, 9, 9);
        System.arraycopy(ViewSettings3, 0, viewSettings, 18, 9);
        System.arraycopy(ViewSettings4, 0, viewSettings, 27, 9);
        System.arraycopy(ViewSettings5, 0, viewSettings, 36, 9);
    }

    public void setViewSettings(byte[] viewSettings) {
        // Keeps the caller's array itself with no length check, so it needs 45 bytes for the other
        // view methods to reach all five profiles.
        this.viewSettings = viewSettings;

    }
        
    public void setLanguage(int language) {
        this.language = language;

    }

    public boolean is24Hr() {

        return is24Hr;
    }

    public boolean isTone() {

        return sound;
    }

    public boolean isMale() {

        return isMale;
    }

    public boolean isDST() {

        return DST;
    }

    public boolean isDDMM() {

        return DateFormat;
    }

    public boolean isConInv() {

        return Contrast;
    }

    public int isMetric() {

        return isMetric;
    }
        
    public boolean weightUnit() {
        return weightUnit;
    }

    public boolean isTimeUpdate() {

        return updateTime;
    }

    public int getWeight() {

        return Math.round(weight);
    }

    public byte getSpeedUnit() {

        return speedUnit;
    }

    public byte getBirthdayYear() {

        return birthdayYear;
    }

    public byte getBirthdayMonth() {

        return birthdayMonth;
    }

    public byte getBirthdayDay() {

        return birthdayDay;
    }

    public byte[] getViewSettings() {

        return viewSettings;
    }
        
    public byte getLanguage() {

        // Narrows to a byte, so IDs above 127 come back negative, e.g. 200 gives -56.
        return (byte) language;
    }
        
    public int getTimezone() {

        return timezone;
    }

    public byte[] getProfileSettings(int Selectedprofile) {

        int len = 9;
        byte[] pSetting = new byte[len];

        // Valid profiles are 0 to 4; profile 2 copies bytes 18 to 26, and 5 or above throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(viewSettings, Selectedprofile * len, pSetting, 0, len);
        return pSetting;
    }
}
