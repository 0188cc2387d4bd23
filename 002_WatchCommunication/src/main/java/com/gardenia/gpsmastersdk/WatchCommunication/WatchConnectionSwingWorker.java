/*
 * Drives a serial link to a GPS watch from a SwingWorker. doInBackground picks one job from the
 * TransferType given to the constructor. Each job opens the port, retrying once, exchanges framed
 * request and reply packets, and reports through the shared GPSdata progress bar and status text.
 * Framed packets are built by writePacket and replies checked by isPacketValid, while readFlash,
 * writeSector and FWwriteSector split large transfers into many small packets. A sender blocks on
 * LOCK until serialEvent signals incoming data, then reads the input stream. The static
 * watchVersion and flashLayout choose block sizes and flash addresses for every instance, and
 * done() closes the port when the job ends.
 */
package com.gardenia.gpsmastersdk.WatchCommunication;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.data.PathCreator;
import com.gardenia.gpsmastersdk.data.PthHandler;
import com.gardenia.gpsmastersdk.data.PthPoint;
import com.gardenia.gpsmastersdk.ftp.FtpAgpsHandler;
import com.gardenia.gpsmastersdk.ftp.FtpFirmwareHandler;
import com.gardenia.gpsmastersdk.ftp.FtpFirmwareVersionCheck;
import com.gardenia.gpsmastersdk.tklcontrol.ObjectCreator;
import com.gardenia.gpsmastersdk.tklcontrol.TKLCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.SwingWorker;

/**
 * SwingWorker that handles serial communication with the watch.
 */
public class WatchConnectionSwingWorker extends SwingWorker implements SerialPortDataListener
{

    /**
     * Job selector stored by the constructor; doInBackground maps each value to one job method.
     */
    public enum TransferType
    {

        READ_ALL_SAVE_IN_GPSDATA, READ_SELECTED_SAVE_IN_GPSDATA, UPDATE_TIME, SESSIONS, READ_SETTINGS, WRITE_SETTINGS, UPDATE_AGPS, CHECK_FIRMWARE_UPDATE, DOWNLOAD_FIRMWARE_UPDATE, READ_PATHS, WRITE_PATHS, UPDATE_FIRMWARE_EX, UPDATE_AGPS_EX, FAST_READ, SELECTED_READ, DELETE_WK, UPDATE_BLE_EX, UPDATE_FIRMWARE
    }
    /**
     * Set by the constructor and read once in doInBackground; the SESSIONS default never survives,
     * because the only constructor takes a type.
     */
    private TransferType connectionType = TransferType.SESSIONS;
    private JDialog dataTransferDialog;
    private SerialPort serialPort;
    private boolean nodata = false;
    /**
     * Monitor shared by writePacket, which waits on it after sending, and serialEvent, which
     * notifies it when the port reports data; a waiting sender is released by the first data event
     * or after TIME_OUT.
     */
    private final Object LOCK = new Object();
    // Port configuration arrays for auto-detection
    private static final String[] PORT_NAMES =
    {
        "/dev/cu.SLAB_USBtoUART", "/dev/ttyUSB0"
    };
    private static final String[] PORT_NAME_PREFIXES =
    {
        "/dev/tty.usbmodem"
    };
    /**
     * Compared with getSystemPortName() on macOS in initialize, exact match first; openSerialPort
     * also uses these names to choose the slower baud rate when vendor and product IDs don't
     * identify the device.
     */
    private static final String[] SIMPLE_PORT_NAMES =
    {
        "cu.SLAB_USBtoUART", "ttyUSB0"
    };
    /**
     * Prefixes tried on macOS only when no exact name from SIMPLE_PORT_NAMES has opened; a port
     * named cu.usbmodem1101 would match the second entry.
     */
    private static final String[] SIMPLE_PORT_NAME_PREFIXES =
    {
        "tty.usbmodem", "cu.usbmodem"
    };
    /**
     * Streams of whichever port openSerialPort opened last; every job reads replies from input and
     * writes packets to output, so both are replaced each time initialize runs again.
     */
    private InputStream input;
    private OutputStream output;
    /**
     * Used both as the argument to openPort in openSerialPort and as the longest time, in
     * milliseconds, that writePacket waits on LOCK.
     */
    private static final int TIME_OUT = 3000;
    /**
     * Baud rate for devices recognised as GPS2 in openSerialPort; every other device gets
     * GPS3_DATA_RATE.
     */
    private static final int GPS2_DATA_RATE = 115200;
    private static final int GPS3_DATA_RATE = 921600;
    
    // Firmware update constants
    private static final int FW_STARTING_CHECKSUM = 1520777576;
    private static final int FW_CHECKSUM_POSITION_START = 108;
    private static final int FW_CHECKSUM_POSITION_END = 111;
    
    // Command definitions
    private static final byte REQUEST_SW_VERSION = (byte) 0x10;
    private static final byte RESPONSE_SW_VERSION = (byte) 0x11;
    private static final byte REQUEST_READ_FLASH = (byte) 0x12;
    private static final byte RESPONSE_READ_FLASH = (byte) 0x13;
    private static final byte REQUEST_ERASE_FLASH = (byte) 0x14;
    private static final byte RESPONSE_ERASE_FLASH = (byte) 0x15;
    private static final byte REQUEST_WRITE_FLASH = (byte) 0x16;
    private static final byte RESPONSE_WRITE_FLASH = (byte) 0x17;
    private static final byte REQUEST_PROTECT_CODE = (byte) 0x22;
    private static final byte RESPONSE_PROTECT_CODE = (byte) 0x23;
    private static final byte REQUEST_NOT_PROTECT_CODE = (byte) 0x24;
    private static final byte RESPONSE_NOT_PROTECT_CODE = (byte) 0x25;
    private static final byte RESPONSE_COMMON_ERROR = (byte) 0xF0;
    private static final byte REQUEST_SPECIAL_RAM = (byte) 0x26;
    private static final byte RESPONSE_SPECIAL_RAM = (byte) 0x27;
    private static final byte REQUEST_PROGRAM_UPDATE = (byte) 0x28;
    private static final byte RESPONSE_PROGRAM_UPDATE = (byte) 0x29;
    private static final byte REQUEST_DIRECT_PROGRAM = (byte) 0x2A;
    private static final byte RESPONSE_DIRECT_PROGRAM = (byte) 0x2B;
    private static final byte REQUEST_QUERY_WATCH = (byte) 0x2C;
    private static final byte RESPONSE_QUERY_WATCH = (byte) 0x2D;
    private static final byte REQUEST_AGPS_SET_DATETIME = (byte) 0x2E;
    private static final byte RESPONSE_AGPS_SET_DATETIME = (byte) 0x2F;
    /**
     * Sent as a single raw byte outside the packet framing, right after a port opens and again
     * before some flash writes.
     */
    private static final byte REQUEST_WAKE_UP = (byte) 0xFF;
    private static final byte REQUEST_WATCH_SET_DATETIME = (byte) 0x39;
    private static final byte RESPONSE_WATCH_SET_DATETIME = (byte) 0x3A;
    private static final byte REQUEST_RESET = (byte) 0x1C;
    private static final byte RESPONSE_RESET = (byte) 0x1D;
    private static final int RESPONSE_POLL_INTERVAL_MS = 5; // 5 ms polling interval
    private static final int RESPONSE_TIMEOUT_MS = 500; // 500 ms  timeout for responses
    /**
     * A read of 64 data bytes is therefore awaited as 73 bytes, and a reply with no data, such as
     * an erase or write acknowledgement, as 9 bytes.
     */
    private static final int RESPONSE_PACKET_OVERHEAD = 9; // Block protocol overhead: header(5) + checksum(2) + footer(2)
    /**
     * Each checksum address sits right after its model's firmware image written from 0x2000:
     * 0x2000 + 0xC2000 = 0xC4000, 0x2000 + 0x80000 = 0x82000 and 0x2000 + 0x40000 = 0x42000.
     */
    private static final int GPS3_EM_FW_CHECKSUM_SECTOR = 0x0C4000;
    private static final int GPS2_EM_FW_CHECKSUM_SECTOR = 0x082000;
    private static final int GPS1_EM_FW_CHECKSUM_SECTOR = 0x042000;
    
	private static final int GPS3_FW_MAXIMUM = 0xC5000;
    private static final int GPS2_FW_MAXIMUM = 0x083000;
    private static final int GPS1_FW_MAXIMUM = 0x083000;
    
	/**
	 * Values for flashLayout[2], the database buffer in 4 KiB sectors: 0xEB is 235 sectors
	 * (0xEB000 bytes) and 0xAE is 174 sectors (0xAE000 bytes).
	 */
	private static final int GPS3_FW_EX_PAS_MAXIMUM = 0xEB;
    private static final int GPS2_FW_EX_PAS_MAXIMUM = 0xEB;
    private static final int GPS1_FW_EX_PAS_MAXIMUM = 0xAE;
    
	/**
	 * Values for flashLayout[3], the firmware buffer in sectors: 0xC2 = 194, 0x80 = 128 and 0x40 =
	 * 64, and each times 0x1000 equals the matching _COPY_SELECTOR_MAXIMUM below.
	 */
	private static final int GPS3_COPY_SELECTOR = 0xC2;
    private static final int GPS2_COPY_SELECTOR = 0x80;
    private static final int GPS1_COPY_SELECTOR = 0x40;
    
	/**
	 * Values for flashLayout[4], where the 0xFF padding of the firmware buffer stops; each equals
	 * that buffer's size, so the whole tail past the file gets filled.
	 */
	private static final int GPS3_COPY_SELECTOR_MAXIMUM = 0xC2000;
    private static final int GPS2_COPY_SELECTOR_MAXIMUM = 0x080000;
    private static final int GPS1_COPY_SELECTOR_MAXIMUM = 0x040000;
    
    /**
     * Values for flashLayout[5]; updateFirmwareEX multiplies it by 0x1000 to reach the checksum
     * address, e.g. 0xC4 × 0x1000 = 0xC4000.
     */
    private static final int GPS3_WRITE_PACKET_FLASH_COMMAND = 0xC4;
    private static final int GPS2_WRITE_PACKET_FLASH_COMMAND = 0x82;
    private static final int GPS1_WRITE_PACKET_FLASH_COMMAND = 0x42;
    
    /**
     * Static, so every worker shares it; null until setWatchVersion sees a known model code, and
     * updateFirmwareEX fills it from the watch's own version reply while it is still null.
     */
    private static int[] flashLayout;
    
    /**
     * Two-character model codes compared with watchVersion; updateFirmwareEX cuts such a code from
     * the two characters after the last underscore of the version text the watch reports.
     */
    private static final String WATCH_VERSION_GPS1 = "00";
    private static final String WATCH_VERSION_TITA = "01";
    private static final String WATCH_VERSION_GPS2 = "02";
    private static final String WATCH_VERSION_GPS3 = "03";
    private static final String WATCH_VERSION_GPS4 = "04";
    
    /**
     * Assigned to GPSdata.FTP_LATITUDE_DATETIME for every known model in setWatchVersion.
     */
    private static final String GPS_AGPS_FTP_DATETIME_PATH = "/AGPS/datetime.txt";//todo:should be fixed
    
    /**
     * AGPS path given only to model 04; every other known model gets GPS2_AGPS_FTP_FILE_PATH.
     */
    private static final String GPS4_AGPS_FTP_FILE_PATH = "/AGPS/rtAssistance.bin";//todo: should be fixed
    private static final String GPS4_FIRMWARE_FTP_FILE_PATH = "/Watch_FW/RIPC3/09059_DLES0_04.txt";//todo: should be fixed
    private static final String GPS2_AGPS_FTP_FILE_PATH = "/AGPS/MTK7d.EPO";
    
    /**
     * Static model code shared by all workers. It starts empty, so writeSector and FWwriteSector
     * use 64-byte blocks and the AGPS and firmware methods take their non-04 branches until
     * setWatchVersion runs.
     */
    private static String watchVersion = "";
    
    /**
     * Selects the per-model flash layout used by the firmware and database writers, and the AGPS
     * file paths. flashLayout holds [0] where FWwriteSector stops and the firmware checksum goes, [1]
     * the firmware maximum (progress bar only), [2] the database buffer in 4 KiB sectors, [3] the
     * firmware buffer in 4 KiB sectors, [4] the end of the 0xFF fill, [5] the checksum sector
     * number, and [6]/[7] the first and end address of the database write. In every table
     * [5]*0x1000 equals [0]. "02" and "03" share the GPS2 table and "04" uses the GPS3 one. An
     * unrecognised string leaves flashLayout and both FTP paths untouched, and flashLayout stays null until
     * a known version is set.
     */
    public static void setWatchVersion(String pWatchVersion){//todo:should be fixed
        // Stored before the match, so even an unknown code takes effect in the 04 checks of
        // writeSector, FWwriteSector, updateAgps and updateFirmwareEX.
        watchVersion = pWatchVersion;
        if(pWatchVersion.equals(WATCH_VERSION_GPS1)){
            // GPS1 writes its database over 0x141000..0x1EE000, 173 sectors, which fits the
            // 174-sector buffer from GPS1_FW_EX_PAS_MAXIMUM.
            flashLayout = new int[] { GPS1_EM_FW_CHECKSUM_SECTOR, GPS1_FW_MAXIMUM, GPS1_FW_EX_PAS_MAXIMUM, GPS1_COPY_SELECTOR, GPS1_COPY_SELECTOR_MAXIMUM, GPS1_WRITE_PACKET_FLASH_COMMAND, 0x141000, 0x1EE000 };
            GPSdata.FTP_LATITUDE_DATETIME = GPS_AGPS_FTP_DATETIME_PATH;
            GPSdata.FTP_LATITUDE_AGPS_FILE = GPS2_AGPS_FTP_FILE_PATH;
        }else if(pWatchVersion.equals(WATCH_VERSION_GPS2) || pWatchVersion.equals(WATCH_VERSION_GPS3)){
            // Codes 02 and 03 write the database over 0x129000..0x1EE000, 197 sectors, within the
            // 235-sector buffer of this table.
            flashLayout = new int[] { GPS2_EM_FW_CHECKSUM_SECTOR, GPS2_FW_MAXIMUM, GPS2_FW_EX_PAS_MAXIMUM, GPS2_COPY_SELECTOR, GPS2_COPY_SELECTOR_MAXIMUM, GPS2_WRITE_PACKET_FLASH_COMMAND, 0x129000, 0x1EE000 };
            GPSdata.FTP_LATITUDE_DATETIME = GPS_AGPS_FTP_DATETIME_PATH;
            GPSdata.FTP_LATITUDE_AGPS_FILE = GPS2_AGPS_FTP_FILE_PATH;
        }else if(pWatchVersion.equals(WATCH_VERSION_TITA)){
            // Code 01 reuses the GPS1 firmware constants but a lower database window,
            // 0x41000..0xEE000, also 173 sectors.
            flashLayout = new int[] { GPS1_EM_FW_CHECKSUM_SECTOR, GPS1_FW_MAXIMUM, GPS1_FW_EX_PAS_MAXIMUM, GPS1_COPY_SELECTOR, GPS1_COPY_SELECTOR_MAXIMUM, GPS1_WRITE_PACKET_FLASH_COMMAND, 0x41000, 0x0EE000 };
            GPSdata.FTP_LATITUDE_DATETIME = GPS_AGPS_FTP_DATETIME_PATH;
            GPSdata.FTP_LATITUDE_AGPS_FILE = GPS2_AGPS_FTP_FILE_PATH;
        }else if(pWatchVersion.equals(WATCH_VERSION_GPS4)){
            // Code 04 takes the GPS3 constants and the only window ending at 0x1EF000,
            // 0x129000..0x1EF000 being 198 sectors.
            flashLayout = new int[] { GPS3_EM_FW_CHECKSUM_SECTOR, GPS3_FW_MAXIMUM, GPS3_FW_EX_PAS_MAXIMUM, GPS3_COPY_SELECTOR, GPS3_COPY_SELECTOR_MAXIMUM, GPS3_WRITE_PACKET_FLASH_COMMAND, 0x129000, 0x1EF000 };
            GPSdata.FTP_LATITUDE_DATETIME = GPS_AGPS_FTP_DATETIME_PATH;
            GPSdata.FTP_LATITUDE_AGPS_FILE = GPS4_AGPS_FTP_FILE_PATH;
        }
    }

