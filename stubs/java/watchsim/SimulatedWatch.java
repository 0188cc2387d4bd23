// Stand-in for the GPS watch at the far end of the serial port (used by the jSerialComm
// stand-in, com.fazecast.jSerialComm.SerialPort). Its 2 MiB flash is read from the image file
// named by the system property watch.flash (see FlashImage), and every erase and write is also
// written to that file. It answers the commands of the serial protocol: version, read, erase
// and write flash, protect/unprotect, query, AGPS date, clock and program update.
package watchsim;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;

public class SimulatedWatch
{
    public static final int FLASH_SIZE = 0x200000;

    private static SimulatedWatch current;

    private final String image;
    private final byte[] flash = new byte[FLASH_SIZE];
    private boolean unprotected;
    private Duration clock = Duration.ZERO;

    private SimulatedWatch(String image) throws IOException
    {
        this.image = image;
        Arrays.fill(flash, (byte) 0xFF);
        byte[] stored = Files.readAllBytes(Path.of(image));
        System.arraycopy(stored, 0, flash, 0, Math.min(stored.length, FLASH_SIZE));
        if (stored.length != FLASH_SIZE)
        {
            Files.write(Path.of(image), flash);
        }
    }

    /** The watch on the port, or null when watch.flash is not set; a new image file means a new watch. */
    public static synchronized SimulatedWatch connected()
    {
        String image = System.getProperty("watch.flash");
        if (image == null)
        {
            return null;
        }
        if (current == null || !current.image.equals(image))
        {
            try
            {
                current = new SimulatedWatch(image);
            } catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return current;
    }

    /** The port was opened: the flash is write-protected until the host unprotects it. */
    public synchronized void connect()
    {
        unprotected = false;
    }

    /** The reply payload (command byte and data) to one request payload, or null for none. */
    public synchronized byte[] answer(byte[] request)
    {
        int address = request.length > 3 ? (request[1] & 0xff) | (request[2] & 0xff) << 8 | (request[3] & 0xff) << 16 : 0;
        switch (request[0])
        {
            case 0x10: // software version
                return reply(0x11, Arrays.copyOfRange(flash, 0x60, 0x70));
            case 0x12: // read flash
                byte[] data = new byte[request[4] & 0xff];
                for (int i = 0; i < data.length; i++)
                {
                    data[i] = address + i < FLASH_SIZE ? flash[address + i] : (byte) 0xFF;
                }
                return reply(0x13, data);
            case 0x14: // erase the 4 KiB sector holding the address
                int sector = address & ~0xFFF;
                if (!unprotected || sector >= FLASH_SIZE)
                {
                    return reply(0xF0);
                }
                Arrays.fill(flash, sector, sector + 0x1000, (byte) 0xFF);
                store(sector, 0x1000);
                return reply(0x15);
            case 0x16: // write flash
                int length = request[4] & 0xff;
                if (!unprotected || address + length > FLASH_SIZE || request.length < 5 + length)
                {
                    return reply(0xF0);
                }
                System.arraycopy(request, 5, flash, address, length);
                store(address, length);
                return reply(0x17);
            case 0x22: // protect
                unprotected = false;
                return reply(0x23);
            case 0x24: // unprotect
                unprotected = true;
                return reply(0x25);
            case 0x28: // program update
                return reply(0x29);
            case 0x2C: // query: AGPS data current, -, -, AGPS supported
                return reply(0x2D, agpsCurrent() ? 1 : 0, 0, 0, 1);
            case 0x2E: // AGPS data size or date
                return reply(0x2F);
            case 0x39: // set clock: year-2000, month, day, hour, minute, second
                LocalDateTime set = LocalDateTime.of(2000 + request[1], request[2], request[3], 0, 0)
                        .plusHours(request[4]).plusMinutes(request[5]).plusSeconds(request[6]);
                clock = Duration.between(LocalDateTime.now(), set);
                return reply(0x3A);
            default:
                return reply(0xF0);
        }
    }

    /** The AGPS data is current while the watch's date is before the expiry day in flash 0x70..0x72. */
    private boolean agpsCurrent()
    {
        if ((flash[0x70] & 0xff) == 0xFF)
        {
            return false;
        }
        try
        {
            LocalDate expiry = LocalDate.of(2000 + (flash[0x72] & 0xff), flash[0x71], flash[0x70]);
            return LocalDateTime.now().plus(clock).toLocalDate().isBefore(expiry);
        } catch (RuntimeException e)
        {
            return false;
        }
    }

    private void store(int address, int length)
    {
        try (RandomAccessFile file = new RandomAccessFile(image, "rw"))
        {
            file.seek(address);
            file.write(flash, address, length);
        } catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] reply(int command, int... data)
    {
        byte[] payload = new byte[1 + data.length];
        payload[0] = (byte) command;
        for (int i = 0; i < data.length; i++)
        {
            payload[i + 1] = (byte) data[i];
        }
        return payload;
    }

    private static byte[] reply(int command, byte[] data)
    {
        byte[] payload = new byte[1 + data.length];
        payload[0] = (byte) command;
        System.arraycopy(data, 0, payload, 1, data.length);
        return payload;
    }
}
