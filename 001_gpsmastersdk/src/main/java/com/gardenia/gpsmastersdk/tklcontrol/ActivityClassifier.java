package com.gardenia.gpsmastersdk.tklcontrol;

import com.gardenia.gpsmastersdk.data.GPSdata;

public final class ActivityClassifier {
    private ActivityClassifier() {}

    /** Classify activity from the session summary bytes (summaryArray). */
    public static ActivityInfo classify(byte[] summaryArray) {
        // Callers must pass at least 16 bytes, because bytes 13 to 15 are read on every path.
        int raw = summaryArray[13] & 0xFF; // activity code or base type

        // GPS2 devices store long identifiers in bytes 13..15
        if (GPSdata.watchGeneration == GPSdata.WatchGeneration.GPS2) {
            // The type is little-endian over bytes 13..15, so 13=0x40, 14=0x14, 15=0xA1 gives
            // 0x00A11440.
            long longType =
                    ((summaryArray[15] & 0xFFL) << 16) |
                            ((summaryArray[14] & 0xFFL) << 8) |
                            (summaryArray[13] & 0xFFL);

            boolean surf = (longType != 0x00A11440L);
            // The beach code reuses the two upper bytes of the long type, so 14=0x34, 15=0x12
            // gives 0x1234.
            int beach = ((summaryArray[15] & 0xFF) << 8) | (summaryArray[14] & 0xFF);
            // No subtype label is set on this path.
            return new ActivityInfo(longType, surf, beach);
        }

        // Other generations: surf types are 0, 1 and 2.
        boolean surf = (raw == 0 || raw == 1 || raw == 2);
        int beach = ((summaryArray[15] & 0xFF) << 8) | (summaryArray[14] & 0xFF);

        String subtype = null;
        if (!surf) {
            // Only codes 3 to 6 get a label here; any other non-surf code leaves it null.
            subtype = mapActivityCode(raw);
        }

        return new ActivityInfo(raw, surf, beach, subtype);
    }

    /** Label for an activity code, or null if the code is unknown. */
    public static String mapActivityCode(int code) {
        switch (code) {
            case 0x00: return "Surf (0x00)";
            case 0x01: return "Surf Comp (0x01)";
            case 0x02: return "Foil (0x02)";
            case 0x03: return "S.U.P. (0x03)";
            case 0x04: return "Run (0x04)";
            case 0x05: return "Ride (0x05)";
            case 0x06: return "Walk (0x06)";
            default:   return null;
        }
    }

    /** Result object */
    public static final class ActivityInfo {
        private final long rawType;                 // raw/base/long type
        private final boolean surfRelated;          // true for surf/comp types (0,1,2)
        private final int beachCode;                // little-endian 16-bit
        private final String nonSurfSubtypeLabel;   // e.g., "Run (0x04)" or null

        /**
         * Used where no subtype label applies, so the label is null.
         */
        private ActivityInfo(long rawType, boolean surfRelated, int beachCode) {
            this(rawType, surfRelated, beachCode, null);
        }

        private ActivityInfo(long rawType, boolean surfRelated, int beachCode, String nonSurfSubtypeLabel) {
            this.rawType = rawType;
            this.surfRelated = surfRelated;
            this.beachCode = beachCode;
            this.nonSurfSubtypeLabel = nonSurfSubtypeLabel;
        }

        public long rawType() { return rawType; }
        public boolean isSurfRelated() { return surfRelated; }
        public int beachCode() { return beachCode; }
        public String nonSurfSubtypeLabel() { return nonSurfSubtypeLabel; }
    }
}