    /**
     * Resets the shared progress bar and status text and clears GPSdata.changed; done() sets
     * changed back to true when the job ends without being cancelled.
     */
    public WatchConnectionSwingWorker(TransferType type)
    {
        connectionType = type;
        GPSdata.transferProgressBar.setStringPainted(true);
        GPSdata.transferProgressBar.setValue(0);
        GPSdata.transferText.setText("Data Transfering");
        GPSdata.changed = false;
    }

    /*
     * Detects the watch on one of the serial ports and opens it.
     */
    public boolean initialize()
    {
        // Prints a marker line and tries the candidate ports without the terminate flag, so a
        // failure returns false and leaves the status text alone.
        System.out.println("SDK TEST v.1.0.1");
        return initialize(false);  // Default: don't terminate app on failure
    }
    
    /**
     * Picks the first port that openSerialPort opens and that answers the version request, storing
     * its name in GPSdata.portID. On macOS candidates are chosen by name, elsewhere by membership
     * in Utility.getAvailableCOMPorts(). With shouldTerminateIfFails true and nothing found, it
     * writes the failure texts, sets GPSdata.changed and calls done() directly; in both cases it
     * returns false.
     */
    public boolean initialize(boolean shouldTerminateIfFails)
    {
        SerialPort selectedPort = null;
        SerialPort[] availablePorts = SerialPort.getCommPorts();
        // An os.name starting with mac selects the name-based search; any other system goes
        // through the known-port list.
        boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
        
        if (isMac)
        {
            for (SerialPort port : availablePorts)
            {
                String portName = port.getSystemPortName();
                // Try exact matches first (for GPS 2 compatibility)
                for (String expectedPortName : SIMPLE_PORT_NAMES)
                {
                    if (portName.equals(expectedPortName))
                    {
                        // openSerialPort has already stored this port in serialPort, so the close
                        // below releases this same port when the probe fails.
                        if (openSerialPort(port))
                        {
                            selectedPort = port;
                            GPSdata.portID = portName;
                            System.out.println("✓ Connected to exact match port: " + portName);
                        } else
                        {
                            try
                            { 
                                serialPort.closePort();
                            } catch (Exception ignored)
                            {
                            }
                        }
                        // Only one exact name can match a given port, so the name loop stops here
                        // whether or not the open succeeded.
                        break;
                    }
                }
            
                // Then try pattern matches (for GPS 3 compatibility)
                if (selectedPort == null)
                {
                    for (String expectedPortName : SIMPLE_PORT_NAME_PREFIXES)
                    {
                        if (portName.startsWith(expectedPortName))
                        {
                            if (openSerialPort(port))
                            {
                                selectedPort = port;
                                GPSdata.portID = portName;
                            } else
                            { 
                                try
                                { 
                                    serialPort.closePort();
                                } catch (Exception ignored)
                                {
                                }
                            }
                            break;
                        }
                    }
                }
                // Scanning stops at the first port that opened and answered; later ports are not
                // probed.
                if (selectedPort != null) break;
            }
        } else
        {
            // Windows/Linux - try known COM ports
            List<String> comPorts = Utility.getAvailableCOMPorts();
            // Cleared before the search, so a failed search on this path leaves portID empty
            // rather than naming an earlier port.
            GPSdata.portID = "";
            for (SerialPort port : availablePorts)
            {
                String portName = port.getSystemPortName();
                boolean knownCOMPortsContainsPort = false;
                // Linear match of the port's name against the known list; a port missing from it
                // is only reported and never opened.
                for (String knownCOMPort : comPorts)
                {
                    if (knownCOMPort.equals(portName))
                    {
                        knownCOMPortsContainsPort = true;
                        System.out.println("Port " + portName + " is in the list of known ports");
                        break;
                    }
                }
                if (knownCOMPortsContainsPort)
                {
                    System.out.println("Port " + portName + " is available for use");
                    // Try to open the port
                    if (openSerialPort(port))
                    {
                        GPSdata.portID = portName;
                        selectedPort = port;
                        break;
                    } else
                    {
                        try
                        { 
                            serialPort.closePort();
                        } catch (Exception ignored)
                        {
                        }
                    }
                } else
                {
                    System.out.println("Port " + portName + " is currently in use or is not in the known list of COM ports\n\n");
                }
            }
        }

        // isCancelled and isDone keep a worker that has already been stopped from reporting a
        // detection failure.
        if (selectedPort == null && !isCancelled() && !isDone())
        {
            if (shouldTerminateIfFails) 
            {
                GPSdata.transferText.setText("Cannot detect the port");
                GPSdata.portID = "Can not detect any device";
                GPSdata.changed = true;
                done();
            }
            return false;
        }
        
        try
        { 
            // A second wake-up byte once a port is selected; a write error is ignored because the
            // port has already answered the version request.
            output.write(REQUEST_WAKE_UP);  // providing a wake up request stream
        } catch (Exception ignored)
        {
        }
        return true;
    }

    /**
     * Stores the port, sets its baud rate and 8-N-1 framing without flow control, opens it,
     * registers this object as data listener and proves the link with a version request. It
     * returns true only if a reply is waiting after writePacket's wait, passes isPacketValid and
     * carries RESPONSE_SW_VERSION; any exception also gives false. The version text is read and
     * dropped.
     */
    private boolean openSerialPort(SerialPort port)
    {
        try
        {
            serialPort = port;
            String portName = port.getSystemPortName();
            // 921600 baud unless the checks below recognise a GPS2 device.
            int baudRate = GPS3_DATA_RATE;  // Default to GPS3
            
            // Auto-detect device type and set appropriate baud rate
            int vid = port.getVendorID();
            int pid = port.getProductID();
            
            
            // GPS2 device (VID=0x10C4, PID=0xEA60) - uses 115200 baud
            if (vid == 0x10C4 && pid == 60000)
            {
                baudRate = GPS2_DATA_RATE;
                System.out.println("Detected GPS2 device (VID:PID=" + String.format("%04X:%04X", vid, pid) + "), using baud rate: " + baudRate);
            }
            // GPS3 device (0x1915:0x520d) - uses 921600 baud
            else if (vid == 0x1915 && pid == 0x520d)
            {
                baudRate = GPS3_DATA_RATE;
                System.out.println("Detected GPS3 device (VID:PID=" + String.format("%04X:%04X", vid, pid) + "), using baud rate: " + baudRate);
            }
            // Fallback: Check by port name pattern
            else
            {
                boolean isGPS2 = false;
                for (String gps2Port : SIMPLE_PORT_NAMES)
                {
                    if (portName.equals(gps2Port))
                    {
                        isGPS2 = true;
                        break;
                    }
                }
                if (isGPS2)
                {
                    baudRate = GPS2_DATA_RATE;
                    System.out.println("Detected GPS2 device by port name, using baud rate: " + baudRate);
                }
                // else uses default GPS3_DATA_RATE
            }
            
            // Configure port
            serialPort.setBaudRate(baudRate);
            serialPort.setNumDataBits(8);
            serialPort.setNumStopBits(1);
            // Numeric 0 for parity and flow control are jSerialComm's no-parity and
            // flow-control-disabled settings.
            serialPort.setParity(0);
            serialPort.setFlowControl(0);
            
            if (!serialPort.openPort(TIME_OUT))
            {
                System.out.println("Failed to open port " + port.getSystemPortName());
                return false;
            }
            System.out.println("Trying to open port " + port.getSystemPortName());
            
            // Setup streams
            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();
            // Registered before the first packet so that serialEvent can release the wait inside
            // writePacket when the reply arrives.
            serialPort.addDataListener(this);
            
            // Provide wake up request stream
            System.out.println("Sending wake up request");
            try
            {
                output.write(REQUEST_WAKE_UP);
            } catch (Exception ex)
            {
                System.out.println("Wake up request failed!");
                ex.printStackTrace();
            }
            
            // Verify we can communicate
            byte[] getVersionCommand =
            {
                REQUEST_SW_VERSION
            };
            // Blocks in writePacket until data arrives or TIME_OUT passes, so the available()
            // check below sees either the reply or, after a silent 3 s, nothing.
            writePacket(getVersionCommand);
            
            // Check for software version response
            if (input.available() > 0)
            {
                System.out.println("Software version response was received");
                // Whatever bytes are waiting are read as one packet; a reply still partly in
                // transit fails the framing check and the port is rejected.
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                
                // Only the packet framing and the response command byte are checked, any version is accepted
                if (isPacketValid(chunk) && chunk[4] == RESPONSE_SW_VERSION)
                {
                    // OK - command byte is correct
                } else
                {
                    System.out.println("Software version response not valid\n\n");
                    return false;
                }
            } else
            {
                System.out.println("Software version response was empty\n\n");
                return false;
            }
        } catch (Exception e)
        {
            System.out.println("Serial port was not opened\n\n");
            e.printStackTrace();
            return false;
        }
        
        System.out.println("Serial port successfully opened and tested");
        return true;
    }

    /**
     * Synchronized on this object, like serialEvent, so the two cannot interleave; removing the
     * listener first stops notifications before the port shuts. Called before each retry of
     * initialize and from done().
     */
    public synchronized void close()
    {
        if (serialPort != null)
        {
            serialPort.removeDataListener();
            serialPort.closePort();
        }
    }

