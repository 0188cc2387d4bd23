/*
 * Loads a binary track file fully into memory when constructed and decodes a point list from it on
 * demand. The constructor fills the shared byte buffer and pulls a path label out of the header.
 * getPointList reads the point count from the header, then walks fixed-size records and builds a
 * PthPoint from each one. Both steps read little-endian integers at absolute offsets through the
 * getInt helper.
 */
package com.gardenia.gpsmastersdk.data;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.Charsets;

public class PthHandler {
    FileInputStream fis;
    /**
     * Holds the whole file, so every offset used below is an absolute file position.
     */
    byte[] input;
    private int noOfPoints;
    private String pathName;

    public PthHandler(String filename) throws FileNotFoundException {
        try {
            fis = new FileInputStream(filename);
            // The buffer is sized from available() and filled by a single read call.
            input = new byte[fis.available()];
            fis.read(input);
            // get label
            byte[] path = new byte[64];
            // The label is the 64 bytes at offsets 64 to 127, which decode as 32 UTF-16LE
            // characters.
            System.arraycopy(input, 64, path, 0, 64);
            pathName = new String(path, Charsets.UTF_16LE);
            // Strips every U+0000 character, so a label shorter than 32 characters loses its
            // padding.
            pathName = pathName.replace(new String(new char[]{0}), "");
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public ArrayList<PthPoint> getPointList() {
        ArrayList<PthPoint> list = new ArrayList<PthPoint>();
        // The point count is a 4-byte little-endian int at offset 48, and it is read again on
        // every call.
        noOfPoints = getInt(48, 4);
        for (int a = 0; a < noOfPoints; a++) {
            // Records start at offset 128 and are 48 bytes each, so point 2 starts at 128 + 2*48 =
            // 224.
            int n = 128 + a * 48;
            // Coordinates are stored as degrees times 10^7, so a raw value of 123456789 becomes
            // 12.3456789.
            double lat = getInt(n, 4) / 1.0e7;
            double lon = getInt(n + 4, 4) / 1.0e7;
            byte year = input[n + 8];
            byte month = input[n + 9];
            byte day = input[n + 10];
            byte hour = input[n + 11];
            byte min = input[n + 12];
            byte second = input[n + 13];
            byte[] waypointName = new byte[26];
            // The name is 26 bytes at record offset 14, which is 13 UTF-16LE characters. Record
            // bytes 40 to 47 are not read.
            System.arraycopy(input, n + 14, waypointName, 0, 26);
            PthPoint point = new PthPoint(year, month, day, hour, min, second, lon, lat,
                    new String(waypointName, Charsets.UTF_16LE).replace(new String(new char[]{0}), ""));
            list.add(point);
        }
        return list;
    }

    public String getPathName() {
        return pathName;
    }
    
    private int getInt(int position) {
        return (input[position] & 0xff);
    }

    private int getInt(int position, int size) {
        int n = 0;
        for (int a = 0; a < size; a++) {
            // Byte a is shifted left by 8*a. For example, bytes 01 02 give 0x0201 = 513. With size
            // 4 the top byte lands on the sign bit, so negative coordinates decode as negative.
            n += (input[position + a] & 0xff) << a * 8;
        }
        return n;
    }
}
