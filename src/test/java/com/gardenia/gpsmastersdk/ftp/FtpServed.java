package com.gardenia.gpsmastersdk.ftp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import standin.FtpStandIn;

/** The files the FTP flows read (README, FTP stand-in), served from a test folder. */
public final class FtpServed {

    /**
     * Starts the FTP stand-in on root and points the code's FTP connections at it. Firmware downloads
     * go to java.io.tmpdir, so it becomes a folder of this test run's own (kept, as the JDK caches it).
     */
    public static void start(Path root) throws Exception {
        System.setProperty("ftp.server", "127.0.0.1:" + FtpStandIn.start(root.toFile(), 0));
        if (!System.getProperty("java.io.tmpdir").contains("ftp-downloads")) {
            System.setProperty("java.io.tmpdir", Files.createTempDirectory("ftp-downloads").toString());
        }
    }

    public static void put(Path root, String path, byte[] data) throws Exception {
        Path file = root.resolve(path.substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /** Firmware "vvv.vvv" for watch model "04": index, image, checksum file (CRCs as the code prints them) and database. */
    public static void firmware(Path root, String version, byte[] image, byte[] database) throws Exception {
        String name = version + "_DLES0_04.bin";
        put(root, "/Watch_FW/RIPC3/09059_DLES0_04.txt", ("[Method1]\r\nF=" + name + "\r\n").getBytes());
        put(root, "/Watch_FW/RIPC3/" + name, image);
        put(root, "/Watch_FW/RIPC3/Database_04.bin", database);
        put(root, "/Watch_FW/RIPC3/checksum_04.txt",
                ("[Firmware]\r\n" + crc(image) + "\r\n[Database]\r\n" + crc(database) + "\r\n").getBytes());
    }

    /** Test data of the given length. */
    public static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * seed);
        }
        return data;
    }

    static String crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toHexString(crc.getValue()).toUpperCase();
    }
}