    /**
     * Only data-available events reach serialEvent, which is all the wait in writePacket needs.
     */
    @Override
    public int getListeningEvents()
    {
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    /**
     * Ignores the event details and wakes one thread waiting on LOCK; the bytes stay in the input
     * stream for the waiting method to read.
     */
    @Override
    public synchronized void serialEvent(SerialPortEvent oEvent)
    {
        // wake up a writer waiting for the response
        synchronized (LOCK)
        {
            LOCK.notify();
        }
    }

    /**
     * Shorthand used by most requests: send, then wait for the first data event or TIME_OUT.
     */
    private void writePacket(byte[] payload)
    {
        writePacket(payload, true);
    }

    /**
     * Frames a payload as two start bytes, a big-endian 16-bit length, the payload, a 15-bit
     * checksum high byte first and two end bytes, so a packet is the payload length plus 8. The
     * checksum is the payload byte sum kept to 15 bits: payload 0x12, 0x00, 0x02, 0x00, 0x40 sums
     * to 0x54 and goes out as 0x00, 0x54. IO and interrupt errors are logged, not thrown, so
     * callers learn of a failure only from a missing reply.
     */
    public void writePacket(byte[] payload, boolean wait)
    {
        try
        {
            int chksum = 0;
            int len = payload.length;
            int i = 0;
            //calculate checksum
            for (byte b : payload)
            {
                chksum = (chksum + (b & 0xff)) & 0x7fff;
                i++;
            }
            output.write('\240');
            output.write('\242');
            output.write((len >> 8) & 0xff); // len high byte
            output.write(len & 0xff); // len low byte
            output.write(payload);
            output.write((chksum >> 8) & 0x7f); // chksum high byte
            output.write(chksum & 0xff); // chksum low byte
            output.write('\260');
            output.write('\263');
            // wait=false is used where the caller times the reply itself, as in UpdateTime, the
            // post-update polling loops and the checksum writes.
            if (wait)
            {
                synchronized (LOCK)
                {
                    LOCK.wait(TIME_OUT);
                }
            }
        } catch (IOException ex)
        {
            Logger.getLogger(WatchConnectionSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex)
        {
            Logger.getLogger(WatchConnectionSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Checks the two start and two end bytes and recomputes the 15-bit checksum over indexes 4 to
     * len−5, comparing it with the bytes at len−4 and len−3; the length bytes at indexes 2 and 3
     * are not compared. Callers pass everything read from input at once, so bytes of a second
     * reply behind the first make the packet invalid.
     */
    private boolean isPacketValid(byte[] packet)
    {
        boolean success = true;
        int len = packet.length;

        if ((packet[0] != (byte) '\240') || (packet[1] != (byte) '\242')
                || (packet[len - 2] != (byte) '\260') || (packet[len - 1] != (byte) '\263'))
        {
            success = false;
        }

        int packet_chksum = 0;
        int chksum = 0;
        // The high byte is masked to 7 bits, matching writePacket, which sends at most 0x7F there.
        packet_chksum = ((packet[len - 4] & 0x7f) << 8) + (packet[len - 3] & 0xff);
        for (int i = 4; i < len - 4; i++)
        {
            chksum = (chksum + (packet[i] & 0xff)) & 0x7fff;
        }
        if (chksum != packet_chksum)
        {
            success = false;
        }
        return success;
    }

    /**
     * Sends the set-time command built from the GPSdata watch fields, then the one built from the
     * computer clock, both without waiting. After a fixed pause any waiting bytes count as
     * success; their content is not checked. It returns true whenever the port opened.
     */
    public boolean UpdateTime() throws InterruptedException, IOException
    {
        boolean success = false;
        GPSdata.transferProgressBar.setMaximum(1);
        GPSdata.transferProgressBar.setMinimum(0);

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if (initializeSuccessful)
        {
            success = true;

            // set time command
            writePacket(setWatchDateTimeCommand(), false);

            // query time command
            writePacket(getWatchDateTimeCommand(), false);

            // Fixed 1.5 s pause, because neither command waited for its reply.
            Thread.sleep(1500);
            if (input.available() > 0)
            {
                // The waiting bytes are read and discarded; only their presence selects the status
                // message.
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                GPSdata.transferText.setText("Time is up-to-date");
            } else
            {
                GPSdata.transferText.setText("Command not supported");
            }
            GPSdata.transferProgressBar.setValue(1);

        }
        return success;
    }

    /**
     * Reads every workout into TKL files: version request, the 1024-byte workout table at 0x200,
     * then processWorkoutABlock for each workout. It returns true with "No Data in watch" when the
     * first table byte is 0xFF, and false when the port, the version reply or the table read
     * fails.
     */
    public boolean startTransfer() throws InterruptedException, IOException
    {
        boolean success = false;
        // This local shadows the static watchVersion, so the version read below is only passed to
        // the file creator and changes neither flashLayout nor the write block size.
        String watchVersion = null;

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();

        }
        if (initializeSuccessful)
        {
            byte[] getVersionCommand =
            {
                REQUEST_SW_VERSION
            };
            writePacket(getVersionCommand);

            //read the watch data to byte array input stream
            if (input.available() > 0)
            {
                // Only bytes already buffered after writePacket's wait are used; nothing further
                // is awaited.
                int available = input.available();
                byte[] chunk = new byte[available];
                // data takes available − 8 bytes starting right after the command byte; the
                // version string is built from them with the platform charset.
                byte[] data = new byte[available - 8];
                input.read(chunk, 0, chunk.length);

                // verify it was a valid packet of data
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION)
                {
                    return false;
                }

                // all data length is difference to original length, minus header, checksum, trailer
                System.arraycopy(chunk, 5, data, 0, available - 8);
                //save the version string to data array[]
                watchVersion = new String(data);

                // reads the main workout block from flash
                byte[] workoutSector = readFlash(0x200, 1024);
                // readFlash fetched the table as 16 requests of 64 bytes; null means one of them
                // failed.
                if (workoutSector == null)
                {
                    return false;
                }

                /* remove all the blank data sectors */
                int numberOfWorkouts = 0;
                ArrayList<NWorkoutSectors> workouts = new ArrayList<NWorkoutSectors>();
                NWorkoutSectors oneWorkout = new NWorkoutSectors();
                int totalsize = 1;
                // Each workout is a run of non-0xFF sector numbers, the first being its header
                // sector, closed by one 0xFF; two 0xFF in a row end the list. For 05 06 07 FF 0A
                // 0B FF FF the loop builds (start 5, data 6, 7) and (start 10, data 11), giving
                // numberOfWorkouts 2 and totalsize 6.
                for (int i = 0; i < 0x400; i++)
                {
                    if (workoutSector[i] == (byte) 0xFF)
                    {
                        // found the end of workout sectors, copy to main array
                        if (i == 0)
                        {
                            if (!GPSdata.ReceiveBoth)
                            {
                                GPSdata.transferText.setText("No Data in watch");
                            }
                            return true;
                        }
                        // two 0xFF bytes in a row mark the end of the list
                        if (i + 1 < 0x3ff && workoutSector[i + 1] == (byte) 0xFF)
                        {
                            numberOfWorkouts++;
                            workouts.add(oneWorkout);
                            break;
                        }
                        workouts.add(oneWorkout);
                        oneWorkout = new NWorkoutSectors();
                        numberOfWorkouts++;
                    } else if (workoutSector[i] != (byte) 0xFF)
                    {
                        // still in block, add sector to array
                        totalsize++;
                        // A getStartIndex() of 0 marks a fresh workout, so the first byte of each
                        // run becomes the header sector and the rest are added as data sectors.
                        if (oneWorkout.getStartIndex() == 0)
                        {
                            oneWorkout.setStartIndex(workoutSector[i]);
                        } else
                        {
                            oneWorkout.setDataIndex(workoutSector[i]);
                        }
                    }
                }
                // download the workouts block by block
                GPSdata.transferProgressBar.setMinimum(0);
                // totalsize, one more than the number of sector bytes, is the bar's range; each
                // workout adds 1 here and processWorkoutABlock adds 1 per data sector it reads.
                GPSdata.transferProgressBar.setMaximum(totalsize);
                GPSdata.transferProgressBar.setValue(0);
                for (NWorkoutSectors i : workouts)
                {
                    GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue() + 1);

                    processWorkoutABlock(watchVersion, i);
                }
                GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());
                GPSdata.transferText.setText("Transfer completed");
                success = true;
            } else
            {
                return false;
            }
        }
        return success;
    }

    public boolean readselected() throws InterruptedException, IOException
    {
        boolean success = false;
        String watchVersion = null;

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if (initializeSuccessful)
        {
            byte[] getVersionCommand =
            {
                REQUEST_SW_VERSION
            };
            writePacket(getVersionCommand);

            //read the watch data to byte array input stream
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                byte[] data = new byte[available - 8];
                input.read(chunk, 0, chunk.length);

                // verify it was a valid packet of data
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION)
                {
                    return false;
                }

                // all data length is difference to original length, minus header, checksum, trailer
                System.arraycopy(chunk, 5, data, 0, available - 8);
                //save the version string to data array[]
                watchVersion = new String(data);

                // reads the main workout block from flash
                byte[] workoutSector = readFlash(0x200, 1024);
                if (workoutSector == null)
                {
                    return false;
                }

                /* remove all the blank data sectors */
                int numberOfWorkouts = 0;
                ArrayList<NWorkoutSectors> workouts = new ArrayList<NWorkoutSectors>();
                NWorkoutSectors oneWorkout = new NWorkoutSectors();
                int totalsize = 1;
                for (int i = 0; i < 0x400; i++)
                {
                    if (workoutSector[i] == (byte) 0xFF)
                    {
                        // found the end of workout sectors, copy to main array
                        if (i == 0)
                        {
                            if (!GPSdata.ReceiveBoth)
                            {
                                GPSdata.transferText.setText("No Data in watch");
                            }
                            return true;
                        }
                        // two 0xFF bytes in a row mark the end of the list
                        if (i + 1 < 0x3ff && workoutSector[i + 1] == (byte) 0xFF)
                        {
                            numberOfWorkouts++;
                            workouts.add(oneWorkout);
                            break;
                        }
                        workouts.add(oneWorkout);
                        oneWorkout = new NWorkoutSectors();
                        numberOfWorkouts++;
                    } else if (workoutSector[i] != (byte) 0xFF)
                    {
                        // still in block, add sector to array
                        totalsize++;
                        if (oneWorkout.getStartIndex() == 0)
                        {
                            oneWorkout.setStartIndex(workoutSector[i]);
                        } else
                        {
                            oneWorkout.setDataIndex(workoutSector[i]);
                        }
                    }
                }
                // download the selected workout
                GPSdata.transferProgressBar.setMinimum(0);
                int counter = 0;
                for (NWorkoutSectors i : workouts)
                {
                    // selectwk counts from 0 in table order; a value outside the list downloads
                    // nothing and the method still reports success.
                    if (GPSdata.selectwk == counter)
                    {
                        try
                        {
                            GPSdata.transferProgressBar.setMaximum(i.getDataSize() + 2);
                            processWorkoutBlock(watchVersion, i);
                        } catch (Exception e)
                        {
                        }
                    }
                    counter++;
                }
                // Sets the maximum to the current value so the bar shows full.
                GPSdata.transferProgressBar.setMaximum(GPSdata.transferProgressBar.getValue());
                GPSdata.transferText.setText("Transfer completed");
                success = true;
            } else
            {
                return false;
            }
        }
        return success;
    }

    /**
     * Like readselected, but first stores the time zone from byte 3 of sector 0 and clears
     * GPSdata.rawData, then hands the selected workout to processWorkoutBlock2, which passes it to
     * ObjectCreator instead of writing a TKL file.
     */
    public boolean selectedobject() throws InterruptedException, IOException
    {
        boolean success = false;
        String watchVersion = null;

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if (initializeSuccessful)
        {
            byte[] getVersionCommand =
            {
                REQUEST_SW_VERSION
            };
            writePacket(getVersionCommand);

            //read the watch data to byte array input stream
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                byte[] data = new byte[available - 8];
                input.read(chunk, 0, chunk.length);

                // verify it was a valid packet of data
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION)
                {
                    return false;
                }

                // all data length is difference to original length, minus header, checksum, trailer
                System.arraycopy(chunk, 5, data, 0, available - 8);
                //save the version string to data array[]
                watchVersion = new String(data);
                // 256 bytes in four 64-byte requests; only byte 3, the time zone, is used here,
                // the same byte readWatchSettings reads.
                byte[] data1 = readFlash(0, 256); // read the time zone
                if (data1 == null)
                {
                    return false;
                }
                GPSdata.watchConfiguration.setTimezone(data1[3]);

                // reads the main workout block from flash
                byte[] workoutSector = readFlash(0x200, 1024);
                if (workoutSector == null)
                {
                    return false;
                }

                /* remove all the blank data sectors */
                int numberOfWorkouts = 0;
                ArrayList<NWorkoutSectors> workouts = new ArrayList<NWorkoutSectors>();
                NWorkoutSectors oneWorkout = new NWorkoutSectors();
                int totalsize = 1;
                for (int i = 0; i < 0x400; i++)
                {
                    if (workoutSector[i] == (byte) 0xFF)
                    {
                        // found the end of workout sectors, copy to main array
                        if (i == 0)
                        {
                            if (!GPSdata.ReceiveBoth)
                            {
                                GPSdata.transferText.setText("No Data in watch");
                            }
                            return true;
                        }
                        // two 0xFF bytes in a row mark the end of the list
                        if (i + 1 < 0x3ff && workoutSector[i + 1] == (byte) 0xFF)
                        {
                            numberOfWorkouts++;
                            workouts.add(oneWorkout);
                            break;
                        }
                        workouts.add(oneWorkout);
                        oneWorkout = new NWorkoutSectors();
                        numberOfWorkouts++;
                    } else if (workoutSector[i] != (byte) 0xFF)
                    {
                        // still in block, add sector to array
                        totalsize++;
                        if (oneWorkout.getStartIndex() == 0)
                        {
                            oneWorkout.setStartIndex(workoutSector[i]);
                        } else
                        {
                            oneWorkout.setDataIndex(workoutSector[i]);
                        }
                    }
                }
                // download the selected workout
                GPSdata.transferProgressBar.setMinimum(0);
                GPSdata.rawData = new ArrayList<>();
                int counter = 0;
                for (NWorkoutSectors i : workouts)
                {
                    if (GPSdata.selectwk == counter)
                    {
                        // The range is the workout's getDataSize() plus 3; processWorkoutBlock2
                        // moves the bar per sector read and the value is forced to the maximum
                        // afterwards.
                        GPSdata.transferProgressBar.setMaximum(i.getDataSize() + 3);
                        processWorkoutBlock2(watchVersion, i);
                    }
                    counter++;
                }
                GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());
                GPSdata.transferText.setText("Transfer completed");
                success = true;
            } else
            {
                return false;
            }
        }
        return success;
    }

    /**
     * Reads every workout through processWorkoutBlock3 into ObjectCreator, after resetting
     * GPSdata.rawData and storing the time zone. It sums getDataSize() over all workouts for the
     * bar maximum before downloading, and processWorkoutBlock3 adds 1 per sector read; a failed
     * sector read skips only that workout.
     */
    public boolean allobject() throws InterruptedException, IOException
    {
        boolean success = false;
        String watchVersion = null;

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if (initializeSuccessful)
        {
            byte[] getVersionCommand =
            {
                REQUEST_SW_VERSION
            };
            writePacket(getVersionCommand);

            //read the watch data to byte array input stream
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                byte[] data = new byte[available - 8];
                input.read(chunk, 0, chunk.length);

                // verify it was a valid packet of data
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION)
                {
                    return false;
                }

                // all data length is difference to original length, minus header, checksum, trailer
                System.arraycopy(chunk, 5, data, 0, available - 8);
                //save the version string to data array[]
                watchVersion = new String(data);
                byte[] data1 = readFlash(0, 256); // read the time zone
                if (data1 == null)
                {
                    return false;
                }
                GPSdata.watchConfiguration.setTimezone(data1[3]);

                // reads the main workout block from flash
                byte[] workoutSector = readFlash(0x200, 1024);
                if (workoutSector == null)
                {
                    return false;
                }

                /* remove all the blank data sectors */
                int numberOfWorkouts = 0;
                ArrayList<NWorkoutSectors> workouts = new ArrayList<NWorkoutSectors>();
                NWorkoutSectors oneWorkout = new NWorkoutSectors();
                int totalsize = 1;
                for (int i = 0; i < 0x400; i++)
                {
                    if (workoutSector[i] == (byte) 0xFF)
                    {
                        // found the end of workout sectors, copy to main array
                        if (i == 0)
                        {
                            if (!GPSdata.ReceiveBoth)
                            {
                                GPSdata.transferText.setText("No Data in watch");
                            }
                            return true;
                        }
                        // two 0xFF bytes in a row mark the end of the list
                        if (i + 1 < 0x3ff && workoutSector[i + 1] == (byte) 0xFF)
                        {
                            numberOfWorkouts++;
                            workouts.add(oneWorkout);
                            break;
                        }
                        workouts.add(oneWorkout);
                        oneWorkout = new NWorkoutSectors();
                        numberOfWorkouts++;
                    } else if (workoutSector[i] != (byte) 0xFF)
                    {
                        // still in block, add sector to array
                        totalsize++;
                        if (oneWorkout.getStartIndex() == 0)
                        {
                            oneWorkout.setStartIndex(workoutSector[i]);
                        } else
                        {
                            oneWorkout.setDataIndex(workoutSector[i]);
                        }
                    }
                }
                // download the workouts block by block
                GPSdata.transferProgressBar.setMinimum(0);
                GPSdata.rawData = new ArrayList<>();
                int counter = 0;
                // Starts from 0 so the loop below can add to it; workouts sized 4 and 3 give a
                // maximum of 7.
                GPSdata.transferProgressBar.setMaximum(0);
                GPSdata.transferProgressBar.setValue(0);
                for (NWorkoutSectors i : workouts)
                {
                    GPSdata.transferProgressBar.setMaximum(GPSdata.transferProgressBar.getMaximum() + i.getDataSize());
                }
                for (NWorkoutSectors i : workouts)
                {
                    processWorkoutBlock3(watchVersion, i);
                }
                GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());
                GPSdata.transferText.setText("Transfer completed");
                success = true;
            } else
            {
                return false;
            }
        }
        return success;
    }

    /**
     * Builds GPSdata.flashdata, one row per workout holding number, start time, duration, distance
     * and speed, from only each workout's header sector, without reading track data. A header that
     * cannot be read gets a placeholder row instead of failing the whole read.
     */
    public boolean readeasyversion() throws InterruptedException, IOException
    {
        boolean success = false;
        String watchVersion = null;

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();

        }
        if (initializeSuccessful)
        {
            byte[] getVersionCommand =
            {
                REQUEST_SW_VERSION
            };
            writePacket(getVersionCommand);

            //read the watch data to byte array input stream
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                byte[] data = new byte[available - 8];
                input.read(chunk, 0, chunk.length);

                // verify it was a valid packet of data
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION)
                {
                    return false;
                }

                // all data length is difference to original length, minus header, checksum, trailer
                System.arraycopy(chunk, 5, data, 0, available - 8);
                //save the version string to data array[]
                watchVersion = new String(data);

                // reads the main workout block from flash
                byte[] workoutSector = readFlash(0x200, 1024);
                if (workoutSector == null)
                {
                    return false;
                }

                /* remove all the blank data sectors */
                int numberOfWorkouts = 0;
                ArrayList<NWorkoutSectors> workouts = new ArrayList<NWorkoutSectors>();
                NWorkoutSectors oneWorkout = new NWorkoutSectors();
                int totalsize = 1;
                for (int i = 0; i < 0x400; i++)
                {
                    if (workoutSector[i] == (byte) 0xFF)
                    {
                        // found the end of workout sectors, copy to main array
                        if (i == 0)
                        {
                            if (!GPSdata.ReceiveBoth)
                            {
                                GPSdata.transferText.setText("No Data in watch");
                            }
                            return true;
                        }
                        // two 0xFF bytes in a row mark the end of the list
                        if (i + 1 < 0x3ff && workoutSector[i + 1] == (byte) 0xFF)
                        {
                            numberOfWorkouts++;
                            workouts.add(oneWorkout);
                            break;
                        }
                        workouts.add(oneWorkout);
                        oneWorkout = new NWorkoutSectors();
                        numberOfWorkouts++;
                    } else if (workoutSector[i] != (byte) 0xFF)
                    {
                        // still in block, add sector to array
                        totalsize++;
                        if (oneWorkout.getStartIndex() == 0)
                        {
                            oneWorkout.setStartIndex(workoutSector[i]);
                        } else
                        {
                            oneWorkout.setDataIndex(workoutSector[i]);
                        }
                    }
                }
                // read the header of each workout
                GPSdata.transferProgressBar.setMinimum(0);
                GPSdata.transferProgressBar.setMaximum(totalsize);
                int k = 0;
                // Rows equal numberOfWorkouts, which the table loop raises together with every
                // add, so k stays inside the array.
                GPSdata.flashdata = new String[numberOfWorkouts][5];
                System.out.println("DEBUG: Found " + numberOfWorkouts + " workouts, processing " + workouts.size() + " workout sectors");
                for (NWorkoutSectors i : workouts)
                {
                    byte[] lapBlock = new byte[3760];
                    // Masked so sector numbers above 0x7F stay positive: sector 0x90 gives address
                    // 0x90000.
                    int flashAddress = 4096 * (i.getStartIndex() & 0xFF);
                    // 3760 bytes arrive as 58 requests of 64 bytes and a last one of 48.
                    lapBlock = readFlash(flashAddress, 3760);
                    if (lapBlock == null)
                    {
                        System.err.println("ERROR: Failed to read flash data at address: 0x" + Integer.toHexString(flashAddress));
                        System.err.println("       This could be due to communication issues or invalid flash address");
                        System.err.println("       Skipping workout " + (k + 1) + " and continuing with next workout");
                        // Create a placeholder entry so we don't break the workout array
                        GPSdata.flashdata[k][0] = Integer.toString(k + 1);
                        GPSdata.flashdata[k][1] = "ERROR: Could not read data";
                        GPSdata.flashdata[k][2] = "00:00:00";
                        GPSdata.flashdata[k][3] = "0.0";
                        GPSdata.flashdata[k][4] = "0.0km/h";
                        k++;
                        continue; // Continue with next workout instead of returning false
                    }
                    System.out.println("DEBUG: Successfully read " + lapBlock.length + " bytes from flash");
                    /* read the start time from the header */
                    Calendar startTime = Calendar.getInstance();
                    // Header bytes 4 to 9 hold second, minute, hour, day, month and year offset
                    // from 2000; the month is lowered by one because Calendar months start at 0.
                    startTime.set(2000 + (byte) (lapBlock[9] & 0xff), (byte) (lapBlock[8] & 0xff) - 1, (byte) (lapBlock[7] & 0xff),
                            (byte) (lapBlock[6] & 0xff), (byte) (lapBlock[5] & 0xff), (byte) (lapBlock[4] & 0xff));
                    SimpleDateFormat sdfFile = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
                    /*read the useful data in header*/
                    GPSdata.flashdata[k][0] = Integer.toString(k + 1);
                    GPSdata.flashdata[k][1] = sdfFile.format(startTime.getTime());
                    // Bytes 10 to 12 hold the duration as seconds, minutes and hours; only the
                    // time of day is formatted, so the date passed to set does not show.
                    startTime.set(0, 0, 0, (byte) (lapBlock[12] & 0xff),
                            (byte) (lapBlock[11] & 0xff), (byte) (lapBlock[10] & 0xff));
                    sdfFile = new SimpleDateFormat("HH:mm:ss");
                    GPSdata.flashdata[k][2] = sdfFile.format(startTime.getTime());
                    // Speed is a little-endian 16-bit value in tenths of km/h: bytes 0x2C, 0x01
                    // give 300 and "30.0km/h".
                    GPSdata.flashdata[k][4] = String.valueOf((((lapBlock[21] & 0xff) << 8) + (lapBlock[20] & 0xff)) / 10.0 + "km/h");
                    // Distance is a little-endian 32-bit value divided by 10000 for km: bytes
                    // 0x10, 0x27, 0x00, 0x00 give 10000 and "1.0km".
                    GPSdata.flashdata[k][3] = String.valueOf((((lapBlock[19] & 0xff) << 24) + ((lapBlock[18] & 0xff) << 16) + ((lapBlock[17] & 0xff) << 8) + (lapBlock[16] & 0xff)) / 10000.0 + "km");
                    // Advances by the workout's getDataSize() although only its header sector was
                    // read.
                    GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue() + i.getDataSize());
                    k++;
                }
                GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());
                GPSdata.transferText.setText("Transfer completed");
                success = true;
            } else
            {
                return false;
            }
        }
        return success;
    }

    /**
     * Read all watch paths and create PTH files
     *
     * @return true if successful, false otherwise
     * @throws InterruptedException
     */
    public boolean readWatchPaths() throws InterruptedException, IOException
    {
        boolean success = false;
        String watchVersion = null;

        // The bar runs 0 to 9, one step per path slot, and is set before the port is opened.
        GPSdata.transferProgressBar.setMinimum(0);
        GPSdata.transferProgressBar.setMaximum(9);

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();

        }
        if (initializeSuccessful)
        {
            // check the version number of the watch
            byte[] getVersionCommand =
            {
                REQUEST_SW_VERSION
            };
            writePacket(getVersionCommand);

            //read the watch data to byte array input stream
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                byte[] data = new byte[available - 8];
                input.read(chunk, 0, chunk.length);

                // verify it was a valid packet of data
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION)
                {
                    return false;
                }

                // all data length is difference to original length, minus header, checksum, trailer
                System.arraycopy(chunk, 5, data, 0, available - 8);
                //save the version string to data array[]
                watchVersion = new String(data);

                // read each block of path data in flash

                int flashAddress = 0x500;  // paths start address on watch
                // Bytes 0x500 to 0x509 hold one waypoint count per path; under 80 bytes, all ten
                // come back in a single 10-byte request.
                byte readSize = 10; // array size of path on watch
                byte[] waypointSector = new byte[readSize];
                String[] pathName = new String[readSize];

                //reading the path data block 
                if ((waypointSector = readFlash(flashAddress, readSize)) == null)
                {
                    return false;
                }

                //single path block in the workout data
                for (int i = 0; i < readSize; i++)
                {
                    String name = null;
                    // A positive count marks a used slot: its 32-byte name is read from 0x600 + i
                    // × 32, then retrievePaths reads count × 24 bytes from the slot's
                    // FLASH_ADDRESS_WAYPOINT_START entry and writes the .pth file.
                    if (waypointSector[i] > 0)
                    {

                        // if the path exists, get the name and create a file
                        pathName[i] = getPathName(i);
                        // The name ends at the first NUL, or fills the 32-byte slot when it has none.
                        int end = pathName[i].indexOf(0);
                        name = pathName[i].substring(0, end < 0 ? pathName[i].length() : end);

                        // retrieve the waypoint data and save to the file
                        retrievePaths(name, i, waypointSector[i]);

                        // send to the path panel
                        pathName[i] = GPSdata.pathlocation + name + ".pth";
                    } else
                    {
                        pathName[i] = null;
                    }

                    // One step per slot, used or empty.
                    GPSdata.transferProgressBar.setValue(i);

                }

                success = true;
            }
        }
        return success;
    }

    /**
     * Send all routes to the watch
     *
     * @return true if successful, false otherwise
     * @throws InterruptedException
     */
    public boolean writeWatchPaths() throws InterruptedException, IOException
    {
        boolean success = false;
        String watchVersion = null;

        // Bar 0 to 9 while the files are converted, then 0 to 5 for the six waypoint sectors.
        GPSdata.transferProgressBar.setMinimum(0);
        GPSdata.transferProgressBar.setMaximum(9);

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if (initializeSuccessful)
        {
            // check the version number of the watch
            byte[] getVersionCommand =
            {
                REQUEST_SW_VERSION
            };
            writePacket(getVersionCommand);

            //read the watch data to byte array input stream
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                byte[] data = new byte[available - 8];
                input.read(chunk, 0, chunk.length);

                // verify it was a valid packet of data
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION)
                {
                    return false;
                }

                // all data length is difference to original length, minus header, checksum, trailer
                System.arraycopy(chunk, 5, data, 0, available - 8);
                //save the version string to data array[]
                watchVersion = new String(data);

                // read the first sector
                byte[] sector0 = readFlash(0x0, 0x1000);
                // All of sector 0 is read so it can be written back with only the path counts and
                // names changed; settings, bitmap and workout table keep their values.
                String[] paths = GPSdata.ID_PATH;

                // convert each point to a stream of data to write
                byte[] waypointData = new byte[6 * 0x1000];
                // waypointData mirrors the six sectors 0xF9000..0xFEFFF; each path's points go to
                // its FLASH_ADDRESS_WAYPOINT_START entry minus 0xF9000, 24 bytes per point, so
                // point j = 2 of a path starting at 0xF9600 lands at offset 0x630.
                for (int i = 0; i < 10; i++)
                {
                    int address = GPSdata.FLASH_ADDRESS_WAYPOINT_START[i] - 0xF9000;
                    File file = new File(paths[i]);
                    ArrayList<PthPoint> waypoints;
                    if (file.exists() && file.isFile())
                    {
                        waypoints = new PthHandler((paths[i])).getPointList();
                        // The size is stored as a single byte at 0x500 + i, the value
                        // readWatchPaths later reads as the count.
                        int size = waypoints.size();

                        // write path data to first sector
                        sector0[0x500 + i] = (byte) waypoints.size();
                        // The name is stored in a 32-byte slot at 0x600 + i × 32, NUL-terminated when
                        // shorter; readWatchPaths cuts it at the first NUL or the slot's end.
                        String filename = file.getName().replace(".pth", "").concat(new String(new char[]
                        {
                            '\0'
                        }));
                        System.arraycopy(filename.getBytes(), 0, sector0, 0x600 + i * 32, (filename.length() > 32) ? 32 : filename.length());

                        // write the waypoint list to ram
                        for (int j = 0; j < size; j++)
                        {

                            System.arraycopy(waypoints.get(j).getPthPointStream(), 0, waypointData, address + 24 * j, 24);

                        }
                    } else
                    {
                        // A missing file empties the slot and writes the default name Path1 to
                        // Path10, NUL-terminated.
                        sector0[0x500 + i] = 0;
                        String pathName = "Path" + String.format("%d", i + 1).concat(new String(new char[]
                        {
                            '\0'
                        }));
                        System.arraycopy(pathName.getBytes(), 0, sector0, 0x600 + i * 32, pathName.length());
                    }
                }
                GPSdata.transferProgressBar.setMinimum(0);
                GPSdata.transferProgressBar.setMaximum(5);
                // Unprotected once for all seven sector writes that follow.
                if (!unprotectFlash())
                {
                    return false;
                }
                for (int i = 0; i < 6; i++)
                {
                    byte[] sector = new byte[0x1000];
                    System.arraycopy(waypointData, i * 0x1000, sector, 0, 0x1000);
                    // Each waypoint sector is erased and rewritten whole; slots without a file
                    // leave zeros in their part of the buffer.
                    if (!writeSector(0xF9000 + i * 0x1000, sector))
                    {
                        return false;
                    }
                    GPSdata.transferProgressBar.setValue(i);
                }
                // Sector 0 goes last, so counts and names change only after all six waypoint
                // sectors were written; an earlier failure returns false with sector 0 untouched.
                // The changed bytes at 0x500 and up lie outside the 2..0xDF range covered by the
                // settings checksum.
                if (!writeSector(0, sector0))
                {
                    return false;
                }

                success = true;
            }
        }
        return success;
    }

    /* ----- COMMAND GENERATION ------------------------------------------------------------------------------------------------------------- */
    private byte[] getWatchDateTimeCommand()
    {
        // Builds a set-time command from the computer clock in the default zone: year minus 2000,
        // month plus one because Calendar months start at 0, then day, hour, minute and second,
        // one byte each.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        byte[] command =
        {
            REQUEST_WATCH_SET_DATETIME,
            (byte) (calendar.get(Calendar.YEAR) - 2000 & 0xff),
            (byte) (calendar.get(Calendar.MONTH) + 1 & 0xff),
            (byte) (calendar.get(Calendar.DATE) & 0xff),
            (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xff),
            (byte) (calendar.get(Calendar.MINUTE) & 0xff),
            (byte) (calendar.get(Calendar.SECOND) & 0xff)
        };

        return command;
    }

    /**
     * Same command layout as the clock-based one, filled from the date and time fields in GPSdata,
     * with 6 added to the seconds field.
     */
    private byte[] setWatchDateTimeCommand()
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        byte[] command =
        {
            REQUEST_WATCH_SET_DATETIME,
            (byte) GPSdata.watchyear,
            (byte) GPSdata.watchmonth,
            (byte) GPSdata.watchday,
            (byte) GPSdata.watchhourr,
            (byte) GPSdata.watchminute,
            (byte) (GPSdata.watchsecond + 6)
        };

        return command;
    }

    /**
     * The address goes low byte first in three bytes, so 0x1EF000 becomes 0x00, 0xF0, 0x1E; the
     * acknowledgement is RESPONSE_ERASE_FLASH.
     */
    private byte[] getEraseFlashCommand(int address)
    {
        byte[] command =
        {
            REQUEST_ERASE_FLASH,
            (byte) (address & 0xff),
            (byte) (address >> 8 & 0xff),
            (byte) (address >> 16 & 0xff)
        };
        return command;
    }

    /**
     * Same three-byte little-endian address followed by a one-byte count; readFlash keeps the
     * count at 79 or less, using 64 for larger reads.
     */
    public byte[] getReadFlashCommand(int address, byte size)
    {
        byte[] command =
        {
            REQUEST_READ_FLASH,
            (byte) (address & 0xff),
            (byte) (address >> 8 & 0xff),
            (byte) (address >> 16 & 0xff),
            size
        };
        return command;
    }

    /**
     * Single-byte request sent before a firmware or BLE image is written.
     */
    private byte[] getProgramUpdateCommand()
    {
        byte[] command =
        {
            REQUEST_PROGRAM_UPDATE
        };
        return command;
    }

    /**
     * The length byte comes from data.length, so one write carries at most 255 bytes; callers here
     * send 128, 64 or 2.
     */
    private byte[] getWriteFlashCommand(int address, short size, byte[] data)
    {
        // Writing two bytes at 0xC4000 produces 0x16, 0x00, 0x40, 0x0C, 0x02 followed by the two
        // data bytes.
        byte[] command = new byte[data.length + 5];
        command[0] = REQUEST_WRITE_FLASH;
        command[1] = (byte) (address & 0xff);
        command[2] = (byte) (address >> 8 & 0xff);
        command[3] = (byte) (address >> 16 & 0xff);
        command[4] = (byte) (data.length);
        System.arraycopy(data, 0, command, 5, data.length);
        return command;
    }

    /**
     * Single-byte query; in the replies handled here byte 8 equal to 1 means AGPS support and byte
     * 5 equal to 1 means the AGPS data is current.
     */
    private byte[] getQueryWatchCommand()
    {
        byte[] command =
        {
            REQUEST_QUERY_WATCH
        };
        return command;
    }

    /**
     * Three argument bytes after the command: an expiry date as year minus 2000, month and day, or
     * on 04 the file length in two bytes and a zero.
     */
    private byte[] getAgpsSetTimeCommand(byte year, byte month, byte day)
    {
        byte[] command =
        {
            REQUEST_AGPS_SET_DATETIME, year, month, day
        };
        return command;
    }

    /**
     * Reads a workout stored in consecutive sectors: the 3760-byte header at startSector and track
     * data from the next sector on, in one readFlashwk call. It returns false without reading
     * track data when TKLCreator reports the file already exists, and false on a failed read;
     * otherwise version, header and track bytes go to TKLCreator.CreateFile.
     */
    private boolean processWorkoutBlock(String version, byte startSector, byte endSector) throws InterruptedException, IOException
    {
        // read in the entire workout data starting with the header

        byte[] lapBlock = new byte[3760];
        // Start 5 and end 8 give 0x3000 bytes of track data, read from 0x6000 after the header at
        // 0x5000.
        byte[] trackPointsBlock = new byte[((endSector - startSector) & 0xff) * 4096];
        int flashAddress = 4096 * (startSector);

        /**
         * initialize tkl creator object and check existence of the file*
         */
        TKLCreator tklCreator = new TKLCreator();
        lapBlock = readFlash(flashAddress, 3760);
        if (tklCreator.isFileExists(lapBlock))
        {
            GPSdata.transferProgressBar.setValue(endSector);
            return false;
        }
        trackPointsBlock = readFlashwk((4096 * (startSector + 1)), trackPointsBlock.length);
        if (trackPointsBlock == null)
        {
            return false;
        }
        GPSdata.transferProgressBar.setValue(endSector & 0xff);

        // send to creator
        tklCreator.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);

        return true;
    }

    /**
     * Used by readselected. Reads the 3760-byte header, skips the workout when TKLCreator finds
     * its file already present, else gathers getDataSize() − 1 data sectors in table order into
     * one buffer for TKLCreator.CreateFile. The buffer holds getDataSize() sectors, so its last
     * 4096 bytes stay zero.
     */
    private boolean processWorkoutBlock(String version, NWorkoutSectors sector) throws InterruptedException, IOException
    {
        // read in the entire workout data starting with the header

        byte[] lapBlock = new byte[3760];
        byte[] trackPointsBlock = new byte[sector.getDataSize() * 4096];
        int flashAddress = 4096 * (sector.getStartIndex() & 0xff);

        /**
         * initialize tkl creator object and check existence of the file*
         */
        TKLCreator tklCreator = new TKLCreator();
        lapBlock = readFlash(flashAddress, 3760);

        if (tklCreator.isFileExists(lapBlock))
        {
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue() + sector.getDataSize());
            return false;
        } // read the workoutData block by block

        for (int i = 0; i < sector.getDataSize() - 1; i++)
        {
            byte[] TempBlock = readFlashwk((4096 * (sector.getDataLocation(i) & 0xff)), 4096);
            System.arraycopy(TempBlock, 0, trackPointsBlock, 4096 * i, 4096);
            // update progress bar
            GPSdata.transferProgressBar.setValue(i);

        }

        if (trackPointsBlock == null)
        {
            return false;
        }
        GPSdata.transferProgressBar.setValue(sector.getDataSize());

        // send to creator
        tklCreator.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);

        return true;
    }

    /**
     * startTransfer's variant: same reads and existence check, but the shared bar grows by one per
     * sector read, or by getDataSize() − 1 at once when the file exists, so it ends at the same
     * place either way.
     */
    private boolean processWorkoutABlock(String version, NWorkoutSectors sector) throws InterruptedException, IOException
    {
        // read in the entire workout data starting with the header

        byte[] lapBlock = new byte[3760];
        byte[] trackPointsBlock = new byte[sector.getDataSize() * 4096];
        int flashAddress = 4096 * (sector.getStartIndex() & 0xff);

        /**
         * initialize tkl creator object and check existence of the file*
         */
        TKLCreator tklCreator = new TKLCreator();
        lapBlock = readFlash(flashAddress, 3760);

        if (tklCreator.isFileExists(lapBlock))
        {
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue() + sector.getDataSize() - 1);
            return false;
        } // read the workoutData block by block

        for (int i = 0; i < sector.getDataSize() - 1; i++)
        {
            byte[] TempBlock = readFlashwk((4096 * (sector.getDataLocation(i) & 0xff)), 4096);
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue() + 1);
            System.arraycopy(TempBlock, 0, trackPointsBlock, 4096 * i, 4096);

        }

        if (trackPointsBlock == null)
        {
            return false;
        }

        // send to creator
        tklCreator.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);

        return true;
    }

    /**
     * Consecutive-sector variant for ObjectCreator: no existence check, header at startSector and
     * (endSector − startSector) & 0xff track sectors from the next one.
     */
    private boolean processWorkoutBlock2(String version, byte startSector, byte endSector) throws InterruptedException, IOException
    {
        // read in the entire workout data starting with the header

        byte[] lapBlock = new byte[3760];
        byte[] trackPointsBlock = new byte[((endSector - startSector) & 0xff) * 4096];
        int flashAddress = 4096 * (startSector);

        /**
         * initialize object creator*
         */
        ObjectCreator obCreator = new ObjectCreator();
        lapBlock = readFlash(flashAddress, 3760);
        trackPointsBlock = readFlashwk((4096 * (startSector + 1)), trackPointsBlock.length);
        if (trackPointsBlock == null)
        {
            return false;
        }
        GPSdata.transferProgressBar.setValue(endSector & 0xff);

        // send to creator
        obCreator.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);

        return true;
    }

    /**
     * Used by selectedobject: header and getDataSize() − 1 data sectors go to ObjectCreator, with
     * no check for an existing file; the bar shows the loop index.
     */
    private boolean processWorkoutBlock2(String version, NWorkoutSectors sector) throws InterruptedException, IOException
    {
        // read in the entire workout data starting with the header
        byte[] lapBlock = new byte[3760];
        byte[] trackPointsBlock = new byte[sector.getDataSize() * 4096];
        int flashAddress = 4096 * (sector.getStartIndex() & 0xff);

        /**
         * initialize object creator*
         */
        ObjectCreator obCreator = new ObjectCreator();
        lapBlock = readFlash(flashAddress, 3760);

        // read the workoutData block by block
        for (int i = 0; i < sector.getDataSize() - 1; i++)
        {
            byte[] TempBlock = readFlashwk((4096 * (sector.getDataLocation(i) & 0xff)), 4096);
            System.arraycopy(TempBlock, 0, trackPointsBlock, 4096 * i, 4096);
            // update progress bar
            GPSdata.transferProgressBar.setValue(i & 0xff);

        }

        // send to creator
        obCreator.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);

        return true;
    }

    /**
     * Used by allobject: as processWorkoutBlock2, but a failed sector read returns false before
     * CreateFile, and the bar grows by one per sector so it accumulates across workouts.
     */
    private boolean processWorkoutBlock3(String version, NWorkoutSectors sector) throws InterruptedException, IOException
    {
        // read in the entire workout data starting with the header
        byte[] lapBlock = new byte[3760];
        byte[] trackPointsBlock = new byte[sector.getDataSize() * 4096];
        int flashAddress = 4096 * (sector.getStartIndex() & 0xff);

        /**
         * initialize object creator*
         */
        ObjectCreator obCreator = new ObjectCreator();
        lapBlock = readFlash(flashAddress, 3760);

        // read the workoutData block by block
        for (int i = 0; i < sector.getDataSize() - 1; i++)
        {
            byte[] TempBlock = readFlashwk((4096 * (sector.getDataLocation(i) & 0xff)), 4096);
            if (TempBlock == null)
            {
                return false;
            }
            System.arraycopy(TempBlock, 0, trackPointsBlock, 4096 * i, 4096);
            // update progress bar, add one block
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue() + 1);

        }

        // send to creator
        obCreator.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);

        return true;
    }

    /**
     * Loads sector 0 into GPSdata.watchConfiguration and related GPSdata fields, computes flash
     * usage from the allocation bitmap at 0x100 and sets GPSdata.AGPSUpdate from the query reply.
     * It returns false when the port did not open or the 256-byte read fails; the completion text
     * is set in every case.
     */
    public boolean readWatchSettings() throws InterruptedException, IOException
    {
        boolean success = false;

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if (initializeSuccessful)
        {
            int count = 0;
            // Stays 0xFF on every path, so usage is measured against 255 sectors.
            int maxsect = 0xff;

            writePacket(getQueryWatchCommand());
            // This first query reply only decides maxsect, which is 0xFF either way.
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (isPacketValid(chunk) && chunk[4] == RESPONSE_QUERY_WATCH)
                {
                    if (available > 11 && chunk[8] != 1)
                    {
                        maxsect = 0xff;
                    }
                }
            }

            byte[] data = new byte[0x120];
            // 288 bytes, sent as four 64-byte requests and one of 32: the 256-byte settings area
            // plus the 32-byte bitmap at 256..287 that deleteWorkouts resets.
            data = readFlash(0, 288);

            // count the free sectors in the allocation bitmap
            for (int i = 0; i < 32; i++)
            {
                // Counts the 1 bits of the 32 bitmap bytes; toBinaryString drops only leading
                // zeros, so the count is exact. The bitmap deleteWorkouts writes, 0xFE then 31 ×
                // 0xFF, gives 7 + 248 = 255 and usage 0%.
                for (int j = 0; j < Integer.toBinaryString(data[256 + i] & 0xff).length(); j++)
                {
                    if (Integer.toBinaryString(data[256 + i] & 0xff).toCharArray()[j] == '1')
                    {
                        count++;
                    }
                }
            }

            // (255 − count) / 255 × 100: 55 set bits give 200 / 255 × 100 ≈ 78.4 percent; the
            // clamps handle a count of 256, which would go below zero.
            GPSdata.usage = (float) (maxsect - count) / maxsect * 100;
            if (GPSdata.usage > 100)
            {
                GPSdata.usage = 100;
            } else if (GPSdata.usage < 0)
            {
                GPSdata.usage = 0;
            }

            // Read again on its own; a null here returns false before any watchConfiguration field
            // changes.
            data = readFlash(0, 256);

            if (data == null)
            {
                return false;
            }

            GPSdata.transferProgressBar.setMinimum(0);
            // get the watch settings
            GPSdata.watchConfiguration.setDST((data[2] & 0x02) != 0);
            // Byte 2 bit 1 is DST and bit 2 day-before-month, bit 0 clear means 24-hour; byte 12
            // bit 0 clear means tone on and bit 3 clear gives weightUnit true. writeWatchSettings
            // writes the same bits back.
            GPSdata.watchConfiguration.setDDMM((data[2] & 0x04) != 0);
            GPSdata.watchConfiguration.setConInv((data[13] & 0x01) != 0);
            GPSdata.watchConfiguration.set24Hr((data[2] & 0x01) == 0);
            GPSdata.watchConfiguration.setTone((data[12] & 0x01) == 0);
            GPSdata.watchConfiguration.setMale(data[5] == 0);
            GPSdata.watchConfiguration.setBirthday(data[6], data[7], data[8]);
            // Weight is little-endian in bytes 10 and 11: 0x2C, 0x01 give 300.
            GPSdata.watchConfiguration.setWeight((((data[11] & 0xff) << 8) + (data[10] & 0xff)));
            GPSdata.watchConfiguration.weightUnit((data[12] & 0x08) == 0);
            // Byte 94 feeds both the speed unit and the metric flag.
            GPSdata.watchConfiguration.setSpeedUnit(data[94]);
            GPSdata.watchConfiguration.setLanguage(data[93]);
            GPSdata.watchConfiguration.setTimezone(data[3]);
            GPSdata.watchConfiguration.setMetric(data[94]);

            // 0xFF in byte 112 means no expiry date stored; otherwise bytes 114, 113 and 112 give
            // year minus 2000, month and day, as the AGPS updates write them.
            if ((data[112] & 0xff) != 255)
            {
                GPSdata.AGPSExpDate = Integer.toString((data[114] & 0xff) + 2000) + "-" + Integer.toString((data[113] & 0xff)) + "-" + Integer.toString((data[112] & 0xff));
            }

            // heart rate zones
            GPSdata.HRzoneSel = data[17];
            // Zone selection comes from byte 17 and four low/high pairs from bytes 18 to 25.
            GPSdata.HRzone[0][0] = (data[18] & 0xff);
            GPSdata.HRzone[0][1] = (data[19] & 0xff);
            GPSdata.HRzone[1][0] = (data[20] & 0xff);
            GPSdata.HRzone[1][1] = (data[21] & 0xff);
            GPSdata.HRzone[2][0] = (data[22] & 0xff);
            GPSdata.HRzone[2][1] = (data[23] & 0xff);
            GPSdata.HRzone[3][0] = (data[24] & 0xff);
            GPSdata.HRzone[3][1] = (data[25] & 0xff);

            // view settings
            byte[] profileSetting = new byte[45];
            // 45 view-setting bytes from offset 0x1B; writeWatchSettings copies them back to
            // offset 27, the same place.
            System.arraycopy(data, 0x1b, profileSetting, 0, 45);
            GPSdata.watchConfiguration.setViewSettings(profileSetting);

            // log software version
            byte[] firmwareVersion = new byte[16];
            // 16-byte firmware version at 0x60, the same field checkFirmwareUpdate and the
            // firmware writers read.
            System.arraycopy(data, 0x60, firmwareVersion, 0, 16);
            String version = new String(firmwareVersion);
            GPSdata.watchversion = version;
            GPSdata.transferProgressBar.setValue(1);
            GPSdata.transferProgressBar.setMaximum(1);
            success = true;
            // Defaults to true; only a valid query reply still waiting in the input, with bytes 8
            // and 5 both 1, turns it off.
            GPSdata.AGPSUpdate = true;
            // Only bytes that arrived after the reads above are examined here.
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (isPacketValid(chunk) && chunk[4] == RESPONSE_QUERY_WATCH)
                {
                    if (available > 11 && chunk[8] == 1)
                    {
                        if (chunk[5] == 1)
                        {
                            GPSdata.AGPSUpdate = false;
                        }
                    }
                }
            }
        }
        GPSdata.transferText.setText("Read Settings is completed!");
        return success;
    }

    /**
     * Sends REQUEST_NOT_PROTECT_CODE and returns true only for a framed reply carrying
     * RESPONSE_NOT_PROTECT_CODE, within writePacket's wait plus up to 500 ms of polling.
     * writeWatchSettings and both AGPS updates call it twice, before and after editing sector 0.
     */
    private boolean unprotectFlash() throws IOException
    {
        byte[] cmd = {REQUEST_NOT_PROTECT_CODE};
        writePacket(cmd);
        
        // Wait for response with timeout
        if (!waitForResponseBytes(RESPONSE_PACKET_OVERHEAD))
        {
            return false;
        }
        
        if (input.available() > 0)
        {
            int available = input.available();
            byte[] chunk = new byte[available];
            input.read(chunk, 0, chunk.length);
            if (isPacketValid(chunk) && chunk[4] == RESPONSE_NOT_PROTECT_CODE)
            {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Polls for response bytes at a fixed interval until a timeout
     * 
     * @param expectedBytes Number of bytes expected in response
     * @return true if response received, false if timeout
     * @throws IOException if IO error occurs
     */
    private boolean waitForResponseBytes(int expectedBytes) throws IOException
    {
        // With 5 ms steps and a 500 ms limit, available() is checked at most 101 times; a reply
        // that arrived during writePacket's wait passes on the first check.
        int waitedMs = 0;
        
        while (input.available() < expectedBytes)
        {
            if (waitedMs >= RESPONSE_TIMEOUT_MS)
            {
                return false; // Timeout
            }
            
            try
            {
                Thread.sleep(RESPONSE_POLL_INTERVAL_MS);
                waitedMs += RESPONSE_POLL_INTERVAL_MS;
            } catch (InterruptedException e)
            {
                // Restores the interrupt flag so the caller's thread still sees the interruption.
                Thread.currentThread().interrupt();
                System.err.println("Thread interrupted while waiting for device response");
                return false;
            }
        }
        return true; // Data available
    }

    /**
     * Reads size bytes from readAddress in steps of at most 64 bytes, or the whole size when under
     * 80, waiting for each reply and copying its payload to the matching offset. Any timeout, bad
     * frame, wrong reply code or empty payload returns null.
     */
    public byte[] readFlash(int readAddress, int size) throws IOException
    {
        byte maxReadSize;
        // Sizes under 80 go in one request, so a 24-byte waypoint or the 10-byte count table is a
        // single packet; 80 and above use 64-byte steps.
        maxReadSize = size < 80 ? (byte) size : (byte) 64;

        byte[] data = new byte[size];
        for (int addr = readAddress; addr < readAddress + size; addr += maxReadSize)
        {
            // Shrinks only the last step: for 3760 bytes the final request asks for 48.
            maxReadSize = (byte) Math.min(maxReadSize, readAddress + size - addr);
            writePacket(getReadFlashCommand(addr, maxReadSize));
            
            // Wait for response with timeout
            if (!waitForResponseBytes(maxReadSize + RESPONSE_PACKET_OVERHEAD))
            {
                return null; // Timeout or interrupt
            }

            byte[] chunk;
            int available = input.available();
            chunk = new byte[available];
            input.read(chunk, 0, chunk.length);
            if (!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH)
            {
                System.err.println("ERROR: Invalid packet or wrong response type");
                System.err.println("       isPacketValid=" + isPacketValid(chunk) + 
                    ", expected response=0x" + Integer.toHexString(RESPONSE_READ_FLASH) + 
                    ", actual response=0x" + (chunk.length > 4 ? Integer.toHexString(chunk[4] & 0xFF) : "N/A"));
                return null;
            }

            // Validate available data before copying
            int payloadLength = Math.min(available - RESPONSE_PACKET_OVERHEAD, maxReadSize);
            if (payloadLength > 0)
            {
                System.arraycopy(chunk, 5, data, addr - readAddress, payloadLength);
            } else
            {
                System.err.println("ERROR: Invalid payload length while reading flash at address 0x" + Integer.toHexString(addr));
                return null;
            }
        }
        return data;
    }

    /**
     * Same loop as readFlash, used for workout track sectors, with an error message naming the
     * failing address.
     */
    public byte[] readFlashwk(int readAddress, int size) throws IOException
    {
        byte maxReadSize;
        maxReadSize = size < 80 ? (byte) size : (byte) 64;

        byte[] data = new byte[size];
        for (int addr = readAddress; addr < readAddress + size; addr += maxReadSize)
        {
            maxReadSize = (byte) Math.min(maxReadSize, readAddress + size - addr);
            writePacket(getReadFlashCommand(addr, maxReadSize));
            
            // Wait for response with timeout
            if (!waitForResponseBytes(maxReadSize + RESPONSE_PACKET_OVERHEAD))
            {
                return null; // Timeout or interrupt
            }

            byte[] chunk;
            int available = input.available();
            chunk = new byte[available];
            input.read(chunk, 0, chunk.length);
            if (!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH)
            {
                System.err.println("ERROR: readFlashwk - Invalid packet or wrong response type at address 0x" + Integer.toHexString(addr));
                System.err.println("       isPacketValid=" + isPacketValid(chunk) + 
                    ", expected response=0x" + Integer.toHexString(RESPONSE_READ_FLASH) + 
                    ", actual response=0x" + (chunk.length > 4 ? Integer.toHexString(chunk[4] & 0xFF) : "N/A"));
                return null;
            }

            // Validate available data before copying
            int payloadLength = Math.min(available - RESPONSE_PACKET_OVERHEAD, maxReadSize);
            if (payloadLength > 0)
            {
                System.arraycopy(chunk, 5, data, addr - readAddress, payloadLength);
            } else
            {
                return null;
            }
        }
        return data;
    }

    /**
     * Erasing form used for every sector write here except the firmware and BLE images, which go
     * through FWwriteSector.
     */
    public boolean writeSector(int address, byte[] data) throws IOException
    {
        return writeSector(address, data, true);
    }

    /**
     * Writes a whole image buffer, not one sector: an optional erase at address, then blocks of 64
     * or 128 bytes from address to address + data.length, each acknowledged with
     * RESPONSE_WRITE_FLASH. data.length must be a multiple of the block size, which the
     * 4096-multiple buffers here are. It stops at the first missing or wrong reply, leaving the
     * image partly written.
     */
    public boolean FWwriteSector(int address, byte[] data, boolean erase) throws IOException
    {
        boolean success = true;

        // erase the sector
        if (erase)
        {
            writePacket(getEraseFlashCommand(address));
            
            // Wait for erase response with timeout
            if (!waitForResponseBytes(RESPONSE_PACKET_OVERHEAD))
            {
                return false; // Erase timeout
            }
            
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_ERASE_FLASH)
                {
                    return false;
                }
            } else
            {
                return false;
            }
        }

        short maxWriteSize = watchVersion.equals(WATCH_VERSION_GPS4) ? (short) 128 : (short) 64;
        // Writes 128-byte blocks ("04") or 64-byte blocks (other models) from address to the end
        // of data; the firmware callers' buffers end at the model's flashLayout[0].
        for (int addr = address; addr < address + data.length; addr += maxWriteSize)
        {
            byte[] block = new byte[maxWriteSize];
            System.arraycopy(data, addr - address, block, 0, maxWriteSize);
            // The bar follows the flash address, masked to 20 bits, against whatever range the
            // caller set.
            GPSdata.transferProgressBar.setValue(addr & 0xfffff);
            writePacket(getWriteFlashCommand(addr, maxWriteSize, block));
            
            // Wait for write response with timeout
            if (!waitForResponseBytes(RESPONSE_PACKET_OVERHEAD))
            {
                success = false;
                break;
            }
            
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_WRITE_FLASH)
                {
                    success = false;
                    break;
                }
            } else
            {
                success = false;
                break;
            }
        }

        return success;
    }

    /**
     * Erases (when asked) and rewrites exactly one 4096-byte sector, as 32 writes of 128 bytes
     * ("04") or 64 of 64 bytes (other models, and while no version is set); data must hold at
     * least 4096 bytes. It stops at the first missing or wrong reply, so part of the sector may
     * already be written when it returns false. Every caller here runs unprotectFlash first.
     */
    public boolean writeSector(int address, byte[] data, boolean erase) throws IOException
    {
        boolean success = true;

        // erase the sector
        if (erase)
        {
            // The erase acknowledgement is awaited before any block is written; without it the
            // method returns false and nothing is written.
            writePacket(getEraseFlashCommand(address));
            
            // Wait for erase response with timeout
            if (!waitForResponseBytes(RESPONSE_PACKET_OVERHEAD))
            {
                return false; // Erase timeout
            }
            
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_ERASE_FLASH)
                {
                    return false;
                }
            } else
            {
                return false;
            }
        }

        short maxWriteSize = watchVersion.equals(WATCH_VERSION_GPS4) ? (short) 128 : (short) 64;
        for (int addr = address; addr < address + 4096; addr += maxWriteSize)
        {
            byte[] block = new byte[maxWriteSize];
            System.arraycopy(data, addr - address, block, 0, maxWriteSize);
            writePacket(getWriteFlashCommand(addr, maxWriteSize, block));
            
            // Wait for write response with timeout
            if (!waitForResponseBytes(RESPONSE_PACKET_OVERHEAD))
            {
                System.out.println("No response for write at address: 0x" + Integer.toHexString(addr));
                success = false;
                break;
            }
            
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_WRITE_FLASH)
                {
                    success = false;
                    break;
                }
            } else
            {
                success = false;
                break;
            }
        }
        return success;
    }
    /* ----- LOGICAL METHODS ---------------------------------------------------------------------------------------------------------------- */
    private byte[] allocatedSector =
    {
        (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };

    /**
     * Clears the workout table and resets the allocation bitmap in sector 0; with force or
     * GPSdata.AutoClearPath it also empties all ten path slots, then rewrites sector 0 in one
     * writeSector call. Track sectors are left as they are; only the table that points at them
     * changes. The completion text and full bar are set even when the port did not open.
     */
    public boolean deleteWorkouts(boolean force) throws InterruptedException, IOException
    {
        GPSdata.transferText.setText("Delete Workouts");
        boolean success = false;
        GPSdata.transferProgressBar.setMaximum(1);
        GPSdata.transferProgressBar.setMinimum(0);

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }

        if (initializeSuccessful)
        {
            // A full 4096-byte copy of sector 0 is read, so everything outside the cleared ranges
            // goes back unchanged.
            byte[] data = new byte[4096];
            data = readFlash(0, 4096);
            if (data == null)
            {
                return false;
            }

            if (!unprotectFlash())
            {
                return false;
            }

            // reallocate memory sectors 0x200 - 0x4FF
            for (int i = 512; i < 1280; i++)
            {
                // Bytes 0x200..0x4FF, 768 in all, become 0xFF; a 0xFF at 0x200 is what the read
                // methods take as an empty watch.
                data[i] = (byte) 0xFF;
            }
            // allocatedSector, 0xFE then 31 × 0xFF, becomes the bitmap at 256..287. Every byte
            // changed here lies at 0x100 or above, outside the 2..0xDF range of the settings
            // checksum, so bytes 0 and 1 stay valid.
            System.arraycopy(allocatedSector, 0, data, 256, allocatedSector.length);
            if (force || GPSdata.AutoClearPath)
            { //remove paths
                for (int i = 0; i < 10; i++)
                {
                    data[0x500 + i] = 0;
                    String pathName = "Path" + String.format("%d", i + 1).concat(new String(new char[]
                    {
                        '\0'
                    }));
                    System.arraycopy(pathName.getBytes(), 0, data, 0x600 + i * 32, pathName.length());
                }
            }
            success = writeSector(0, data);
        }
        GPSdata.transferText.setText("Clear Workout Completed!");
        GPSdata.transferProgressBar.setValue(1);
        return success;
    }

    /**
     * Reads all of sector 0, overwrites the settings fields from GPSdata.watchConfiguration and
     * the heart-rate fields, recomputes the checksum pair and writes the sector back, so workout
     * table, bitmap and path data keep their values.
     */
    public boolean writeWatchSettings() throws InterruptedException, IOException
    {
        boolean success = false;

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }

        if (initializeSuccessful)
        {
            // 4096 bytes fetched as 64 requests of 64.
            byte[] data = new byte[0x1000];
            GPSdata.transferProgressBar.setMaximum(3);
            // get the current watch settings
            data = readFlash(0, 0x1000);
            if (data == null)
            {
                return false;
            }
            GPSdata.transferProgressBar.setValue(1);

            if (!unprotectFlash())
            {
                return false;
            }

            // set the watch settings
            data[2] = GPSdata.watchConfiguration.isDST() ? (byte) (data[2] | 0x02) : (byte) (data[2] & 0xFD);
            // Each flag is set or cleared in place so other bits of bytes 2, 12 and 13 survive;
            // the meanings match those readWatchSettings decodes.
            data[2] = GPSdata.watchConfiguration.isDDMM() ? (byte) (data[2] | 0x04) : (byte) (data[2] & 0xFB);
            data[13] = GPSdata.watchConfiguration.isConInv() ? (byte) (data[13] | 0x01) : (byte) (data[13] & 0xFE);
            // Bit 0 of byte 2 is inverted: 24-hour mode clears it.
            data[2] = GPSdata.watchConfiguration.is24Hr() ? (byte) (data[2] & 0xFE) : (byte) (data[2] | 0x01);
            data[3] = (byte) GPSdata.watchConfiguration.getTimezone();  //time zone
            data[12] = GPSdata.watchConfiguration.isTone() ? (byte) (data[12] & 0xFE) : (byte) (data[12] | 0x01);
            data[5] = GPSdata.watchConfiguration.isMale() ? (byte) 0 : (byte) 1;
            data[6] = GPSdata.watchConfiguration.getBirthdayYear();
            data[7] = GPSdata.watchConfiguration.getBirthdayMonth();
            data[8] = GPSdata.watchConfiguration.getBirthdayDay();
            data[10] = (byte) (GPSdata.watchConfiguration.getWeight() & 0xff);
            // Weight goes little-endian: 300 is stored as 0x2C in byte 10 and 0x01 in byte 11.
            data[11] = (byte) ((GPSdata.watchConfiguration.getWeight() >> 8) & 0xff);
            data[12] = GPSdata.watchConfiguration.weightUnit() ? (byte) (data[12] & 0xF7) : (byte) (data[12] | 8);
            // Language in byte 93 and the metric flag in byte 94; the view settings are then
            // copied back to offset 27 = 0x1B, where readWatchSettings took them from.
            data[93] = GPSdata.watchConfiguration.getLanguage();
            //metric, imperial
            data[94] = (byte) GPSdata.watchConfiguration.isMetric();
            System.arraycopy(GPSdata.watchConfiguration.getViewSettings(), 0, data, 27, GPSdata.watchConfiguration.getViewSettings().length);

            // heart rate zones
            data[17] = (byte) GPSdata.HRzoneSel;
            data[18] = (byte) GPSdata.HRzone[0][0];
            data[19] = (byte) GPSdata.HRzone[0][1];
            data[20] = (byte) GPSdata.HRzone[1][0];
            data[21] = (byte) GPSdata.HRzone[1][1];
            data[22] = (byte) GPSdata.HRzone[2][0];
            data[23] = (byte) GPSdata.HRzone[2][1];
            data[24] = (byte) GPSdata.HRzone[3][0];
            data[25] = (byte) GPSdata.HRzone[3][1];

            byte ucCheckSum = 0;
            // calculate the check SUM
            for (int i = 2; i < 0xE0; i++)
            {
                // 8-bit sum of bytes 2..0xDF; byte 0 gets the sum and byte 1 its complement to
                // 0xFF, so the two add up to 0xFF. A sum of 0x3A is stored as 0x3A, 0xC5.
                ucCheckSum = (byte) ((ucCheckSum + data[i]) & 0xff);
            }
            GPSdata.transferProgressBar.setValue(2);
            data[0] = ucCheckSum;
            data[1] = (byte) (0xff - ucCheckSum);

            // Unprotected again right before the write; the first call came before the edits.
            if (!unprotectFlash())
            {
                return false;
            }
            success = writeSector(0, data);

        }
        GPSdata.transferProgressBar.setValue(3);
        GPSdata.transferText.setText("Write Setting is completed!");
        return success;
    }

    /**
     * Asks through the query reply whether the watch supports AGPS and needs data; if not it
     * cancels this worker and returns true, so done() only closes the port. Otherwise it downloads
     * the file over FTP, writes it from 0x1EF000, sends the AGPS set command and stores the expiry
     * date in sector 0 with a new settings checksum. A failed FTP connection returns true.
     */
    private boolean updateAgps() throws InterruptedException, IOException
    {
        boolean success = true;

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if (initializeSuccessful)
        {
            // Unlike readWatchSettings, the query reply is awaited with waitForResponseBytes, and
            // a missing or wrong reply returns false.
            writePacket(getQueryWatchCommand());
            
            // Wait for query response with timeout
            if (!waitForResponseBytes(RESPONSE_PACKET_OVERHEAD))
            {
                return false;
            }
            
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_QUERY_WATCH)
                {
                    return false;
                }

                // Replies of 11 bytes or fewer skip both checks and the update goes ahead.
                if (available > 11)
                {
                    if (chunk[8] != 1)
                    {
                        GPSdata.transferText.setText("AGPS not support");
                        System.out.println("[AGPS] AGPS not supported by device");
                        this.cancel(true);
                        return true;
                    }
                    if (chunk[5] == 1)
                    {
                        GPSdata.transferText.setText("AGPS is up to date");
                        System.out.println("[AGPS] AGPS already up to date");
                        this.cancel(true);
                        return true;
                    }
                }
            } else
            {
                return false;
            }

            // download the epo file
            FtpAgpsHandler agpsHandler = new FtpAgpsHandler(dataTransferDialog);
            GPSdata.transferText.setText("FTP Downloading");
            System.out.println("[AGPS] Connecting to FTP...");
            if (!agpsHandler.connectFTP())
            {
                return true;
            }
            GPSdata.transferText.setText("Writing Data");
            // "04" takes the raw EPO file, other models the packed one.
            File agpsFile = watchVersion.equals(WATCH_VERSION_GPS4) ? agpsHandler.getAgpsRawFile() : agpsHandler.getAgpsFile();
            System.out.println("[AGPS] FTP connected. File=" + agpsFile.getAbsolutePath() + ", size=" + agpsFile.length());

            // unprotect the flash ram
            try
            {
                // Wake-up byte before unprotecting; a write error is ignored.
                output.write(REQUEST_WAKE_UP);
            } catch (Exception ex)
            {
            }
            if (!unprotectFlash())
            {
                return false;
            }

            // Opened only after the flash was unprotected, and closed on both ways out of the
            // write loop.
            InputStream is = new FileInputStream(agpsFile);
            int length = (int) (agpsFile.length());
            GPSdata.transferProgressBar.setMaximum(0x1FC000);
            GPSdata.transferProgressBar.setMinimum(0x1EF000);
            // At most 14 sectors fit, 0x1EF000 to 0x1FC000 inclusive, 57344 bytes. A 10000-byte
            // file fills two sectors and puts 1808 bytes in a third whose tail stays zero: length
            // goes 10000, 5904, 1808, then −2288 and the loop ends.
            for (int agpsAddr = 0x1EF000; agpsAddr <= 0x1FC000 && length > 0; agpsAddr += 4096)
            {
                byte[] epoData = new byte[4096];
                // One read call per sector, asking for the remaining length capped at 4096.
                is.read(epoData, 0, (length >= 4096) ? 4096 : length);
                length -= 4096;
                GPSdata.transferProgressBar.setValue(agpsAddr);
                if (!writeSector(agpsAddr, epoData))
                {
                    is.close();
                    return false;
                }
            }
            is.close();

            // On "04" the file length travels in the first two argument bytes, low byte first:
            // 57344 = 0xE000 goes as 0x00, 0xE0, and lengths above 0xFFFF lose their upper bits.
            // Other models get the expiry date. The reply is checked only if bytes have already
            // arrived.
            length = (int) (agpsFile.length());
            if (watchVersion.equals(WATCH_VERSION_GPS4))
            {
                writePacket(getAgpsSetTimeCommand((byte) (length & 0xff), (byte) ((length >> 8) & 0xff), (byte) (0)));
            } else
            {
                writePacket(getAgpsSetTimeCommand(agpsHandler.getYear(), agpsHandler.getMonth(), agpsHandler.getDay()));
            }
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_AGPS_SET_DATETIME)
                {
                    return false;
                }
            }

            // update gpsmaster to record the time
            byte[] data = new byte[0x1000];
            // Sector 0 is read after the EPO writes and rewritten whole; the expiry date at bytes
            // 112..114 lies inside the checksum range, so the pair is recomputed.
            data = readFlash(0, 0x1000);
            if (data == null)
            {
                return false;
            }
            if (!unprotectFlash())
            {
                return false;
            }

            data[114] = agpsHandler.getYear();
            data[113] = agpsHandler.getMonth();
            data[112] = agpsHandler.getDay();
            // Kept in GPSdata in the same year-month-day form readWatchSettings builds, so the
            // display matches without a new read.
            GPSdata.AGPSExpDate = (agpsHandler.getYear() + 2000) + "-" + (agpsHandler.getMonth()) + "-" + (agpsHandler.getDay());

            byte ucCheckSum = 0;
            // calculate the check SUM
            for (int i = 2; i < 0xE0; i++)
            {
                ucCheckSum = (byte) ((ucCheckSum + data[i]) & 0xff);
            }
            data[0] = ucCheckSum;
            data[1] = (byte) (0xff - ucCheckSum);

            if (!unprotectFlash())
            {
                return false;
            }
            success = writeSector(0, data);
        }

        GPSdata.transferText.setText("Transfer complete");
        // Pins the bar at its maximum, 0x1FC000.
        GPSdata.transferProgressBar.setValue(0x1FC000);
        return success;
    }

    /**
     * Variant of updateAgps without FTP: same query checks and sector writes, but the file comes
     * from GPSdata.AGPSEXpath and the expiry date from GPSdata.agpstime, converted from Calendar
     * fields as year minus 2000 and month plus one.
     */
    private boolean updateAgpsEX() throws InterruptedException, IOException
    {
        boolean success = true;

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if (initializeSuccessful)
        {
            writePacket(getQueryWatchCommand());
            
            // Wait for query response with timeout
            if (!waitForResponseBytes(RESPONSE_PACKET_OVERHEAD))
            {
                return false;
            }
            
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_QUERY_WATCH)
                {
                    return false;
                }

                if (available > 11)
                {
                    if (chunk[8] != 1)
                    {
                        GPSdata.transferText.setText("AGPS not support");
                        this.cancel(true);
                        return true;
                    }
                    if (chunk[5] == 1)
                    {
                        GPSdata.transferText.setText("AGPS is up to date");
                        this.cancel(true);
                        return true;
                    }
                }
            } else
            {
                return false;
            }

            GPSdata.transferText.setText("Writing Data");
            // Takes the file from GPSdata.AGPSEXpath instead of FTP, packed for models other than
            // "04"; the sector writes are the same as in updateAgps.
            File agpsFile = watchVersion.equals(WATCH_VERSION_GPS4) ? new File(GPSdata.AGPSEXpath) : FtpAgpsHandler.generatePackedAgpsFile(new File(GPSdata.AGPSEXpath));
            if (!unprotectFlash())
            {
                return false;
            }
            InputStream is = new FileInputStream(agpsFile);
            int length = (int) (agpsFile.length());
            GPSdata.transferProgressBar.setMaximum(0x1FC000);
            GPSdata.transferProgressBar.setMinimum(0x1EF000);
            for (int agpsAddr = 0x1EF000; agpsAddr <= 0x1FC000 && length > 0; agpsAddr += 4096)
            {
                byte[] epoData = new byte[4096];
                is.read(epoData, 0, (length >= 4096) ? 4096 : length);
                length -= 4096;
                GPSdata.transferProgressBar.setValue(agpsAddr);
                if (!writeSector(agpsAddr, epoData))
                {
                    is.close();
                    return false;
                }
            }
            is.close();

            length = (int) (agpsFile.length());
            if (watchVersion.equals(WATCH_VERSION_GPS4))
            {
                writePacket(getAgpsSetTimeCommand((byte) (length & 0xff), (byte) ((length >> 8) & 0xff), (byte) (0)));
            } else
            {
                // Calendar months start at 0, hence + 1: a Calendar in its sixth month gives 5 + 1
                // = 6.
                writePacket(getAgpsSetTimeCommand((byte) (GPSdata.agpstime.get(Calendar.YEAR) - 2000), (byte) (GPSdata.agpstime.get(Calendar.MONTH) + 1), (byte) GPSdata.agpstime.get(Calendar.DATE)));
            }
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_AGPS_SET_DATETIME)
                {
                    return false;
                }
            }

            // update gpsmaster to record the time
            byte[] data = new byte[0x1000];
            data = readFlash(0, 0x1000);
            if (data == null)
            {
                return false;
            }
            if (!unprotectFlash())
            {
                return false;
            }
            // Same conversion as in the command above, stored where readWatchSettings reads the
            // expiry date.
            data[114] = (byte) (GPSdata.agpstime.get(Calendar.YEAR) - 2000);
            data[113] = (byte) (GPSdata.agpstime.get(Calendar.MONTH) + 1);
            data[112] = (byte) (GPSdata.agpstime.get(Calendar.DATE));
            byte ucCheckSum = 0;
            // calculate the check SUM
            for (int i = 2; i < 0xE0; i++)
            {
                ucCheckSum = (byte) ((ucCheckSum + data[i]) & 0xff);
            }
            data[0] = ucCheckSum;
            data[1] = (byte) (0xff - ucCheckSum);

            if (!unprotectFlash())
            {
                return false;
            }
            success = writeSector(0, data);
        }

        GPSdata.transferText.setText("Transfer complete");

        return success;
    }

    /**
     * Reads the 16-byte version at 96 in sector 0, keeps it in GPSdata.watchversion and asks
     * FtpFirmwareVersionCheck.check whether its first six characters, as a number, call for an
     * update. The query reply is read but does not affect the result. It returns true whenever the
     * port opened, even if reading or parsing failed, and reports problems only in the status
     * text.
     */
    private boolean checkFirmwareUpdate()
    {
        GPSdata.transferProgressBar.setMinimum(0);
        GPSdata.transferProgressBar.setMaximum(100);
        GPSdata.transferProgressBar.setValue(0);

        System.out.println("Intialize called FIRST time");
        GPSdata.transferProgressBar.setValue(10);
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        GPSdata.transferProgressBar.setValue(20);
        if (initializeSuccessful)
        {
            GPSdata.transferText.setText("Checking for a firmware update");
            try
            {
                GPSdata.transferProgressBar.setValue(30);
                writePacket(getQueryWatchCommand());
                
                // Wait for query response with timeout
                if (waitForResponseBytes(RESPONSE_PACKET_OVERHEAD) && input.available() > 0)
                {
                    int available = input.available();
                    byte[] chunk = new byte[available];
                    input.read(chunk, 0, chunk.length);
                    if (isPacketValid(chunk) && chunk[4] == RESPONSE_QUERY_WATCH)
                    {
                        if (available > 11)
                        {
                            if (chunk[8] != 1)
                            {
                                // AGPS not support
                            }
                        }
                    }
                }
                GPSdata.transferProgressBar.setValue(40);
                
                // Read firmware version from watch flash at address 96-111 (16 bytes)
                GPSdata.transferText.setText("Reading watch version...");
                byte[] data = new byte[256];
                data = readFlash(0, 256);

                if (data == null)
                {
                    GPSdata.transferText.setText("Watch connection problem");
                    GPSdata.transferProgressBar.setValue(0);
                    return false;
                }
                GPSdata.transferText.setText("Watch version retrieved");
                byte[] firmwareVersion = new byte[16];
                System.arraycopy(data, 96, firmwareVersion, 0, 16);
                String version = new String(firmwareVersion);
                //save the version string to GPSData.watchversion
                GPSdata.watchversion = version;
                GPSdata.transferProgressBar.setValue(50);

                // Check if firmware update is required
                GPSdata.transferText.setText("Checking server for updates...");
                // The first six characters must be digits: a version text of 100302_DLES0_04
                // passes 100302, and anything else throws into the catch below.
                boolean updateRequired = FtpFirmwareVersionCheck.check(Integer.valueOf(version.substring(0, 6)));
                GPSdata.transferProgressBar.setValue(100);
                if (updateRequired)
                {
                    GPSdata.transferText.setText("Firmware update required");
                } else
                {
                    GPSdata.transferText.setText("No update required");
                }
            } catch (Exception e)
            {
                System.out.println("[FIRMWARE CHECK] " + e.getMessage());
                e.printStackTrace();
                GPSdata.transferText.setText("Watch connection problem");
                GPSdata.transferProgressBar.setValue(0);
            }
            return true;
        }
        GPSdata.transferText.setText("Watch connection problem");
        GPSdata.transferProgressBar.setValue(0);
        return false;
    }

    /**
     * DownloadFirmwareUpdate followed by FirmwareUpdateTempLocation: the download (CRCs checked)
     * into the temp folder, then those files written to the watch.
     */
    private boolean updateFirmware() throws InterruptedException, IOException
    {
        boolean success = false;
        if (FtpFirmwareVersionCheck.download())
        {
            // The downloaded files become the EX paths, so updateFirmwareEX handles them exactly
            // as local files.
            GPSdata.DBEXpath = GPSdata.databaseFile.getPath();
            GPSdata.FWEXpath = GPSdata.firmwareFile.getPath();
            success = updateFirmwareEX();
        }
        return success;
    }

    /**
     * Runs in two stages. First the firmware image goes to 0x2000..flashLayout[0]; then, once the port
     * opens again, the database goes to flashLayout[6]..flashLayout[7]. The image's 16-bit checksum goes to
     * flashLayout[0]: right after the image on most models, last of all on "04" (0xC4000).
     * Every size and address comes from flashLayout, set by setWatchVersion or, if nothing has, from
     * the version the watch reports.
     */
    private boolean updateFirmwareEX() throws InterruptedException, IOException
    {
        boolean success = false;
        GPSdata.transferProgressBar.setMinimum(0);
        GPSdata.transferProgressBar.setMaximum(100);
        GPSdata.transferProgressBar.setValue(0);
        GPSdata.transferText.setText("Connecting to watch...");

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        int checkSum = 0;
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }

        if (initializeSuccessful)
        {
            byte[] data = new byte[16];
            // new sector
            byte[] sector0 = new byte[0x60];

            // Setup progress bar for firmware update
            GPSdata.transferProgressBar.setMinimum(0);
            // The bar spans 0x1B0000 units: this stage sets 1/20 and 1/10, FWwriteSector then
            // moves it by flash address, and the database stage starts at half.
            int totalUpdateSectors = 0x1B0000;
            GPSdata.transferProgressBar.setMaximum(totalUpdateSectors);
            GPSdata.transferProgressBar.setValue(0);

            byte readSize = 0x10;
            int flashAddress = 0x60;
            // Reads the 16-byte version at 0x60; it is used only when flashLayout is still null.
            writePacket(getReadFlashCommand(flashAddress, readSize));
            
            // Wait for response with timeout
            if (!waitForResponseBytes(readSize + RESPONSE_PACKET_OVERHEAD))
            {
                System.out.println("[FIRMWARE UPDATE] ERROR: Failed to read firmware version");
                return false;
            }
            
            if (input.available() <= 0)
            {
                return false;
            }
            int available = input.available();
            byte[] chunk = new byte[available];
            input.read(chunk, 0, chunk.length);
            if (!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH)
            {
                return false;
            }
            new String(data);
            if (flashLayout == null)
            {
                // Nothing set the model (the test tool never calls setVersionString), so it is
                // taken from the version just read, "100302_DLES0_04" → "04", as
                // FirmwareUpdateUtility does.
                String version = new String(chunk, 5, chunk.length - RESPONSE_PACKET_OVERHEAD);
                setWatchVersion(version.substring(version.lastIndexOf('_') + 1, version.lastIndexOf('_') + 3));
            }

            String ftpIndexFile = GPSdata.FWaddress;
            GPSdata.transferProgressBar.setValue(totalUpdateSectors / 20);
            GPSdata.transferText.setText("Downloading firmware from server...");

            FtpFirmwareHandler firmwareHandler = new FtpFirmwareHandler(dataTransferDialog);

            // write the firmware to the main program 
            GPSdata.transferText.setText("Uploading firmware to watch");

            //try to read the firmware file
            File firmwareFile = new File(GPSdata.FWEXpath);
            if (firmwareFile == null)
            {
                System.out.println("[FIRMWARE UPDATE] ERROR: Firmware file is null");
                return true;
            }
            System.out.println("[FIRMWARE UPDATE] Firmware file: " + firmwareFile.getAbsolutePath());
            System.out.println("[FIRMWARE UPDATE] Firmware file size: " + firmwareFile.length() + " bytes");

            GPSdata.transferProgressBar.setValue(totalUpdateSectors / 10);
            // Only a correctly framed reply with another code aborts; unprotectFlash runs only
            // when some reply arrived.
            writePacket(getProgramUpdateCommand());
            
            // Wait for response with timeout
            if (!waitForResponseBytes(RESPONSE_PACKET_OVERHEAD))
            {
                System.out.println("[FIRMWARE UPDATE] ERROR: No response to program update command");
                return false;
            }
            
            if (input.available() > 0)
            {
                available = input.available();
                chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (isPacketValid(chunk) && chunk[4] != RESPONSE_PROGRAM_UPDATE)
                {
                    System.out.println("[FIRMWARE UPDATE] ERROR: Invalid response to program update command");
                    return false;
                }

                if (!unprotectFlash())
                {
                    System.out.println("[FIRMWARE UPDATE] ERROR: Failed to unprotect flash");
                    return false;
                }
            }
            
            // firmware image, padded with 0xFF to a fixed size
            byte[] copysector = new byte[0x1000 * flashLayout[3]];
            // The image buffer is flashLayout[3] sectors (194 on "04"), padded with 0xFF past the file
            // length up to flashLayout[4], the same size. fis.read fills at most the buffer, so a
            // longer file is cut (at 0xC2000 bytes on "04").
            try
            {
                FileInputStream fis = new FileInputStream(firmwareFile);
                fis.read(copysector);
                for (long l = (firmwareFile.length()); l < flashLayout[4]; l++)
                {
                    copysector[(int) l] = (byte) 0xff;
                }
                
                GPSdata.transferText.setText("Erasing flash memory...");
                // One erase at 0x1000, then a fixed 4 s pause instead of waitForResponseBytes; the
                // reply must be waiting by then and carry RESPONSE_ERASE_FLASH.
                writePacket(getEraseFlashCommand(0x1000));
                Thread.sleep(4000);
                if (input.available() > 0)
                {
                    available = input.available();
                    chunk = new byte[available];
                    input.read(chunk, 0, chunk.length);
                    if (!isPacketValid(chunk) || chunk[4] != RESPONSE_ERASE_FLASH)
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
                
                // Firmware erase complete - moving to write phase
                GPSdata.transferText.setText("Writing firmware to watch...");
                // calculate firmware checksum
                for (byte b : copysector)
                {
                    // A 16-bit sum over the whole buffer, including the 0xFF padding. It is written
                    // low byte first at flashLayout[0], right after the image.
                    checkSum = ((checkSum + (b & 0xff)) & 0xffff);
                }
                
                int firmwareStartProgress = totalUpdateSectors / 10;
                int firmwareProgressRange = totalUpdateSectors / 2;
                GPSdata.transferProgressBar.setValue(firmwareStartProgress);
                
                // 0x2000 + the buffer = flashLayout[0], the end in FWwriteSector: on "04" 6208 writes
                // of 128 bytes.
                if (!FWwriteSector(0x2000, copysector, false))
                    {
                        System.out.println("[FIRMWARE UPDATE] ERROR: Failed to write firmware sectors");
                        
                        fis.close();
                        return false;
                    }
                System.out.println("[FIRMWARE UPDATE] Firmware written successfully");
                
                fis.close();
                if (!watchVersion.equals(WATCH_VERSION_GPS4))
                {
                    // Other models take the checksum now, without waiting for the reply.
                    byte[] fw1Data = {(byte) (checkSum & 0xff), (byte) ((checkSum & 0xff00) >> 8)};
                    // Low byte first: a sum of 0xABCD goes as 0xCD, 0xAB to flashLayout[5] ×
                    // 0x1000, e.g. 0x82000 with the 02 and 03 table.
                    GPSdata.transferText.setText("FIRMWARE_UPDATING");
                    writePacket(getWriteFlashCommand(flashLayout[5] * 0x1000, (short) 2, fw1Data), false);
                    GPSdata.transferText.setText("FIRMWARE_UPDATING " + Integer.toHexString(fw1Data[0]) + "  " + fw1Data[1]);
                }
            } catch (Exception e)
            {
                return false;
            }
            // Steps the bar back by 1000 units from where FWwriteSector left it.
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue() - 1000);
            GPSdata.transferText.setText("FIRMWARE_UPDATING");
            Thread.sleep(1000);
            // Models 01 and 04 skip this polling and go straight to the re-open loop.
            if (watchVersion.equals(WATCH_VERSION_GPS2) || watchVersion.equals(WATCH_VERSION_GPS1))
            {
                // Data events off; reads address 0 once a second, as updateBLEEX does, until a
                // valid reply shows the watch answers again.
                serialPort.removeDataListener();
                boolean polling = true;
                while (polling)
                {
                    writePacket(getReadFlashCommand(0, readSize), false);
                    if (input.available() > 4)
                    {
                        available = input.available();
                        chunk = new byte[available];
                        input.read(chunk, 0, chunk.length);
                        polling = !(isPacketValid(chunk) && chunk[4] == RESPONSE_READ_FLASH);
                    }
                    Thread.sleep(1000);
                }
            }
            // Up to 20 re-opens 4 s apart, about 80 s; each closes the old port first because
            // initialize opens a new one.
            int n = 20;
            initializeSuccessful = false;
            while (n-- > 0 && !initializeSuccessful)
            {
                Thread.sleep(4000);
                close();
                initializeSuccessful = initialize();
            }
        }

        // Second stage, skipped when no re-open succeeded, in which case the method returns false.
        if (initializeSuccessful)
        {
            GPSdata.transferText.setText("Uploading database to watch.");
            byte[] data = new byte[16];
            byte[] sector0 = new byte[0x60];
            GPSdata.transferProgressBar.setMinimum(0);
            int dbTotalSectors = 0x1B0000;
            GPSdata.transferProgressBar.setMaximum(dbTotalSectors);
            int totalUpdateSectors = 0x1B0000;
            GPSdata.transferProgressBar.setValue((int) (totalUpdateSectors * 0.5));

            byte readSize = 0x10;
            int flashAddress = 0x60;
            writePacket(getReadFlashCommand(flashAddress, readSize));
            if (!waitForResponseBytes(readSize + RESPONSE_PACKET_OVERHEAD))
            {
                return false;
            }
            if (input.available() <= 0)
            {
                return false;
            }
            int available = input.available();
            byte[] chunk = new byte[available];
            input.read(chunk, 0, chunk.length);
            if (!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH)
            {
                return false;
            }

            System.arraycopy(chunk, 5, data, 0, chunk.length - RESPONSE_PACKET_OVERHEAD);
            new String(data);

            System.out.println("[FIRMWARE UPDATE] Loading database file...");

            //try to read the database file
            File dbFile = new File(GPSdata.DBEXpath);

            if (dbFile == null)
            {
                System.out.println("[FIRMWARE UPDATE] ERROR: Database file is null");

                return true;
            }
            System.out.println("[FIRMWARE UPDATE] Database file: " + dbFile.getAbsolutePath());
            System.out.println("[FIRMWARE UPDATE] Database file size: " + dbFile.length() + " bytes");

            // unprotect flash ram for database write
            output.write(REQUEST_WAKE_UP);

            if (!unprotectFlash())
            {
                System.out.println("[FIRMWARE UPDATE] ERROR: Failed to unprotect flash for database");
                return false;
            }
            System.out.println("[FIRMWARE UPDATE] Flash unprotected for database");

            // The buffer holds flashLayout[2] sectors (235 on "04"); bytes past the end of the file stay
            // zero.
            int dblength = (int) (dbFile.length());
            byte[] dbcopysector = new byte[0x1000 * flashLayout[2]];

            FileInputStream fis = new FileInputStream(dbFile);
            fis.read(dbcopysector);
            for (long l = (dbFile.length()); l < dblength; l++)
            {
                dbcopysector[(int) l] = (byte) 0xff;
            }
            int dbcheckSum = 0;
            for (byte b : dbcopysector)
            {
                dbcheckSum = ((dbcheckSum + (b & 0xff)) & 0xffff);
            }
            fis.close();

            byte[] dbData = new byte[2];
            dbData[0] = (byte) (dbcheckSum & 0xff);
            dbData[1] = (byte) ((dbcheckSum & 0xff00) >> 8);

            int dbSectorsWritten = 0;
            int dbsend = 0;
            GPSdata.transferText.setText("Writing database to watch...");
            int totalDbSectors = 198;
            int totalUpdateSectorsForDb = 0x1B0000;
            // Database writing starts at 50% of the progress bar
            int dbProgressBase = (int) (totalUpdateSectorsForDb * 0.5);
            
            // flashLayout[6]..flashLayout[7]: on "04" 0x129000..0x1EF000 is 0xC6 = 198 sectors, i.e.
            // totalDbSectors, so only the first 198 of the 235 buffer sectors are sent.
            for (int Addr = flashLayout[6]; Addr < flashLayout[7]; Addr += 0x1000)
            {
                byte[] epoData = new byte[0x1000];
                double calcount = (double) dbsend / dbcopysector.length * 100.0;
                calcount *= 0.75;
                int counter = 25 + (int) calcount;
                System.arraycopy(dbcopysector, dbsend, epoData, 0, 0x1000);
                if (!writeSector(Addr, epoData))
                {
                    System.out.println("[FIRMWARE UPDATE] ERROR: Failed to write database sector at address 0x" + Integer.toHexString(Addr));
                    return false;
                }

                // Half of 0x1B0000 is 0xD8000 and each sector adds 4096, so on 04 the last value
                // set here is 0xD8000 + 197 × 0x1000 = 0x19D000 before the bar is set to its
                // maximum.
                int dbProgress = dbProgressBase + (4096 * dbSectorsWritten);
                GPSdata.transferProgressBar.setValue(dbProgress);

                dbSectorsWritten++;
                dbsend += 0x1000;
            }
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());

            // Unlike the other models, here the reply to the checksum write is awaited and must
            // carry RESPONSE_WRITE_FLASH.
            if (watchVersion.equals(WATCH_VERSION_GPS4))
            {
                byte[] fw2Data = new byte[2];

                fw2Data[0] = (byte) (checkSum & 0xff);
                fw2Data[1] = (byte) ((checkSum & 0xff00) >> 8);

                // write the firmware checksum
                writePacket(getWriteFlashCommand(GPS3_EM_FW_CHECKSUM_SECTOR, (short) fw2Data.length, fw2Data), false);
            
                // Wait for response with timeout
                if (!waitForResponseBytes(RESPONSE_PACKET_OVERHEAD))
                {
                    System.out.println("[FIRMWARE UPDATE] ERROR: No response to checksum write");
                    return false;
                }
            
                if (input.available() > 0)
                {
                    int available1 = input.available();
                    byte[] chunk1 = new byte[available1];
                    input.read(chunk1, 0, chunk1.length);
                    if (!isPacketValid(chunk1) || chunk1[4] != RESPONSE_WRITE_FLASH)
                    {
                        System.out.println("[FIRMWARE UPDATE] ERROR: Invalid response to checksum write");
                        return false;
                    }
                }
                else
                {
                    System.out.println("[FIRMWARE UPDATE] ERROR: No response data available");
                    return false;
                }
            }
            // A final re-open, again up to 20 tries 4 s apart; its outcome does not change the
            // true returned below.
            int n = 20;
            initializeSuccessful = false;
            while (n-- > 0 && !initializeSuccessful)
            {
                Thread.sleep(4000);
                close();
                initializeSuccessful = initialize();
            }
            
            System.out.println("[FIRMWARE UPDATE] Firmware update completed successfully!");

            GPSdata.transferText.setText("Firmware Update complete");
            success = true;
        }
        return success;
    }

    /**
     * Writes a 64-sector BLE image to 0x2000, with its checksum at 0x42000 = 0x2000 + 64 × 0x1000,
     * then polls until the watch answers again, for about 80 s at most.
     */
    private boolean updateBLEEX() throws InterruptedException, IOException
    {
        boolean success = false;

        //try to initialize the port
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if (!initializeSuccessful)
        { //try again if the first attempt fails
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }

        if (initializeSuccessful)
        {
            byte[] data = new byte[16];
            // new sector
            byte[] sector0 = new byte[0x60];

            // initialize progress bar
            GPSdata.transferProgressBar.setMinimum(0xAE000);
            GPSdata.transferProgressBar.setMaximum(0xF1000);

            byte readSize = 0x10;
            int flashAddress = 0x60;

            // The version read relies on writePacket's wait; with no reply waiting the whole
            // update is skipped and false returned.
            writePacket(getReadFlashCommand(flashAddress, readSize));
            if (input.available() > 0)
            {
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, chunk.length);
                if (!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH)
                {
                    return false;
                }

                System.arraycopy(chunk, 5, data, 0, chunk.length - RESPONSE_PACKET_OVERHEAD);
                new String(data);

                String ftpIndexFile = GPSdata.FWaddress;

                FtpFirmwareHandler firmwareHandler = new FtpFirmwareHandler(dataTransferDialog);
                GPSdata.transferText.setText("File Loading");

                // Wake-up byte before the program-update request.
                output.write(REQUEST_WAKE_UP);

                //try to read the BLE firmware file
                File firmwareFile = new File(GPSdata.BLEpath);
                if (firmwareFile == null)
                {
                    return true;
                }

                writePacket(getProgramUpdateCommand());
                
                // Wait for response with timeout
                if (!waitForResponseBytes(RESPONSE_PACKET_OVERHEAD))
                {
                    return false;
                }
                
                if (input.available() > 0)
                {
                    available = input.available();
                    chunk = new byte[available];
                    input.read(chunk, 0, chunk.length);
                    if (isPacketValid(chunk) && chunk[4] != RESPONSE_PROGRAM_UPDATE)
                    {
                        return false;
                    }

                    if (!unprotectFlash())
                    {
                        return false;
                    }
                }
                // write the firmware file 
                byte[] copysector = new byte[0x1000 * 64];
                // The image buffer is 64 sectors, 0x40000 bytes, padded with 0xFF past the file; a
                // longer file is cut at 0x40000 bytes by the single read.
                try
                {
                    FileInputStream fis = new FileInputStream(firmwareFile);
                    fis.read(copysector);
                    for (long l = (firmwareFile.length()); l < (0x1000 * 64); l++)
                    {
                        copysector[(int) l] = (byte) 0xff;
                    }

                    int checkSum = 0;
                    // erase flash from 0x2000
                    writePacket(getEraseFlashCommand(0x2000));
                    // Erased once at 0x2000, then a fixed 4 s pause before the reply is checked.
                    Thread.sleep(4000);

                    if (input.available() > 0)
                    {
                        available = input.available();
                        chunk = new byte[available];
                        input.read(chunk, 0, chunk.length);
                        if (!isPacketValid(chunk) || chunk[4] != RESPONSE_ERASE_FLASH)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }

                    // calculate firmware checksum
                    for (byte b : copysector)
                    {
                        checkSum = ((checkSum + (b & 0xff)) & 0xffff);
                    }
                    // 0x2000 + 0x40000 = 0x42000, where the checksum goes next: 4096 writes of 64
                    // bytes, or 2048 of 128 on 04.
                    if (!FWwriteSector(8192, copysector, false))
                    {
                        fis.close();
                        return false;
                    }

                    fis.close();

                    byte[] fw2Data = new byte[2];

                    fw2Data[0] = (byte) (checkSum & 0xff);
                    fw2Data[1] = (byte) ((checkSum & 0xff00) >> 8);

                    // write firmware checksum
                    GPSdata.transferText.setText("BLE_UPDATING");
                    // Sent with wait=false, low byte first.
                    writePacket(getWriteFlashCommand(0x42000, (short) fw2Data.length, fw2Data), false);
                } catch (Exception e)
                {
                    return false;
                }

                GPSdata.transferText.setText("FIRMWARE_UPDATING");
                data = new byte[0x1000];
                readSize = 64;
                flashAddress = 0;
                Thread.sleep(2000);
                // poll until the watch answers again
                boolean scanning = true;
                // It ends on a valid read-flash reply, trying once per second with wait=false, or
                // fails after 80 tries (about 80 s, as long as the firmware update's port re-open).
                int tries = 80;
                while (scanning && tries-- > 0)
                {

                    // A 64-byte read of address 0 as a probe; more than 4 waiting bytes lead to
                    // the framing check.
                    writePacket(getReadFlashCommand(0, readSize), false);
                    if (input.available() > 4)
                    {
                        available = input.available();
                        chunk = new byte[available];
                        input.read(chunk, 0, chunk.length);
                        if (isPacketValid(chunk) && chunk[4] == RESPONSE_READ_FLASH)
                        {
                            System.arraycopy(chunk, 5, data, 0, chunk.length - RESPONSE_PACKET_OVERHEAD);
                            scanning = false;
                        }
                    }
                    Thread.sleep(1000);
                }
                if (scanning)
                {
                    return false;
                }

                GPSdata.transferText.setText("BLE Update complete");
                GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());

                GPSdata.transferText.setText("BLE Update complete");

                success = true;

            }
        }
        return success;
    }

    /**
     * Runs on the worker thread and dispatches on connectionType. An exception from a job inside
     * the try sets "Exception Error" and returns true, so done() does not replace that text. The
     * two AGPS jobs run after the try, so their exceptions reach done() through get() as
     * ExecutionException and are only logged.
     */
    @Override
    protected Object doInBackground() throws Exception
    {
        boolean success = false;

        try
        {
            if (connectionType == TransferType.SESSIONS)
            {
                success = startTransfer();
            } else if (connectionType == TransferType.READ_SETTINGS)
            {
                success = readWatchSettings();
            } else if (connectionType == TransferType.UPDATE_TIME)
            {
                success = UpdateTime();
            } else if (connectionType == TransferType.DELETE_WK)
            {
                // force = true clears the paths along with the workouts regardless of
                // GPSdata.AutoClearPath.
                success = deleteWorkouts(true);
            } else if (connectionType == TransferType.FAST_READ)
            {
                success = readeasyversion();
            } else if (connectionType == TransferType.SELECTED_READ)
            {
                success = readselected();
            } else if (connectionType == TransferType.WRITE_SETTINGS)
            {
                success = writeWatchSettings();
            } else if (connectionType == TransferType.UPDATE_FIRMWARE)
            {
                success = updateFirmware();
            } else if (connectionType == TransferType.READ_PATHS)
            {
                success = readWatchPaths();
                if (success)
                {
                    GPSdata.transferText.setText("Transfer Complete");
                }
            } else if (connectionType == TransferType.WRITE_PATHS)
            {
                success = writeWatchPaths();
                if (success)
                {
                    GPSdata.transferText.setText("Transfer Complete");
                }
            } else if (connectionType == TransferType.UPDATE_FIRMWARE_EX)
            {
                success = updateFirmwareEX();
            } else if (connectionType == TransferType.UPDATE_BLE_EX)
            {
                success = updateBLEEX();
            } else if (connectionType == TransferType.READ_SELECTED_SAVE_IN_GPSDATA)
            {
                success = selectedobject();
            } else if (connectionType == TransferType.READ_ALL_SAVE_IN_GPSDATA)
            {
                success = allobject();
            } else if (connectionType == TransferType.CHECK_FIRMWARE_UPDATE)
            {
                success = checkFirmwareUpdate();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            GPSdata.transferText.setText("Exception Error");
            return true;
        }
        if (connectionType == TransferType.UPDATE_AGPS_EX)
        {
            success = updateAgpsEX();
        } else if (connectionType == TransferType.UPDATE_AGPS)
        {
            success = updateAgps();
        }
        return success;
    }

    /**
     * Runs on the event thread. A cancelled worker, including one the AGPS methods cancel when no
     * update is needed, only closes the port and leaves GPSdata.changed false. Otherwise a false
     * result sets "Communication Error", GPSdata.changed becomes true and the port is closed.
     */
    @Override
    protected void done()
    {
        if (this.isCancelled())
        {
            close();
            return;
        }

        try
        {
            // get() returns the Boolean from doInBackground; equals(false) boxes the literal, so
            // only a false result shows the error text.
            Object success = get();

            if (success.equals(false))
            {
                GPSdata.transferText.setText("Communication Error");
            }
        } catch (InterruptedException ex)
        {
            Logger.getLogger(WatchConnectionSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex)
        {
            Logger.getLogger(WatchConnectionSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
        }
        GPSdata.changed = true;
        close();
    }

    /* ----- HELPER METHODS ----------------------------------------------------------------------------------------------------------------- */
    private String getPathName(int i) throws IOException
    {
        // Reads one 32-byte name slot at 0x600 + i × 32 in a single request, relying on
        // writePacket's wait, and returns the 32 bytes as a string including any padding, or null
        // when no valid reply is waiting.
        writePacket(getReadFlashCommand(0x600 + i * 32, (byte) 32));
        byte[] name;
        byte[] chunk;
        name = new byte[32];
        if (input.available() > 0)
        {
            int available = input.available();
            chunk = new byte[available];
            input.read(chunk, 0, chunk.length);
            if (!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH)
            {
                return null;
            }

            System.arraycopy(chunk, 5, name, 0, chunk.length - RESPONSE_PACKET_OVERHEAD);
            return new String(name);
        } else
        {
            return null;
        }
    }

    /**
     * Reads a path's points one 24-byte request at a time from its FLASH_ADDRESS_WAYPOINT_START
     * entry, so 50 points cost 50 round trips, then passes the list to PathCreator; a failed read
     * returns false before any file is written.
     */
    private boolean retrievePaths(String filename, int pathNumber, byte waypointSize) throws IOException
    {

        int baseAddress = GPSdata.FLASH_ADDRESS_WAYPOINT_START[pathNumber];
        int addr = baseAddress;
        //for 24 Byte x waypoints
        ArrayList<PthPoint> waypoints = new ArrayList<PthPoint>();
        for (int i = 0; i < waypointSize; i++)
        {

            byte[] data = readFlash(addr, 24);
            if (data == null)
            {
                return false;
            }
            waypoints.add(new PthPoint(data));
            addr += 24;
        }
        return new PathCreator(false, null, filename).createPathStream(waypoints);

    }
}
