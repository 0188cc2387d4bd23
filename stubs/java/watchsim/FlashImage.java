// Builds flash images for the simulated watch (SimulatedWatch). main writes the image of two
// surf sessions, 2024-06-15 08:45:30 and 2024-06-16 07:00:00, watch version "100302_DLES0_04",
// to the file named by its argument.
package watchsim;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class FlashImage
{
    public static void main(String[] args) throws IOException
    {
        Files.write(Path.of(args[0]), twoSessions());
    }

    /** Sector 0 (settings, bitmap, workout table, paths) and two sessions in sectors C5..C8. */
    public static byte[] twoSessions()
    {
        byte[] flash = new byte[SimulatedWatch.FLASH_SIZE];
        Arrays.fill(flash, (byte) 0xFF);
        Arrays.fill(flash, 0, 0x100, (byte) 0);
        put(flash, 0x000, "18 E7 00 2C 00 00 5A 01 01 00 BC 02 00 00 00 00");
        put(flash, 0x060, "31 30 30 33 30 32 5F 44 4C 45 53 30 5F 30 34 00 14 06 18");
        put(flash, 0x100, "FE");
        put(flash, 0x118, "1F FE");
        put(flash, 0x200, "C5 C6 FF C7 C8 FF FF");
        Arrays.fill(flash, 0x500, 0x50A, (byte) 0);
        for (int i = 0; i < 10; i++)
        {
            byte[] name = ("Path" + (i + 1) + "\0").getBytes();
            System.arraycopy(name, 0, flash, 0x600 + 32 * i, name.length);
        }
        put(flash, 0xC5000, "FF FF FF FF 1E 2D 08 0F 06 18 05 0A 00 00 00 00 39 30 00 00 FD 00 02 00 07 00 78 00 2A 00 00 88"
                + " 13 00 FF FF 01 00 03 00 C8 01 00 00 CD 00 00 00 04 00 06 00 2C 01 00 00 B4 00 00 00");
        put(flash, 0xC6000, "E0 CB CC EB 00 7F 2B 5A 05 FD 02 02 80 C8 CF CC EB E8 82 2B 5A 81 02 00 FF 04 82");
        put(flash, 0xC7000, "FF FF FF FF 00 00 07 10 06 18 00 14 01 00 00 00 50 C3 00 00 2D 01 01 00 04 00 96 00 0A 00 00 E8"
                + " 03 00 FF FF 00 00 02 00 20 03 00 00 2D 01 00 00");
        put(flash, 0xC8000, "80 87 DA EB 40 8C 2E 5A 0A 0A 0A 0A F6 00 82");
        return flash;
    }

    private static void put(byte[] flash, int address, String hex)
    {
        for (String b : hex.split(" "))
        {
            flash[address++] = (byte) Integer.parseInt(b, 16);
        }
    }
}
