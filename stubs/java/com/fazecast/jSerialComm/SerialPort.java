// Stand-in for jSerialComm's SerialPort (the serial-port library), with only the members the SDK
// calls. It lists one CP210x port, "ttyUSB0" (10C4:EA60), while the system property watch.flash
// names a flash image, and behind it runs the simulated watch (watchsim.SimulatedWatch). The port
// gathers the frames the SDK writes, has the watch answer each one and, from its own thread,
// puts the whole reply in the input buffer and fires one data-available event once the writer
// waits (at most 30 ms later). openPort does not sleep. Without watch.flash no port is listed.
package com.fazecast.jSerialComm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import watchsim.SimulatedWatch;

public class SerialPort
{
    public static final int LISTENING_EVENT_DATA_AVAILABLE = 1;

    /** The watch's line speed; frames sent at another rate reach it as noise. */
    private static final int WATCH_BAUD_RATE = 115200;

    private static final ExecutorService LINE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "watch line");
        t.setDaemon(true);
        return t;
    });

    private final SimulatedWatch watch;
    private final ArrayDeque<Byte> received = new ArrayDeque<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private volatile SerialPortDataListener listener;
    private volatile boolean open;
    private int baudRate = 9600;

    private SerialPort(SimulatedWatch watch)
    {
        this.watch = watch;
    }

    public static SerialPort[] getCommPorts()
    {
        SimulatedWatch watch = SimulatedWatch.connected();
        return watch == null ? new SerialPort[0] : new SerialPort[] { new SerialPort(watch) };
    }

    public String getSystemPortName()
    {
        return "ttyUSB0";
    }

    public int getVendorID()
    {
        return 0x10C4;
    }

    public int getProductID()
    {
        return 0xEA60;
    }

    public String getPortDescription()
    {
        return "CP2102 USB to UART Bridge Controller";
    }

    public String getDescriptivePortName()
    {
        return getPortDescription() + " (ttyUSB0)";
    }

    public boolean setBaudRate(int newBaudRate)
    {
        baudRate = newBaudRate;
        return true;
    }

    /**
     * Data bits, stop bits, parity and flow control are ignored and always reported as set;
     * jSerialComm applies them to the port.
     */
    public boolean setNumDataBits(int newDataBits)
    {
        return true;
    }

    public boolean setNumStopBits(int newStopBits)
    {
        return true;
    }

    public boolean setParity(int newParity)
    {
        return true;
    }

    public boolean setFlowControl(int newFlowControlSettings)
    {
        return true;
    }

    public boolean openPort(int safetySleepTime)
    {
        synchronized (received)
        {
            received.clear();
            frame.reset();
            open = true;
        }
        watch.connect();
        return true;
    }

    /**
     * Only marks the port closed: pending replies are dropped and buffered bytes stay until the
     * next openPort, whereas jSerialComm releases the device.
     */
    public boolean closePort()
    {
        open = false;
        return true;
    }

    /**
     * A second listener replaces the first here, whereas jSerialComm refuses it and returns false
     * while one is registered.
     */
    public boolean addDataListener(SerialPortDataListener listener)
    {
        this.listener = listener;
        return true;
    }

    public void removeDataListener()
    {
        listener = null;
    }

    public InputStream getInputStream()
    {
        return new InputStream()
        {
            @Override
            public int available()
            {
                synchronized (received)
                {
                    return received.size();
                }
            }

            @Override
            public int read()
            {
                synchronized (received)
                {
                    return received.isEmpty() ? -1 : received.poll() & 0xff;
                }
            }

            @Override
            public int read(byte[] b, int off, int len)
            {
                synchronized (received)
                {
                    int n = Math.min(len, received.size());
                    for (int i = 0; i < n; i++)
                    {
                        b[off + i] = received.poll();
                    }
                    return n;
                }
            }
        };
    }

    public OutputStream getOutputStream()
    {
        return new OutputStream()
        {
            @Override
            public void write(int b)
            {
                sent((byte) b);
            }
        };
    }

    /** Collects A0 A2 LEN_hi LEN_lo payload CK_hi CK_lo B0 B3; bytes outside a frame are dropped. */
    private void sent(byte b)
    {
        if (!open || baudRate != WATCH_BAUD_RATE)
        {
            return;
        }
        if ((frame.size() == 0 && b != (byte) 0xA0) || (frame.size() == 1 && b != (byte) 0xA2))
        {
            frame.reset();
            return;
        }
        frame.write(b);
        byte[] f = frame.toByteArray();
        if (f.length < 4 || f.length < ((f[2] & 0xff) << 8 | (f[3] & 0xff)) + 8)
        {
            return;
        }
        frame.reset();
        byte[] payload = Arrays.copyOfRange(f, 4, f.length - 4);
        int sum = 0;
        for (byte p : payload)
        {
            sum = (sum + (p & 0xff)) & 0x7fff;
        }
        if (payload.length > 0 && f[f.length - 4] == (byte) (sum >> 8) && f[f.length - 3] == (byte) sum
                && f[f.length - 2] == (byte) 0xB0 && f[f.length - 1] == (byte) 0xB3)
        {
            Thread writer = Thread.currentThread();
            LINE.execute(() -> reply(watch.answer(payload), writer));
        }
    }

    private void reply(byte[] payload, Thread writer)
    {
        if (payload == null)
        {
            return;
        }
        long giveUp = System.nanoTime() + 30_000_000L;
        while (writer.getState() != Thread.State.TIMED_WAITING && System.nanoTime() < giveUp)
        {
            Thread.yield();
        }
        int sum = 0;
        for (byte p : payload)
        {
            sum = (sum + (p & 0xff)) & 0x7fff;
        }
        synchronized (received)
        {
            if (!open)
            {
                return;
            }
            byte[] head = { (byte) 0xA0, (byte) 0xA2, (byte) (payload.length >> 8), (byte) payload.length };
            byte[] tail = { (byte) (sum >> 8), (byte) sum, (byte) 0xB0, (byte) 0xB3 };
            for (byte[] part : new byte[][] { head, payload, tail })
            {
                for (byte x : part)
                {
                    received.add(x);
                }
            }
        }
        SerialPortDataListener l = listener;
        if (l != null && (l.getListeningEvents() & LISTENING_EVENT_DATA_AVAILABLE) != 0)
        {
            l.serialEvent(new SerialPortEvent(this, LISTENING_EVENT_DATA_AVAILABLE));
        }
    }
}
