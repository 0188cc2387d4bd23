package com.gardenia.gpsmastersdk.WatchCommunication;

import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.data.PathCreator;
import com.gardenia.gpsmastersdk.data.PthHandler;
import com.gardenia.gpsmastersdk.data.PthPoint;
import com.gardenia.gpsmastersdk.ftp.FtpAgpsHandler;
import com.gardenia.gpsmastersdk.ftp.FtpFirmwareHandler;
import com.gardenia.gpsmastersdk.ftp.FtpFirmwareVersionCheck;
import com.gardenia.gpsmastersdk.tklcontrol.ObjectCreator;
import com.gardenia.gpsmastersdk.tklcontrol.TKLCreator;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.SwingWorker;

/**
 * Class for establishing and handling communication to and from watch
 *
 */
public class WatchConnectionSwingWorker extends SwingWorker implements SerialPortEventListener {
    /**
     * Selects the operation that doInBackground dispatches to; only the identity of the constant
     * matters, never its ordinal.
     */
    public enum TransferType{
        READ_ALL_SAVE_IN_GPSDATA,
        READ_SELECTED_SAVE_IN_GPSDATA,
        UPDATE_TIME,
        SESSIONS,
        READ_SETTINGS,
        WRITE_SETTINGS,
        UPDATE_AGPS,
        CHECK_FIRMWARE_UPDATE,
        DOWNLOAD_FIRMWARE_UPDATE,
        READ_PATHS,
        WRITE_PATHS,
        UPDATE_FIRMWARE_EX,
        UPDATE_AGPS_EX,
        FAST_READ,
        SELECTED_READ,//for GUI
        DELETE_WK, //for GUI
        UPDATE_BLE_EX,
        UPDATE_FIRMWARE
    }
    /**
     * Replaced by the constructor, which is the only way shown to build a worker, so the SESSIONS
     * default only applies before construction finishes.
     */
    private TransferType connectionType = TransferType.SESSIONS;
    private JDialog dataTransferDialog;
    /**
     * Reassigned on every open attempt in openSerialPort, including attempts whose probe fails, so
     * initialize can close a rejected port through this field. If id.open throws, the field keeps
     * whatever port the previous attempt left.
     */
    private SerialPort serialPort;
    private  boolean nodata = false;
    /**
     * Monitor shared by the worker thread, which waits in writePacket, and the serial event
     * thread, which notifies in serialEvent.
     */
    private final Object LOCK = new Object();
    /**
     * Exact device names tried on macOS for each enumerated port before any prefix match.
     */
    private static final String[] PORT_NAMES = { 
		"/dev/cu.SLAB_USBtoUART", // Mac OS X //GPS2 Mac USB driver name
                "/dev/ttyUSB0" // Linux

	};
    /**
     * Matched against only the first 17 characters of a port name. "/dev/tty.usbmodem" is exactly
     * 17 characters; for "/dev/cu.usbserial-" only "/dev/cu.usbserial" is compared, so the
     * trailing dash is never checked.
     */
    private static final String[] PORT_NAME_PREFIXES = { 
		"/dev/tty.usbmodem", // Mac OS X //GPS1 Mac USB driver name
                "/dev/cu.usbserial-", //GPS3 Mac USB driver name (tty. possible as well)
	};
    /**
     * Streams of the port most recently opened by openSerialPort; every request and reply in the
     * class goes through these two fields.
     */
    private InputStream input;
    private OutputStream output;
    /**
     * Used both as the port-open time-out and as the longest time writePacket waits for a reply,
     * in milliseconds.
     */
    private static final int TIME_OUT = 3000;
	private static final int DATA_RATE_GPS2 = 115200;
	/**
	 * Used only when watchVersion is "04"; every other model, and any worker that runs before
	 * setWatchVersion stores "04", opens at the GPS2 rate.
	 */
	private static final int DATA_RATE_GPS3 = 921600;
    
    private static  final int FW_STARTING_CHECKSUM = 0x5AA53968;
    private static final int FW_CHECKSUM_POSITION_START = 108;
    private static final int FW_CHECKSUM_POSITION_END = 111;
    
    /**
     * Each request byte is the first payload byte of a framed packet, and the watch's reply
     * carries the paired response byte at packet offset 4, which is where every caller checks it.
     */
    private static final byte REQUEST_SW_VERSION = 0x10;
    private static final byte RESPONSE_SW_VERSION = 0x11;
    
    private static final byte REQUEST_READ_FLASH = 0x12;
    private static final byte RESPONSE_READ_FLASH = 0x13;
    
    private static final byte REQUEST_ERASE_FLASH = 0x14;
    private static final byte RESPONSE_ERASE_FLASH = 0x15;
	
    private static final byte REQUEST_WRITE_FLASH = 0x16;
    private static final byte RESPONSE_WRITE_FLASH = 0x17;
    
    private static final byte REQUEST_PROTECT_CODE = 0x22;
    private static final byte RESPONSE_PROTECT_CODE = 0x23;
    
    private static final byte REQUEST_NOT_PROTECT_CODE = 0x24;
    private static final byte RESPONSE_NOT_PROTECT_CODE = 0x25;
    
    private static final byte RESPONSE_COMMON_ERROR = -0x10;
    
    private static final byte REQUEST_SPECIAL_RAM = 0x26;
    private static final byte RESPONSE_SPECIAL_RAM = 0x27;
    
    private static final byte REQUEST_PROGRAM_UPDATE = 0x28;
    private static final byte RESPONSE_PROGRAM_UPDATE = 0x29;
    
    private static final byte REQUEST_DIRECT_PROGRAM = 0x2A;
    private static final byte RESPONSE_DIRECT_PROGRAM = 0x2B;
    
    private static final byte REQUEST_QUERY_WATCH = 0x2C;
    private static final byte RESPONSE_QUERY_WATCH = 0x2D;
    
    private static final byte REQUEST_AGPS_SET_DATETIME = 0x2E;
    private static final byte RESPONSE_AGPS_SET_DATETIME = 0x2F;
    
    /**
     * Sent as a single raw byte, not through writePacket, so it carries no frame and is never
     * waited on.
     */
    private static final byte REQUEST_WAKE_UP = (byte)0xFF;
    
	/**
	 * Shared by both date/time command builders, so both packets sent by UpdateTime carry the same
	 * command byte.
	 */
	private static final byte REQUEST_WATCH_SET_DATETIME = 0x39;
    private static final byte RESPONSE_WATCH_SET_DATETIME = 0x3A;
	
    private static final byte REQUEST_RESET = 0x1C;
    private static final byte RESPONSE_RESET = 0x1D;
	
    
    /**
     * flashLayout[0] for each model: the address where FWwriteSector stops writing the firmware
     * image and where the firmware checksum is written.
     */
    private static final int GPS3_EM_FW_CHECKSUM_SECTOR = 0x0C4000;
    private static final int GPS2_EM_FW_CHECKSUM_SECTOR = 0x082000;
    private static final int GPS1_EM_FW_CHECKSUM_SECTOR = 0x042000;
    
	private static final int GPS3_FW_MAXIMUM = 0xC5000;
    private static final int GPS2_FW_MAXIMUM = 0x083000;
    private static final int GPS1_FW_MAXIMUM = 0x083000;
    
	/**
	 * flashLayout[2]: database buffer size in 4 KiB sectors, also used to size the progress bar of
	 * the firmware update.
	 */
	private static final int GPS3_FW_EX_PAS_MAXIMUM = 0xEB;
    private static final int GPS2_FW_EX_PAS_MAXIMUM = 0xEB;
    private static final int GPS1_FW_EX_PAS_MAXIMUM = 0xAE;
    
	/**
	 * flashLayout[3]: firmware buffer size in 4 KiB sectors; 0x40, 0x80 and 0xC2 sectors give
	 * 0x40000, 0x80000 and 0xC2000 bytes.
	 */
	private static final int GPS3_COPY_SELECTOR = 0xC2;
    private static final int GPS2_COPY_SELECTOR = 0x80;
    private static final int GPS1_COPY_SELECTOR = 0x40;
    
	/**
	 * flashLayout[4]: end of the 0xFF fill, equal to the matching copy selector times 0x1000, so
	 * padding always reaches the end of the firmware buffer.
	 */
	private static final int GPS3_COPY_SELECTOR_MAXIMUM = 0xC2000;
    private static final int GPS2_COPY_SELECTOR_MAXIMUM = 0x080000;
    private static final int GPS1_COPY_SELECTOR_MAXIMUM = 0x040000;
    
    /**
     * flashLayout[5]: checksum sector number; times 0x1000 it gives the checksum address, for
     * example 0x82 * 0x1000 = 0x82000 for "02"/"03".
     */
    private static final int GPS3_WRITE_PACKET_FLASH_COMMAND = 0xC4;
    private static final int GPS2_WRITE_PACKET_FLASH_COMMAND = 0x82;
    private static final int GPS1_WRITE_PACKET_FLASH_COMMAND = 0x42;
    
    /**
     * Static, so one call to setWatchVersion configures every worker created afterwards.
     */
    private static int[] flashLayout;
    
    /**
     * Compared by equals against the string passed to setWatchVersion, so the exact two-character
     * text must match.
     */
    private static final String WATCH_VERSION_GPS1 = "00";
    private static final String WATCH_VERSION_TITA = "01";
    private static final String WATCH_VERSION_GPS2 = "02";
    private static final String WATCH_VERSION_GPS3 = "03";
    private static final String WATCH_VERSION_GPS4 = "04";
    
    /**
     * Copied into GPSdata by setWatchVersion for whichever model is selected.
     */
    private static final String GPS_AGPS_FTP_DATETIME_PATH = "/AGPS/datetime.txt";//todo:should be fixed
    
    private static final String GPS4_AGPS_FTP_FILE_PATH = "/AGPS/rtAssistance.bin";//todo: should be fixed
    private static final String GPS4_FIRMWARE_FTP_FILE_PATH = "/Watch_FW/RIPC3/09059_DLES0_04.txt";//todo: should be fixed
    private static final String GPS2_AGPS_FTP_FILE_PATH = "/AGPS/MTK7d.EPO";
    
    /**
     * Static and shared by all workers; openSerialPort, the sector writers and the AGPS and
     * firmware updates all branch on it.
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
        // Stored before any comparison, so an unrecognised string still changes the baud rate and
        // packet size chosen elsewhere. A null argument is stored and then throws
        // NullPointerException on the first equals.
        watchVersion = pWatchVersion;
        if(pWatchVersion.equals(WATCH_VERSION_GPS1)){
            flashLayout = new int[] { GPS1_EM_FW_CHECKSUM_SECTOR, GPS1_FW_MAXIMUM, GPS1_FW_EX_PAS_MAXIMUM, GPS1_COPY_SELECTOR, GPS1_COPY_SELECTOR_MAXIMUM, GPS1_WRITE_PACKET_FLASH_COMMAND, 0x141000, 0x1EE000 };
            GPSdata.FTP_LATITUDE_DATETIME = GPS_AGPS_FTP_DATETIME_PATH;
            GPSdata.FTP_LATITUDE_AGPS_FILE = GPS2_AGPS_FTP_FILE_PATH;
        }else if(pWatchVersion.equals(WATCH_VERSION_GPS2) || pWatchVersion.equals(WATCH_VERSION_GPS3)){
            flashLayout = new int[] { GPS2_EM_FW_CHECKSUM_SECTOR, GPS2_FW_MAXIMUM, GPS2_FW_EX_PAS_MAXIMUM, GPS2_COPY_SELECTOR, GPS2_COPY_SELECTOR_MAXIMUM, GPS2_WRITE_PACKET_FLASH_COMMAND, 0x129000, 0x1EE000 };
            GPSdata.FTP_LATITUDE_DATETIME = GPS_AGPS_FTP_DATETIME_PATH;
            GPSdata.FTP_LATITUDE_AGPS_FILE = GPS2_AGPS_FTP_FILE_PATH;
        }else if(pWatchVersion.equals(WATCH_VERSION_TITA)){
            // Same sizes as "00", but the database range 0x41000..0xEE000 sits exactly 0x100000
            // bytes lower than the "00" range.
            flashLayout = new int[] { GPS1_EM_FW_CHECKSUM_SECTOR, GPS1_FW_MAXIMUM, GPS1_FW_EX_PAS_MAXIMUM, GPS1_COPY_SELECTOR, GPS1_COPY_SELECTOR_MAXIMUM, GPS1_WRITE_PACKET_FLASH_COMMAND, 0x41000, 0x0EE000 };
            GPSdata.FTP_LATITUDE_DATETIME = GPS_AGPS_FTP_DATETIME_PATH;
            GPSdata.FTP_LATITUDE_AGPS_FILE = GPS2_AGPS_FTP_FILE_PATH;
        }else if(pWatchVersion.equals(WATCH_VERSION_GPS4)){
            // The database range ends one sector later than on the other models:
            // 0x129000..0x1EF000 is 0xC6 sectors, within the 0xEB-sector buffer.
            flashLayout = new int[] { GPS3_EM_FW_CHECKSUM_SECTOR, GPS3_FW_MAXIMUM, GPS3_FW_EX_PAS_MAXIMUM, GPS3_COPY_SELECTOR, GPS3_COPY_SELECTOR_MAXIMUM, GPS3_WRITE_PACKET_FLASH_COMMAND, 0x129000, 0x1EF000 };
            GPSdata.FTP_LATITUDE_DATETIME = GPS_AGPS_FTP_DATETIME_PATH;
            // The only model that takes its AGPS file from the GPS4 path.
            GPSdata.FTP_LATITUDE_AGPS_FILE = GPS4_AGPS_FTP_FILE_PATH;
        }
    }

    /**
     * Normal constructor used in GUI
     * @param type type of transfer
     */
    public WatchConnectionSwingWorker(TransferType type)
    {
        // The chosen type decides the whole behaviour of doInBackground.
        connectionType = type;
        // Progress bar and status text are shared GPSdata components; the constructor resets them
        // so a new transfer starts from zero.
        GPSdata.transferProgressBar.setStringPainted(true);
        GPSdata.transferProgressBar.setValue(0);
        GPSdata.transferText.setText("Data Transfering");
        // done sets this back to true once the worker finishes.
        GPSdata.changed = false;
    }


    /**
     * Initialise serial port, and try to connect to the watch
     * @return true only if communication was successful
     */
    public boolean initialize(){
        // Never marks the failure in the status text; callers use the false result to retry or
        // give up.
        return initialize(false);
    }

    /**
     * Searches for a port that answers as a watch. On macOS it matches device names; elsewhere a
     * port must be both in RXTX's enumeration and in Utility.getAvailableCOMPorts. The first port
     * that opens and passes the version probe stays open in serialPort, input and output, and its
     * name goes to GPSdata.portID. Returns false when no port was claimed while the worker is
     * still running.
     */
    public boolean initialize(boolean shouldTerminateIfFails){
        CommPortIdentifier portId = null;
	    Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
        // Only an os.name starting with "mac" takes the name-matching branch; every other system
        // uses the reported COM port list.
        boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
        System.out.println("initialize, isMac: " + isMac);
        if(!isMac){
            // The list is fetched once; a port is a candidate only if its RXTX name equals one of
            // these strings exactly.
            List<String> comPorts = Utility.getAvailableCOMPorts();
            CommPortIdentifier currPortId;
            boolean knownCOMPortsContainsPort;
            // Cleared here so a failed scan leaves no stale port name; the macOS branch does not
            // clear it.
            GPSdata.portID = "";
            portEnum = CommPortIdentifier.getPortIdentifiers();
            while ( portEnum.hasMoreElements() ) {
                currPortId = (CommPortIdentifier) portEnum.nextElement();
                System.out.println("Current port " + currPortId.getName());
                knownCOMPortsContainsPort = false;
                // Linear search of the known names; the first equal entry ends it.
                for(String knownCOMPort : comPorts){
                    System.out.println("Current port: " + currPortId.getName() + ", Known port: " + knownCOMPort);
                    if(knownCOMPort.equals(currPortId.getName())){
                        knownCOMPortsContainsPort = true;
                        System.out.println("Port " + currPortId.getName() + " is in the list of known ports");
                        break;
                    }
                }
                // Ports owned by another RXTX user are skipped. The first port that opens and
                // answers the probe is kept and the scan stops.
                if(knownCOMPortsContainsPort && !currPortId.isCurrentlyOwned()){
                    System.out.println("Port " + currPortId.getName() + " is not currently owned");
                    if(openSerialPort(currPortId)){
                        GPSdata.portID = currPortId.getName();
                        portId = currPortId;
                        break;//todo:not quite good, but do test before break
                    }else{
                        // A rejected probe leaves its port open, so it is closed here; any
                        // exception, including one from a null serialPort, is ignored so the scan
                        // can go on.
                        try {
                            serialPort.close();
                        }catch (Exception e){
                        }
                    }
                }else{
                    System.out.println("Port " + currPortId.getName() + " is currently in use or is not in the known list of COM ports\n\n");
                }
            }
        }else{
            // Each enumerated port is compared with the exact names first and with the prefixes
            // only while no port has been claimed.
            while ( portEnum.hasMoreElements() ) {
                CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
                System.out.println("initialize, portEnum: " + currPortId.getName());
                for (String portName : PORT_NAMES) {
                    if (currPortId.getName().equals(portName)){
                        if (openSerialPort(currPortId)) {
                            portId = currPortId;
                            GPSdata.portID = currPortId.getName();//todo:not quite good
                        }else{
                            try {
                                serialPort.close();
                            }catch (Exception e){
                            }
                        }
                        // Ends only the loop over PORT_NAMES; the outer enumeration continues with
                        // the next port.
                        break;//every time when it comes here it can break, because won't search other ports
                        //mac only
                    }
                    
                }
                // Reached even after an exact-name port failed its probe, because portId is still
                // null then, so the same port is also tried against the prefixes.
                if(portId == null){
                    for (String portName : PORT_NAME_PREFIXES) {
                        // Compares 17 characters from the start of both strings; a port name
                        // shorter than 17 characters can never match.
                        if (currPortId.getName().regionMatches(0, portName, 0, 17)) {
                            if(openSerialPort(currPortId)){
                                portId = currPortId;
                                GPSdata.portID = currPortId.getName();
                                break;
                            }else{
                                try {
                                    serialPort.close();
                                }catch (Exception e){
                                }
                                // A failed prefix match is closed and the remaining prefixes are
                                // not tried for this port.
                                break;
                            }
                            //every time when it comes here it can break
                            //mac only
                        }
                    }
                }
            }
        }

        // With no port claimed and the worker still running this reports failure. Only with
        // shouldTerminateIfFails does it also write the failure text and port message and call
        // done() directly.
        if(portId == null && !isCancelled() && !isDone()){//if portId == null, means open port failed
            System.out.println("initialize is failed, isMac: " + isMac + ", port: " + (portId != null));
            if(shouldTerminateIfFails) {
                GPSdata.transferText.setText("Cannot detect the port");
                GPSdata.portID = "Can not detect any device";
                GPSdata.changed = true;
                done();
            }
            return false;
        }
            
        try
        {
            // One more raw wake-up byte after a successful probe; a failure here is only logged,
            // and the method still returns true.
            output.write(REQUEST_WAKE_UP); //does that duplicate/extra?
        }
        catch(Exception e){
            System.out.println("initialize: REQUEST_WAKE_UP wasn't sent to watch: " + e.getMessage());   
            e.printStackTrace(); 
        }
        return true;
    }
    
    /**
     * Opens one port and tests it. It sets the rate by model, wires this object as the
     * data-available listener, sends a raw wake-up byte and then a framed REQUEST_SW_VERSION, and
     * accepts the port only if a valid RESPONSE_SW_VERSION packet is buffered after writePacket's
     * wait. serialPort, input and output keep pointing at this port even on false, so the caller
     * closes it. Any exception during the test also yields false.
     */
    private boolean openSerialPort(CommPortIdentifier id){
        try
        {
            // The owner name is this class's name; TIME_OUT is the number of milliseconds RXTX may
            // wait for the port.
            serialPort = (SerialPort)id.open(getClass().getName(), TIME_OUT);
			// Reads the static watchVersion, so setWatchVersion("04") must come before initialize
			// for the 921600 rate to be used.
			if(watchVersion.equals(WATCH_VERSION_GPS4)){
				serialPort.setSerialPortParams(DATA_RATE_GPS3, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				System.out.println("Trying to open port " + id.getName() + ", data rate: " + DATA_RATE_GPS3);
			}else{
				serialPort.setSerialPortParams(DATA_RATE_GPS2, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				System.out.println("Trying to open port " + id.getName() + ", data rate: " + DATA_RATE_GPS2);
			}
            
            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();
            // The listener must be registered and data notification enabled before the first
            // writePacket; without the events, every wait in writePacket would run the full
            // TIME_OUT.
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
            
            // Test if the watch is actually connected to the port

			System.out.println("Sending wake up request");
            try{
            	output.write(REQUEST_WAKE_UP); //does that duplicate/extra?
			}
			catch(Exception ee){
				System.out.println("Wake up request failed!");
				ee.printStackTrace();
			}
            
            
            byte[] getVersionCommand = new byte[1];
            getVersionCommand[0] = REQUEST_SW_VERSION;
            // Waits for the first data event or TIME_OUT; whatever has been buffered by then is
            // taken as the whole reply.
            writePacket(getVersionCommand);
            if(input.available()<=0)
            { 			    
                System.out.println("Software version response was empty\n\n");
                return false;
            }
            
            System.out.println("Software version response was received");
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk, 0, available);
            // Offset 4 is the first payload byte after the two header bytes and two length bytes.
            // A reply too short for isPacketValid's indexing throws, and the catch below turns
            // that into false.
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION){
                System.out.println("Software version response not valid\n\n");
                return false; 
            }
        }
        catch (Exception e)
        {
            System.out.println("Serial port was not opened\n\n");
            e.printStackTrace();
            return false;
        }
        System.out.println("Serial port successfully opened and tested");
        return true;
    }
    /**
     * Close serial port connection
     */
    public synchronized void close()
    {
        // serialPort is null until an open attempt succeeds in opening a port, so close may be
        // called before any connection.
        if (serialPort != null)
        {
            // The listener is removed first so no event is delivered for a port that is being
            // closed.
            serialPort.removeEventListener();
            serialPort.close();
        }
    }
    /**
     * Serial event handler used to wake up thread waiting for a response
     * after request is sent
     * @param oEvent serial event
     */
    @Override
    public synchronized void serialEvent(SerialPortEvent oEvent)
    {
        // Any event wakes at most one thread waiting in writePacket; the event type is not
        // examined, and openSerialPort enables only data-available events.
        synchronized(LOCK){
            LOCK.notify();
        }    
        
    }
    /**
     * Sends and then waits for a reply, the form used wherever the reply is read right afterwards.
     */
    private void writePacket(byte[] payload)
    {
        writePacket(payload, true);
    }

    /**
     * Creates watch data packet and writes it to serial port
     * @param payload actual payload to be sent
     * @param wait true to wait for a serial event (or the time out) after sending
     */
    public void writePacket(byte[] payload, boolean wait)
    {
        try
        {
            // Frame layout: 0xA0 0xA2, 16-bit big-endian payload length, payload, 15-bit
            // big-endian checksum, 0xB0 0xB3. For payload {0x10} the bytes are A0 A2 00 01 10 00
            // 10 B0 B3, so a reply is always its payload plus 8 bytes.
            int length = payload.length;
            int checksum = 0;

            int i=0;

            for(byte c : payload)
            {
                i++;
                // Sum of the unsigned payload bytes, masked to 15 bits after each addition, which
                // equals the total modulo 0x8000; for bytes 0xFF and 0x01 it is 0x0100.
                checksum += (c & 0xff);
                checksum &= 0x7fff;
            }
            output.write(0xa0);
            output.write(0xa2);
            output.write((length >> 8) & 0xff);
            output.write((length & 0xff));

            output.write(payload);

            // The high byte is masked to 7 bits to match the 15-bit sum; isPacketValid reads it
            // back with the same mask.
            output.write((checksum >> 8) & 0x7f);
            output.write(checksum & 0xff);

            output.write(0xb0);
            output.write(0xb3);

            // Callers pass false when the reply is read later, ignored, or polled for, as in
            // UpdateTime, the checksum writes and the restart polls.
            if(wait){
                synchronized(LOCK){
                    // Returns on the first notify or after TIME_OUT ms, without knowing how many
                    // bytes have arrived. IO and interrupt exceptions are only logged, so callers
                    // see a failure only as an empty or invalid input buffer.
                    LOCK.wait(TIME_OUT);
                }
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger(WatchConnectionSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex)
        {
            Logger.getLogger(WatchConnectionSwingWorker.class.getName()).log(Level.SEVERE, null, ex);  	
        }
    }
    
    /**
     * Checks that the array holds exactly one framed packet: header and trailer bytes in place,
     * and the 15-bit sum of bytes 4 to length-5 equal to the checksum bytes just before the
     * trailer. Extra or missing bytes shift the trailer positions and fail the check. A packet
     * shorter than four bytes throws ArrayIndexOutOfBoundsException instead of returning false.
     */
    private boolean isPacketValid(byte[] packet)
    {
        boolean isValid = true;
        int length = packet.length;
        if(packet[0] != (byte)0xa0
                || packet[1] != (byte)0xa2
                || packet[length - 2] != (byte)0xb0
                || packet[length - 1] != (byte)0xb3) isValid = false;
        
        int calculatedChecksum = 0;
        // Rebuilds the checksum the same way writePacket sent it: 7 bits from the high byte, 8
        // from the low byte.
        int packetChecksum = ((packet[length - 4] & 0x7f) << 8) + (packet[length - 3] & 0xff);
                
        for(int i = 4; i < length - 4; i++){
            calculatedChecksum += (packet[i] & 0xff);
            calculatedChecksum &= 0x7fff;
        }
        if(calculatedChecksum != packetChecksum) isValid = false;
        return isValid;
    }
    
    /**
     * Sends the date and time held in GPSdata, then one built from the PC clock, both without
     * waiting, then sleeps 1.5 s and treats any buffered bytes as a sign the command is supported.
     * The reply content is not validated. Returns true whenever a port was opened, even when the
     * status reads "Command not supported".
     */
    public boolean UpdateTime() throws InterruptedException, IOException
    {
        boolean success = false;
        GPSdata.transferProgressBar.setMaximum(1);
        GPSdata.transferProgressBar.setMinimum(0);
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            success=true;
            // Both packets use REQUEST_WATCH_SET_DATETIME; the second one carries the PC's current
            // time in the default time zone.
            writePacket(setWatchDateTimeCommand(), false);
            writePacket(getWatchDateTimeCommand(), false);
            // Stands in for the waits skipped above, giving the watch time to answer both packets
            // before the buffer is checked.
            Thread.sleep(1500);
            if(input.available()>0){
                int available = input.available();
                byte[] chunk = new byte[available];
                input.read(chunk, 0, available);
                GPSdata.transferText.setText("Time is up-to-date");
            } else {
                GPSdata.transferText.setText("Command not supported");
            }
            GPSdata.transferProgressBar.setValue(1);
        }
        return success;
    }

    /**
     * Main method for transferring sessions from watch
     * @return result of transfer
     * @throws InterruptedException
     * @throws IOException
     */
    public boolean startTransfer() throws InterruptedException, IOException
    {
        // Downloads every workout into files. It reads the version reply, reads the 1024-byte
        // workout index at 0x200, groups it into workouts and passes each to processWorkoutABlock,
        // which writes a TKL file and skips workouts whose file already exists. A watch with an
        // empty index returns true without downloading.
        boolean success = false;
        // Local variable that hides the static field; it holds the version reply's payload as
        // text, is passed to the file creators, and leaves the static watchVersion unchanged.
        String watchVersion = null;
        System.out.println("startTransfer: Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("startTransfer: Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            byte[] getVersionCommand = new byte[1];
            getVersionCommand[0] = REQUEST_SW_VERSION;
            writePacket(getVersionCommand);
            if(input.available()>0)
            {  
                int available = input.available();
                byte chunk[] = new byte[available];
                // The 8 framing bytes are subtracted to size the payload copy taken below.
                byte versionData[] = new byte[available-8];
                input.read(chunk, 0, available);
                if(!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION){
                    return false;
                }
                System.arraycopy(chunk,5,versionData,0,available-8);
                watchVersion = new String(versionData);
                byte[] workoutSector = null;
                // Index format: the first non-0xFF byte of a group is the lap sector, later bytes
                // are track sectors, a single 0xFF closes a workout and two in a row end the list.
                // For 05 06 07 FF 09 0A FF FF the result is workout 1 with start 5 and data 6, 7,
                // then workout 2 with start 9 and data 0x0A.
                workoutSector = readFlash(0x200,1024);
                if(workoutSector==null){
                    return false;
                }
                int numberOfWorkouts = 0;
                ArrayList<NWorkoutSectors> workouts = new ArrayList<>();
                NWorkoutSectors oneWorkout = new NWorkoutSectors();
                int totalsize = 1;
                for(int i = 0; i<1024;i++)//gps version 3 check
                {
                    // A first byte of 0xFF means the index is empty, which counts as success with
                    // nothing to download.
                    if(workoutSector[i]==(byte) 0xFF)
                    {	
                        if(i==0)
                        {
                            if(!GPSdata.ReceiveBoth)
                                GPSdata.transferText.setText("No Data in watch");
                            return true;
                        }
                        // Two consecutive 0xFF bytes add the open workout and end the scan. A
                        // workout still open when the 1024 bytes run out without a closing 0xFF is
                        // not added.
                        if(((i+1) < 1023)&&(workoutSector[i+1] == -1))
                        {
                            numberOfWorkouts ++;
                            workouts.add(oneWorkout);
                            break;
                        }
                        else
                        {
                            workouts.add(oneWorkout);
                            oneWorkout = new NWorkoutSectors();
                            numberOfWorkouts++;
                        }
                    }
                    else
                    {   totalsize = totalsize+1;//the counter , this can be further optimized
                        // While getStartIndex() still returns 0 the byte becomes the workout's
                        // start (lap) sector; every later byte is added as a track sector.
                        if(oneWorkout.getStartIndex() == 0) //startIndex == 0 is not allowed though.
                        {   
                            oneWorkout.setStartIndex(workoutSector[i]);
                        }
                        else
                        {
                            oneWorkout.setDataIndex(workoutSector[i]);
                        }
                    }
                }

                GPSdata.transferProgressBar.setMinimum(0);
                // totalsize is 1 plus the count of non-0xFF index bytes, 6 in the example above.
                // The bar advances one step per workout here and one per track sector in
                // processWorkoutABlock.
                GPSdata.transferProgressBar.setMaximum(totalsize);
                GPSdata.transferProgressBar.setValue(0);
                for(NWorkoutSectors i : workouts)
                {
                    GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue()+1);
                    // The return value is ignored, so a workout that already has a file does not
                    // stop the loop.
                    processWorkoutABlock(watchVersion, i);
                }
                // Forces the bar to full, because the steps counted above need not add up to the
                // maximum exactly.
                GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());
                GPSdata.transferText.setText("Transfer completed");
                success = true;
            }else {
                return false;
            }
        }else{
            System.out.println("startTransfer: Intialize wasn't successful");
        }
        return success;
    }
    //for GUI
    public boolean readselected() throws InterruptedException, IOException
    {
        boolean success = false;
        String watchVersion = null;
        System.out.println("readselected: Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("readselected: Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            byte[] getVersionCommand = new byte[1];
            getVersionCommand[0] = REQUEST_SW_VERSION;
            writePacket(getVersionCommand);
            if(input.available()>0)
            {  
                int available = input.available();
                byte chunk[] = new byte[available];
                byte versionData[] = new byte[available-8];
                input.read(chunk, 0, available);
                if(!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION){
                    return false;
                }
                System.arraycopy(chunk,5,versionData,0,available-8);
                watchVersion = new String(versionData);
                byte[] workoutSector = null;
                workoutSector = readFlash(0x200,1024);
                if(workoutSector==null){
                    return false;
                }
                int numberOfWorkouts = 0;
                ArrayList<NWorkoutSectors> workouts = new ArrayList<>();
                NWorkoutSectors oneWorkout = new NWorkoutSectors();
                int totalsize = 1;
                for(int i = 0; i<1024;i++)//gps version 3 check
                {
                    if(workoutSector[i]==(byte) 0xFF)
                    {	
                        if(i==0)
                        {
                            if(!GPSdata.ReceiveBoth)
                                GPSdata.transferText.setText("No Data in watch");
                            return true;
                        }
                        if(((i+1) < 1023)&&(workoutSector[i+1] == -1))
                        {
                            numberOfWorkouts ++;
                            workouts.add(oneWorkout);
                            break;
                        }
                        else
                        {
                            workouts.add(oneWorkout);
                            oneWorkout = new NWorkoutSectors();
                            numberOfWorkouts++;
                        }
                    }
                    else
                    {   totalsize = totalsize+1;//the counter , this can be further optimized
                        if(oneWorkout.getStartIndex() == 0) //startIndex == 0 is not allowed though.
                        {   
                            oneWorkout.setStartIndex(workoutSector[i]);
                        }
                        else
                        {
                            oneWorkout.setDataIndex(workoutSector[i]);
                        }
                    }
                }

                GPSdata.transferProgressBar.setMinimum(0);
                int counter = 0;
                for(NWorkoutSectors i : workouts)
                {
                    // selectwk counts workouts in index order, so 0 selects the first and 1 the
                    // second.
                    if(GPSdata.selectwk == counter){
                        try{
                            // processWorkoutBlock sets absolute values up to getDataSize(), so
                            // dataSize+2 leaves headroom at the end.
                            GPSdata.transferProgressBar.setMaximum(i.getDataSize()+2);
                            processWorkoutBlock(watchVersion, i);
                        }catch(Exception e){
                        }         
                    } 
                    counter++;
                }
                // Shrinks the maximum to the current value so the bar shows as full.
                GPSdata.transferProgressBar.setMaximum(GPSdata.transferProgressBar.getValue());
                GPSdata.transferText.setText("Transfer completed");
                success = true;
            }else {
                return false;
            }
        }else{
            System.out.println("readselected: Intialize wasn't successful");
        }
        return success;
    }
    /**
     * Like readselected, but first reads sector 0 to set the watch time zone, then builds objects
     * for the one selected workout with processWorkoutBlock2 instead of writing TKL files.
     */
    public boolean selectedobject() throws InterruptedException, IOException
    {
        boolean success = false;
        byte[] data1;
        String watchVersion = null;
        System.out.println("selectedobject: Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("selectedobject Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            byte[] getVersionCommand = new byte[1];
            getVersionCommand[0] = REQUEST_SW_VERSION;
            writePacket(getVersionCommand);
            if(input.available()>0)
            {
                int available = input.available();
                byte chunk[] = new byte[available];
                byte versionData[] = new byte[available-8];
                input.read(chunk, 0, available);
                if(!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION){
                    return false;
                }
                System.arraycopy(chunk,5,versionData,0,available-8);
                watchVersion = new String(versionData);
                data1 = readFlash(0,256);
                if(data1==null){
                    return false;
                }
                // Byte 3 of sector 0 is the time-zone byte; readWatchSettings reads and
                // writeWatchSettings writes the same byte.
                GPSdata.watchConfiguration.setTimezone(data1[3]);//for time zone issue
                byte[] workoutSector = null;
                workoutSector = readFlash(0x200,1024);
                if(workoutSector==null){
                    return false;
                }
                int numberOfWorkouts = 0;
                ArrayList<NWorkoutSectors> workouts = new ArrayList<>();
                NWorkoutSectors oneWorkout = new NWorkoutSectors();
                int totalsize = 1;
                for(int i = 0; i<1024;i++)//gps version 3 check
                {
                    if(workoutSector[i]==(byte) 0xFF)
                    {	
                        if(i==0)
                        {
                            if(!GPSdata.ReceiveBoth)
                                GPSdata.transferText.setText("No Data in watch");
                            return true;
                        }
                        if(((i+1) < 1023)&&(workoutSector[i+1] == -1))
                        {
                            numberOfWorkouts ++;
                            workouts.add(oneWorkout);
                            break;
                        }
                        else
                        {
                            workouts.add(oneWorkout);
                            oneWorkout = new NWorkoutSectors();
                            numberOfWorkouts++;
                        }
                    }
                    else
                    {   totalsize = totalsize+1;//the counter , this can be further optimized
                        if(oneWorkout.getStartIndex() == 0) //startIndex == 0 is not allowed though.
                        {   
                            oneWorkout.setStartIndex(workoutSector[i]);
                        }
                        else
                        {
                            oneWorkout.setDataIndex(workoutSector[i]);
                        }
                    }
                }

                GPSdata.transferProgressBar.setMinimum(0);
                // Replaced with an empty list before the selected workout is processed.
                GPSdata.rawData = new ArrayList<>();
                int counter = 0;
                for(NWorkoutSectors i : workouts)
                {
                    if(GPSdata.selectwk == counter){
                        // processWorkoutBlock2 sets absolute values up to getDataSize()-2, so
                        // dataSize+3 leaves headroom; the bar is forced to full afterwards.
                        GPSdata.transferProgressBar.setMaximum(i.getDataSize()+3);
                        processWorkoutBlock2(watchVersion, i);
                    } 
                    counter++;
                }
                GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());
                GPSdata.transferText.setText("Transfer completed");
                success = true;
            }else {
                return false;
            }
        }else{
            System.out.println("selectedobject: Intialize wasn't successful");
        }
        return success;
    }
    /**
     * Reads every workout into objects. It sets the time zone from sector 0, parses the index as
     * startTransfer does and passes each workout to processWorkoutBlock3. Unlike the other readers
     * it logs each failure step and treats a missing version reply as failure directly.
     */
    public boolean allobject() throws InterruptedException, IOException
    {
        boolean success = false;
        byte[] data1;
        String watchVersion = null;
        System.out.println("allobject: Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("allobject: Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            byte[] getVersionCommand = new byte[1];
            getVersionCommand[0] = REQUEST_SW_VERSION;
            writePacket(getVersionCommand);
            System.out.println("allobject: REQUEST_SW_VERSION has been sent to watch");
            if(input.available()<=0)
            {
                System.out.println("allobject: REQUEST_SW_VERSION hasn't returned any bytes");
                return false;
            }
            int available = input.available();
            byte chunk[] = new byte[available];
            byte versionData[] = new byte[available-8];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION){
                System.out.println("allobject: REQUEST_SW_VERSION has returned invalid data");
                return false;
            }
            System.arraycopy(chunk,5,versionData,0,available-8);
            watchVersion = new String(versionData);
            data1 = readFlash(0,256);
            if(data1==null){
                System.out.println("allobject: readFlash hasn't been reed from 0x000000");
                return false;
            }
            GPSdata.watchConfiguration.setTimezone(data1[3]);//for time zone issue
            byte[] workoutSector = null;
            workoutSector = readFlash(0x200,1024);
            if(workoutSector==null){
                System.out.println("allobject: readFlash hasn't been reed from 0x000200");
                return false;
            }
            int numberOfWorkouts = 0;
            ArrayList<NWorkoutSectors> workouts = new ArrayList<>();
            NWorkoutSectors oneWorkout = new NWorkoutSectors();
            int totalsize = 1;
            for(int i = 0; i<1024;i++)//gps version 3 check
            {
                if(workoutSector[i]==(byte) 0xFF)
                {	
                    if(i==0)
                    {
                        if(!GPSdata.ReceiveBoth)
                            GPSdata.transferText.setText("No Data in watch");
                        return true;
                    }
                    if(((i+1) < 1023)&&(workoutSector[i+1] == -1))
                    {
                        numberOfWorkouts ++;
                        workouts.add(oneWorkout);
                        break;
                    }
                    else
                    {
                        workouts.add(oneWorkout);
                        oneWorkout = new NWorkoutSectors();
                        numberOfWorkouts++;
                    }
                }
                else
                {   totalsize = totalsize+1;//the counter , this can be further optimized
                    if(oneWorkout.getStartIndex() == 0) //startIndex == 0 is not allowed though.
                    {   
                        oneWorkout.setStartIndex(workoutSector[i]);
                    }
                    else
                    {
                        oneWorkout.setDataIndex(workoutSector[i]);
                    }
                }
            }

            GPSdata.transferProgressBar.setMinimum(0);
            GPSdata.rawData = new ArrayList<>();
            int counter = 0;
            // The maximum is the sum of all getDataSize() values, built up in the loop below.
            GPSdata.transferProgressBar.setMaximum(0);
            GPSdata.transferProgressBar.setValue(0);
            for(NWorkoutSectors i : workouts)
            {
                GPSdata.transferProgressBar.setMaximum(GPSdata.transferProgressBar.getMaximum()+i.getDataSize());
            }
            // processWorkoutBlock3 advances the bar by one per track sector, getDataSize()-1 per
            // workout. For sizes 3 and 4 the maximum is 7 but only 5 steps are taken, so the bar
            // is forced to full afterwards.
            for(NWorkoutSectors i : workouts)
            {   
                processWorkoutBlock3(watchVersion, i);
            }
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());
            GPSdata.transferText.setText("Transfer completed");
            System.out.println("allobject: Transfer Complete");
            success = true;
        }else{
            System.out.println("allobject: Intialize wasn't successful");
        }
        System.out.println("allobject: has been finished(" + success + ")");
        return success;
    }
    /**
     * Builds a quick summary table without reading track points. For each workout only the
     * 3760-byte lap block is read, and one row of number, start time, duration, distance and speed
     * goes into GPSdata.flashdata.
     */
    public boolean readeasyversion() throws InterruptedException, IOException
    {
        boolean success = false;
        String watchVersion = null;
        System.out.println("readeasyversion: Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("readeasyversion: Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            byte[] getVersionCommand = new byte[1];
            getVersionCommand[0] = REQUEST_SW_VERSION;
            writePacket(getVersionCommand);
            if(input.available()>0)
            {  
                int available = input.available();
                byte chunk[] = new byte[available];
                byte versionData[] = new byte[available-8];
                input.read(chunk, 0, available);
                if(!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION){
                    return false;
                }
                System.arraycopy(chunk,5,versionData,0,available-8);
                watchVersion = new String(versionData);
                byte[] workoutSector;
                workoutSector = readFlash(0x200,1024);
                if(workoutSector==null){
                    return false;
                }
                int numberOfWorkouts = 0;
                ArrayList<NWorkoutSectors> workouts = new ArrayList<>();
                NWorkoutSectors oneWorkout = new NWorkoutSectors();
                int totalsize = 1;
                for(int i = 0; i<1024;i++)//gps version 3 check
                {
                    if(workoutSector[i]==(byte) 0xFF)
                    {	
                        if(i==0)
                        {
                            if(!GPSdata.ReceiveBoth)
                                GPSdata.transferText.setText("No Data in watch");
                            return true;
                        }
                        if(((i+1) < 1023)&&(workoutSector[i+1] == -1))
                        {
                            numberOfWorkouts ++;
                            workouts.add(oneWorkout);
                            break;
                        }
                        else
                        {
                            workouts.add(oneWorkout);
                            oneWorkout = new NWorkoutSectors();
                            numberOfWorkouts++;
                        }
                    }
                    else
                    {   
                        totalsize = totalsize+1;//the counter
                        if(oneWorkout.getStartIndex() == 0) //startIndex == 0 is not allowed though.
                        {   
                            oneWorkout.setStartIndex(workoutSector[i]);
                        }
                        else
                        {
                            oneWorkout.setDataIndex(workoutSector[i]);
                        }
                    }
                }
                GPSdata.transferProgressBar.setMinimum(0);
                GPSdata.transferProgressBar.setMaximum(totalsize);
                int k = 0;
                // numberOfWorkouts rises at exactly the points where a workout is added, so it
                // equals workouts.size() and there is one row per workout.
                GPSdata.flashdata = new String[numberOfWorkouts][5];
                for(NWorkoutSectors i : workouts)
                {
                    byte[] lapBlock = new byte[3760];
                    // The start sector is a signed byte, so it is masked to 0..255 before being
                    // multiplied by 0x1000; a start byte of 0x85 gives address 0x85000.
                    int flashAddress = 0x1000*(i.getStartIndex() & 0x00ff);
                    // A null from readFlash makes the indexing below throw NullPointerException,
                    // which doInBackground turns into the "Exception Error" status.
                    lapBlock = readFlash(flashAddress, 3760);
                    //copy easy mode data
                    Calendar startTime = Calendar.getInstance();
                    // Lap-block bytes 4 to 9 hold second, minute, hour, day, month and year offset
                    // from 2000. The month is lowered by one because Calendar months start at 0.
                    // Each value is cast back to byte, so raw values of 128 or more become
                    // negative.
                    startTime.set((byte) (lapBlock[9] & 0x000000ff) + 2000, (byte) (lapBlock[8] & 0x000000ff) - 1, (byte) (lapBlock[7] & 0x000000ff), (byte) (lapBlock[6] & 0x000000ff), (byte) (lapBlock[5] & 0x000000ff), (byte) (lapBlock[4] & 0x000000ff));
                    SimpleDateFormat sdfFile = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
                    GPSdata.flashdata[k][0] = Integer.toString(k+1);
                    GPSdata.flashdata[k][1] = sdfFile.format(startTime.getTime());
                    
                    // Bytes 10 to 12 hold the duration's seconds, minutes and hours. They are
                    // formatted as a time of day, and the lenient Calendar carries an hour value
                    // of 24 or more into the date, which HH:mm:ss does not show.
                    startTime.set(0,0,0,(byte) (lapBlock[12] & 0x000000ff),(byte) (lapBlock[11] & 0x000000ff), (byte) (lapBlock[10] & 0x000000ff));
                    sdfFile = new SimpleDateFormat("HH:mm:ss");
                    GPSdata.flashdata[k][2] = sdfFile.format(startTime.getTime());
                    // Bytes 20 to 21 are a little-endian speed in tenths of km/h; bytes 0x2C, 0x01
                    // give 300, shown as 30.0km/h.
                    GPSdata.flashdata[k][4] = String.valueOf((double)(((lapBlock[21] & 0x000000ff) << 8) + (lapBlock[20] & 0x000000ff))/10)+"km/h";
                    // Bytes 16 to 19 are a little-endian distance in units of 1/10000 km; a value
                    // of 52000 is shown as 5.2km.
                    GPSdata.flashdata[k][3] = String.valueOf((double)(((lapBlock[19] & 0x000000ff) << 24) + ((lapBlock[18] & 0x000000ff) << 16) + ((lapBlock[17] & 0x000000ff) << 8) +  (lapBlock[16] & 0x000000ff))/10000+"km");                  
                    GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue()+i.getDataSize());
                    k++;
                }
                GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());
                GPSdata.transferText.setText("Transfer completed");
                success = true;
            }else {
                return false;
            }
        }else{
            System.out.println("readeasyversion: Intialize wasn't successful");
        }
        return success;
    }

    /**
     * Reads up to ten saved paths. The ten count bytes at 0x500 are read first; for each slot with
     * a positive count the 32-byte name at 0x600+i*32 and the count's worth of 24-byte waypoints
     * are read, and PathCreator writes them to a .pth file. Progress runs from 0 to 9, one step
     * per slot.
     */
    public boolean readWatchPaths() throws InterruptedException, IOException{
        boolean success = false;
        String watchVersion = null;
        GPSdata.transferProgressBar.setMinimum(0);
        GPSdata.transferProgressBar.setMaximum(9);
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            byte[] getVersionCommand = new byte[1];
            getVersionCommand[0] = REQUEST_SW_VERSION;
            writePacket(getVersionCommand);
            if(input.available()<=0)
            {
                return false;
            }
            int available = input.available();
            byte chunk[] = new byte[available];
            byte versionData[] = new byte[available-8];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION){
                return false;
            }
            System.arraycopy(chunk,5,versionData,0,available-8);
            watchVersion = new String(versionData);//data not analysed at the moment
            int flashAddress = 0x500;
            // Kept as a byte because it is also the size byte sent in the read-flash request.
            byte readSize = 0x000a;
            byte[] waypointSector = new byte[readSize];
            String[] pathName = new String[readSize];
            if((waypointSector = readFlash(flashAddress, readSize)) == null){
                return false;
            }
            for(int i = 0; i < readSize; i++){//10 loops, bacause waypointSector is 10 bytes long
                String name = null;
                // The count is a signed byte, so counts of 0x80 or more are negative and the slot
                // is treated as empty.
                if(waypointSector[i] > 0x00){
                    // getPathName returns null when the read fails, and the indexOf call below
                    // then throws, ending the whole read.
                    pathName[i] = getPathName(i);
                    // The file name is the text before the first NUL in the 32-byte slot, or the
                    // whole slot when it has none.
                    int end = pathName[i].indexOf(0);
                    name = pathName[i].substring(0,end < 0 ? pathName[i].length() : end);
                    // The result is ignored, so a path whose waypoints cannot be read does not
                    // stop the remaining slots.
                    retrievePaths(name,i,waypointSector[i]);
                    pathName[i] = GPSdata.pathlocation+name+".pth";
                }else{
                    pathName[i] = null;
                }
                GPSdata.transferProgressBar.setValue(i);
            }
            success = true;
        }
        return success;
    }

    /**
     * Rebuilds the path area of the watch from the files listed in GPSdata.ID_PATH. It fills an
     * in-memory copy of sector 0 with counts and names and a 24 KiB waypoint image, then
     * unprotects flash, writes six sectors from 0x0F9000 and writes sector 0 last.
     */
    public boolean writeWatchPaths() throws InterruptedException, IOException{
        boolean success = false;
        String watchVersion = null;
        GPSdata.transferProgressBar.setMinimum(0);
        GPSdata.transferProgressBar.setMaximum(9);
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            byte[] getVersionCommand = new byte[1];
            getVersionCommand[0] = REQUEST_SW_VERSION;
            writePacket(getVersionCommand);
            if(input.available()<=0)
            {
                return false;
            }
            int available = input.available();
            byte chunk[] = new byte[available];
            byte versionData[] = new byte[available-8];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_SW_VERSION){
                return false;
            }
            System.arraycopy(chunk,5,versionData,0,available-8);
            watchVersion = new String(versionData);//data not analysed at the moment
            // The whole of sector 0 is read back so that every byte outside the counts at
            // 0x500..0x509 and the names at 0x600..0x73F is written back unchanged. A null result
            // makes the first store below throw.
            byte[] sector0 = readFlash(0x000000, 0x001000);
            String[] paths = GPSdata.ID_PATH;
            // 24576 bytes is six 4 KiB sectors, matching the six sectors written from 0x0F9000
            // below.
            byte[] waypointData = new byte[24576];
            for(int i = 0; i < 10; i++){
                // Turns the path's absolute flash address into an offset inside waypointData; a
                // path starting at 0x0FA000 would land at offset 0x1000.
                int address = GPSdata.FLASH_ADDRESS_WAYPOINT_START[i] - 0x0f9000;
                File file = new File(paths[i]); //if this is not a file but a empty string, then isFile will not be true
                if(file.exists() && file.isFile()){
                    ArrayList<PthPoint> waypoints = new PthHandler(paths[i]).getPointList();
                    int size = waypoints.size();
                    // The point count is stored as one byte, so only counts up to 255 are kept
                    // whole.
                    sector0[0x500+i] = (byte)waypoints.size();
                    // The file name loses every ".pth" and gains a NUL terminator. At most 32
                    // bytes are copied into the slot, so a name of 32 characters or more is stored
                    // without its NUL.
                    String filename = file.getName().replace(".pth","").concat(new String(new char[]{(char)0x00}));
                    System.arraycopy(filename.getBytes(), 0, sector0, 0x600+i*32, (filename.length() > 32 ? 32 : filename.length()));
                    for(int j = 0; j < size; j++){
                        // Each point contributes exactly 24 bytes, the same record size
                        // retrievePaths reads back.
                        System.arraycopy(waypoints.get(j).getPthPointStream(), 0, waypointData, (address+24*j), 24);
                    }
                }else{
                    // A missing file empties the slot and resets its name to "PathN" plus NUL,
                    // counting from 1, so slot 0 becomes "Path1".
                    sector0[0x500+i] = 0x00;
                    String pathName = "Path"+String.format("%d", i+1)+new String(new char[]{(char)0x00});
                    System.arraycopy(pathName.getBytes(), 0, sector0, 0x600+i*32, pathName.length());
                }
            }
            GPSdata.transferProgressBar.setMinimum(0);
            GPSdata.transferProgressBar.setMaximum(5);
            // Unprotection is requested once here; writeSector then erases and writes each sector
            // in turn.
            if(!unprotectFlash()) return false;
            for(int i = 0; i < 6; i++){
                byte[] sector = new byte[0x001000];
                System.arraycopy(waypointData, i*0x001000, sector, 0, 0x001000);
                // Each 4 KiB slice of the waypoint image goes to the matching sector; any failure
                // returns false before sector 0 is touched.
                if(!writeSector(0x0f9000+i*0x001000, sector)) return false;
                GPSdata.transferProgressBar.setValue(i);
            }
            // Written last so the new counts and names only reach the watch after all waypoint
            // sectors have been written.
            if(!writeSector(0x000000, sector0)) return false;
            success = true;
        }
        return success;
    }
    
    /**********************************************************************************
    Gets watch command containing current date and time to be used for settings watch 
    time
    ***********************************************************************************/
    private byte[] getWatchDateTimeCommand()
    {
        // Fields come from the PC clock in the default time zone. The year is sent as an offset
        // from 2000 and the month plus 1, because Calendar months start at 0.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        byte[] command = new byte[7];
        command[0] = REQUEST_WATCH_SET_DATETIME;
        command[1] = (byte) ((calendar.get(Calendar.YEAR)-2000)&0xFF);
        command[2] = (byte) ((calendar.get(Calendar.MONTH)+1)&0xFF);
        command[3] = (byte) (calendar.get(Calendar.DAY_OF_MONTH)&0xFF);
        command[4] = (byte) (calendar.get(Calendar.HOUR_OF_DAY)&0xFF); //Current hour
        command[5] = (byte) (calendar.get(Calendar.MINUTE)&0xFF); //Current minute
        command[6] = (byte) (calendar.get(Calendar.SECOND)&0xFF); //Current second 
        return command;
    }
     
    /**********************************************************************************
    Gets watch command containing the date and time stored in GPSdata
    ***********************************************************************************/
    private byte[] setWatchDateTimeCommand()
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        byte[] command = new byte[7];
        command[0] = REQUEST_WATCH_SET_DATETIME;
        // Values are sent as stored in GPSdata, each cut to one byte; unlike
        // getWatchDateTimeCommand no year or month offset is applied here.
        command[1] = (byte)GPSdata.watchyear;
        command[2] = (byte)GPSdata.watchmonth;
        command[3] = (byte)GPSdata.watchday;
        command[4] = (byte)GPSdata.watchhourr;
        command[5] = (byte)GPSdata.watchminute;
        // Adds 6 to the stored second.
        command[6] = (byte)(GPSdata.watchsecond+6); //seconds are sent 6 seconds ahead
        return command;
    }
     
    /**
     * Sends the 24-bit address little-endian; 0x0F9000 becomes 00 90 0F after the command byte.
     */
    private byte[] getEraseFlashCommand(int address)
    {
        byte[] command = new byte[4];
        command[0] = REQUEST_ERASE_FLASH;
        command[1] = (byte)(address&0xff);
        command[2] = (byte)((address>>8)&0xff);
        command[3] = (byte)((address>>16)&0xff);
        return command;	
    }

    /**
     * Same little-endian address as the erase command plus one size byte. The size is a signed
     * byte, so readFlash keeps every request below 80 bytes.
     */
    public byte[] getReadFlashCommand(int address, byte size)
    {
        byte[] command = new byte[5];
        command[0] = REQUEST_READ_FLASH; 
        command[1] = (byte)(address&0xff);
        command[2] = (byte)((address>>8)&0xff);
        command[3] = (byte)((address>>16)&0xff);
        command[4] = size;
        return command;	
    }

    private byte[] getProgramUpdateCommand()
    {
        byte[] command = new byte[1];
        command[0] = REQUEST_PROGRAM_UPDATE;
        return command;	
    }
	
    /**
     * The length byte is taken from data.length; a 128-byte block goes out as 0x80, which must be
     * read as unsigned.
     */
    private byte[] getWriteFlashCommand(int address, short size, byte data[])
    {
        byte[] command = new byte[5 + data.length];
        command[0] = REQUEST_WRITE_FLASH;
        command[1] = (byte)(address&0xff);
        command[2] = (byte)((address>>8)&0xff);
        command[3] = (byte)((address>>16)&0xff);
        command[4] = (byte)data.length;
        System.arraycopy(data,0, command, 5, data.length);
        
        return command;
    }
    private byte[] getQueryWatchCommand()
    {
        byte[] command = new byte[1];
        command[0] = REQUEST_QUERY_WATCH;
        return command;
    }
	
    /**
     * The three bytes are sent as given; updateAgps and updateAgpsEX put the file length there for
     * "04" watches and a date for the others.
     */
    private byte[] getAgpsSetTimeCommand(byte year, byte month, byte day)
    {
        byte[] command = new byte[4];
        command[0] = REQUEST_AGPS_SET_DATETIME;
        command[1] = year;
        command[2] = month;
        command[3] = day;
        return command;
    }
    /**
     * Takes flash sector of a workout entry and downloads the session and laps block
     * including all track points sections
     * @param version string representing Watch version
     * @param startSector sector of the beginning of session, laps section
     * @param endSector sector of the end of session section (i.e. beginning of the next workout block) 
     * @return true if all data was successfully downloaded
     * @throws InterruptedException
     * @throws IOException
     */
    private boolean processWorkoutBlock(String version, byte startSector, byte endSector) throws InterruptedException, IOException
    {
        byte[] lapBlock = new byte[3760];
		// Subtraction binds tighter than &, so this is (endSector - startSector) & 0xFF sectors;
		// start 0xFE and end 0x02 give 2 - (-2) = 4 sectors.
		byte[] trackPointsBlock = new byte[(endSector - startSector&0x000000ff)*0x1000];
        int flashAddress = 0x1000*(startSector);
        TKLCreator TKLC = new TKLCreator();

        lapBlock = readFlash(flashAddress, lapBlock.length);
        // A lap block that already has a file skips the download and moves the bar to endSector.
        if(TKLC.isFileExists(lapBlock))
        {
            GPSdata.transferProgressBar.setValue(endSector);
            return false;
        }
        // Here the track points are read as one contiguous run starting right after the lap
        // sector.
        trackPointsBlock = readFlashwk(flashAddress + 0x1000, trackPointsBlock.length);//TODO: Better define read flash block
        if(trackPointsBlock == null)
        { 
            return false;
        }
        GPSdata.transferProgressBar.setValue(0x000000ff & endSector);
        TKLC.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);
        return true;
    }

    /**
     * Downloads one workout to a TKL file. The lap block comes from the start sector, then
     * getDataSize()-1 track sectors are gathered from their listed sector numbers into one buffer
     * and handed to TKLCreator.CreateFile. Returns false without reading track data when
     * isFileExists reports the lap block already saved.
     */
    private boolean processWorkoutBlock(String version, NWorkoutSectors sector) throws InterruptedException, IOException
    {
        byte[] lapBlock = new byte[3760];//todo: define lapBlock length -> 3760
        byte[] trackPointsBlock = new byte[sector.getDataSize()*0x1000]; 
        int flashAddress = 0x00001000*(sector.getStartIndex()&0x00ff);
        TKLCreator TKLC = new TKLCreator();
        lapBlock = readFlash(flashAddress, lapBlock.length);
        if(TKLC.isFileExists(lapBlock))
        {
            // The bar advances by the full data size so the skip counts the same as a download.
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue()+sector.getDataSize());
            return false;
        }
        //need to add a function to create the exact starttime
        for(int i = 0; i < sector.getDataSize()-1; i++)//-1 because we Exclude the lap data.
        {
            // Track sectors need not be adjacent; each listed sector number is masked to 0..255
            // and read as one whole 4 KiB sector.
            byte[] TempBlock = readFlashwk(0x00001000*(sector.getDataLocation(i)&0x00ff), 0x00001000);//watch only give 4096 bytes
            System.arraycopy(TempBlock,0,trackPointsBlock,0x00001000*i,0x00001000);
            // Absolute value, matching readselected's maximum of getDataSize()+2.
            GPSdata.transferProgressBar.setValue(i);
        }
        if(trackPointsBlock == null)
        { 
            return false;
        }
        GPSdata.transferProgressBar.setValue(sector.getDataSize());
        TKLC.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);
        return true;
    }
    /**
     * Same download as processWorkoutBlock(String, NWorkoutSectors), but progress is relative so
     * it accumulates across all workouts in startTransfer. A skipped workout adds getDataSize()-1,
     * the number of sectors it would have read.
     */
    private boolean processWorkoutABlock(String version, NWorkoutSectors sector) throws InterruptedException, IOException
    {
        byte[] lapBlock = new byte[3760];//todo: define lapBlock length -> 3760
        byte[] trackPointsBlock = new byte[sector.getDataSize()*0x1000]; 
        int flashAddress = 0x00001000*(sector.getStartIndex()&0x00ff);
        TKLCreator TKLC = new TKLCreator();
        lapBlock = readFlash(flashAddress, lapBlock.length);
        if(TKLC.isFileExists(lapBlock))
        {
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue()+(sector.getDataSize()-1));
            return false;
        }
        //need to add a function to create the exact starttime
        for(int i = 0; i < sector.getDataSize()-1; i++)//-1 because we Exclude the lap data.
        {
            byte[] TempBlock = readFlashwk(0x00001000*(sector.getDataLocation(i)&0x00ff), 0x00001000);//watch only give 4096 bytes
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue()+1);
            System.arraycopy(TempBlock,0,trackPointsBlock,0x00001000*i,0x00001000);
            
        }
        if(trackPointsBlock == null)
        { 
            return false;
        }
        TKLC.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);
        return true;
    }
    /**
     * ObjectCreator variant of the byte-based download, with no check for an already saved
     * workout.
     */
    private boolean processWorkoutBlock2(String version, byte startSector, byte endSector) throws InterruptedException, IOException
    {
        byte[] lapBlock = new byte[3760];
        byte[] trackPointsBlock = new byte[(endSector - startSector&0x000000ff)*0x1000];
        int flashAddress = 0x1000*(startSector);
        ObjectCreator obCreator = new ObjectCreator();

        lapBlock = readFlash(flashAddress, lapBlock.length);
        trackPointsBlock = readFlashwk(flashAddress + 0x1000, trackPointsBlock.length);//TODO: Better define read flash block
        if(trackPointsBlock == null)
        { 
            return false;
        }
        GPSdata.transferProgressBar.setValue(0x000000ff & endSector);
        obCreator.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);
        return true;
    }
    /**
     * Hands the lap block and the gathered track sectors to ObjectCreator.CreateFile instead of
     * writing a TKL file; it always returns true and never checks for an existing file.
     */
    private boolean processWorkoutBlock2(String version, NWorkoutSectors sector) throws InterruptedException, IOException
    {
        byte[] lapBlock = new byte[3760];//todo: define lapBlock length -> 3760
        byte[] trackPointsBlock = new byte[sector.getDataSize()*0x1000]; 
        int flashAddress = 0x00001000*(sector.getStartIndex()&0x00ff);
        ObjectCreator obCreator = new ObjectCreator();
        lapBlock = readFlash(flashAddress, lapBlock.length);

        //need to add a function to create the exact starttime
        for(int i = 0; i < sector.getDataSize()-1; i++)//-1 because we Exclude the lap data.
        {
            byte[] TempBlock = readFlashwk(0x00001000*(sector.getDataLocation(i)&0x00ff), 0x00001000);//watch only give 4096 bytes
            System.arraycopy(TempBlock,0,trackPointsBlock,0x00001000*i,0x00001000);
            // Absolute value, matching selectedobject's maximum of getDataSize()+3.
            GPSdata.transferProgressBar.setValue(i&0x000000ff);
        }
        
        obCreator.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);
        return true;
    }
    /**
     * Same as processWorkoutBlock2 for NWorkoutSectors, but advances the bar by one per sector,
     * matching allobject's summed maximum.
     */
    private boolean processWorkoutBlock3(String version, NWorkoutSectors sector) throws InterruptedException, IOException
    {
        byte[] lapBlock = new byte[3760];//todo: define lapBlock length -> 3760
        byte[] trackPointsBlock = new byte[sector.getDataSize()*0x1000]; 
        int flashAddress = 0x00001000*(sector.getStartIndex()&0x00ff);
        ObjectCreator obCreator = new ObjectCreator();
        lapBlock = readFlash(flashAddress, lapBlock.length);

        //need to add a function to create the exact starttime
        for(int i = 0; i < sector.getDataSize()-1; i++)//-1 because we Exclude the lap data.
        {
            byte[] TempBlock = readFlashwk(0x00001000*(sector.getDataLocation(i)&0x00ff), 0x00001000);//watch only give 4096 bytes
            System.arraycopy(TempBlock,0,trackPointsBlock,0x00001000*i,0x00001000);
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue()+1);
        }
        
        obCreator.CreateFile(version.getBytes(), lapBlock, trackPointsBlock);
        return true;
    }
    /**
     * Reads the watch state into GPSdata. It computes flash usage from the allocation bitmap at
     * 0x100 and decodes the settings in sector 0, namely display flags, profile, time zone, units,
     * language, AGPS date, heart-rate zones, view settings and firmware string. writeWatchSettings
     * encodes the same offsets back.
     */
    public boolean readWatchSettings() throws InterruptedException, IOException
    {
        boolean success = false;
        byte[] data;
        
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            int count=0;
            int maxsect = 255;
            // The query reply is taken off the buffer here so it cannot be mistaken for the first
            // readFlash reply.
            writePacket(getQueryWatchCommand());
            if(input.available()>0) {
            	int available = input.available();
                    byte chunk[] = new byte[available];
                    input.read(chunk, 0, available);
                    if(isPacketValid(chunk) && chunk[4] == RESPONSE_QUERY_WATCH && available > 11 && chunk[8] != 0x01){
                            maxsect = 255;
                    }
            }
            // Reading 0x120 bytes takes in the 32-byte bitmap at 0x100..0x11F; readFlash sends it
            // as four 64-byte requests and one of 32.
            data = readFlash(0x000000,0x000120);
            // Counts the one bits in the 32 bitmap bytes, 256 bits in all. toBinaryString drops
            // leading zeros, which does not change the count.
            for(int i = 0; i< 32; i++){
                for(int j = 0; j<Integer.toBinaryString(data[256+i]&0xFF).length(); j++){
                    if(Integer.toBinaryString(data[256+i]&0xFF).toCharArray()[j] == '1'){
                        count++;
                    }
                }
            }
            // usage = (255 - ones) / 255 * 100, clamped to 0..100. The bitmap written by
            // deleteWorkouts has 7 + 31*8 = 255 ones and gives 0%; all 256 bits set gives a
            // negative value, clamped to 0.
            GPSdata.usage = (float)(255-count)/maxsect*100;
            if(GPSdata.usage>100){
                GPSdata.usage=100;
            }else if(GPSdata.usage<0){
                GPSdata.usage=0;
            }
            data = readFlash(0x000000,0x000100);
            if(data == null) return false;
            GPSdata.transferProgressBar.setMinimum(0);
            // Byte 0x02: bit 0 set means 12-hour display, bit 1 DST, bit 2 the DDMM flag. Byte
            // 0x0c: bit 0 set means tone off and bit 3 feeds weightUnit. Byte 0x0d bit 0 feeds
            // setConInv.
            GPSdata.watchConfiguration.setDST((data[0x02] & 2) != 0 );
            GPSdata.watchConfiguration.setDDMM((data[0x02] & 4) != 0 );
            GPSdata.watchConfiguration.setConInv((data[0x0d] & 1) != 0 );
            GPSdata.watchConfiguration.set24Hr((data[0x02] & 1) == 0 );
            GPSdata.watchConfiguration.setTone((data[0x0c] & 1) == 0 );
            GPSdata.watchConfiguration.setMale(data[0x05] ==0 ? true : false );
            GPSdata.watchConfiguration.setBirthday(data[0x06], data[0x07], data[0x08]);
            // Weight is little-endian at 0x0a..0x0b; bytes 0xC8, 0x02 give 712.
            GPSdata.watchConfiguration.setWeight(((data[0x0b]&0xFF)<<8)+(data[0x0a]&0xFF));
            GPSdata.watchConfiguration.weightUnit((data[0x0c] & 8) == 0 );
            // The same byte 0x5e feeds both setSpeedUnit and setMetric; writeWatchSettings fills
            // it from isMetric.
            GPSdata.watchConfiguration.setSpeedUnit(data[0x5e]);
            GPSdata.watchConfiguration.setLanguage(data[0x5d]);
            GPSdata.watchConfiguration.setTimezone(data[0x03]);
            GPSdata.watchConfiguration.setMetric(data[0x5e]);
            // The AGPS date is stored day, month, year offset from 2000 at 0x70..0x72. A day byte
            // of 0xFF means no date, and the previous AGPSExpDate is kept; months and days are not
            // zero-padded.
            if((data[0x70]&0xff)!=0xff){
                GPSdata.AGPSExpDate = Integer.toString((data[0x72]&0xff)+2000)+"-"+Integer.toString(data[0x71]&0xff)+"-"+Integer.toString(data[0x70]&0xff);
            }
            // Byte 0x11 holds the zone selection and bytes 0x12..0x19 four low/high pairs, read as
            // unsigned values.
            GPSdata.HRzoneSel = data[0x11];
            GPSdata.HRzone[0][0] = data[0x12]&0xff;
            GPSdata.HRzone[0][1] = data[0x13]&0xff;
            GPSdata.HRzone[1][0] = data[0x14]&0xff;
            GPSdata.HRzone[1][1] = data[0x15]&0xff;
            GPSdata.HRzone[2][0] = data[0x16]&0xff;
            GPSdata.HRzone[2][1] = data[0x17]&0xff;
            GPSdata.HRzone[3][0] = data[0x18]&0xff;
            GPSdata.HRzone[3][1] = data[0x19]&0xff;
            byte[] profileSetting = new byte[45];
            // 45 view-setting bytes at 0x1b..0x47, written back at the same offset by
            // writeWatchSettings.
            System.arraycopy(data, 0x1b, profileSetting, 0, profileSetting.length);
            GPSdata.watchConfiguration.setViewSettings(profileSetting);
            byte[] firmwareVersion = new byte[16];
            // The 16-byte firmware string at 0x60, decoded with the platform default charset;
            // checkFirmwareUpdate parses its first six characters.
            System.arraycopy(data,0x60,firmwareVersion,0,firmwareVersion.length);
            String version = new String(firmwareVersion);
            GPSdata.watchversion = version;
            GPSdata.transferProgressBar.setValue(1); //just for gui display in Configuration/New Job
            GPSdata.transferProgressBar.setMaximum(1); //just for gui display in Configuration/New Job
            success=true;
            // Defaults to true and is cleared only if bytes still buffered here form a query reply
            // with byte 8 equal to 1 and byte 5 equal to 1.
            GPSdata.AGPSUpdate=true;
            if(input.available()>0)
            {
                int available = input.available();
                byte chunk[] = new byte[available];
                input.read(chunk, 0, available);
                if(isPacketValid(chunk) && chunk[4] == RESPONSE_QUERY_WATCH && available > 11 && chunk[8] == 0x01 && chunk[5] == 0x01){
                    GPSdata.AGPSUpdate = false;
                }
            }
        }
        // Set whether or not the read succeeded.
        GPSdata.transferText.setText("Read Settings is completed!");
        return success;	
    }
    /**
     * Asks the watch to lift write protection; true only when a valid RESPONSE_NOT_PROTECT_CODE
     * reply arrives within writePacket's wait. Every flash-writing path calls it before erasing or
     * writing, some more than once.
     */
    private boolean unprotectFlash() throws IOException
    {
        byte[] cmd = new byte[1];
        cmd[0] = REQUEST_NOT_PROTECT_CODE;
        writePacket(cmd);
        if(input.available()>0)
        {
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_NOT_PROTECT_CODE){
                return false;
            }
            return true;
        }
        return false;
    }
    /**
     * Reads consecutive flash bytes, requesting at most 64 bytes per packet
     * (sizes below 80 are read in a single packet).
     * @param readAddress address in the watch flash to start reading from
     * @param size int representing number of bytes to read
     * @return Array of bytes containing requested data. Null if the watch gives no valid response
     * @throws IOException
     */
    public byte[] readFlash(int readAddress, int size) throws IOException
    {
        byte[] data = new byte[size];
        // Sizes below 80 go in one request, larger reads in 64-byte requests. For 0x120 bytes the
        // loop sends 64, 64, 64, 64 and 32.
        byte readSize =(byte) (size < 80 ? size : 64);
        int address = readAddress;
        byte byteReadSize = readSize;
	
        for (int addr = address; addr < address + size; addr += readSize)
        {
            // The last request is shortened to what remains; for 100 bytes the requests are 64 and
            // 36.
            byteReadSize = (byte) (addr + readSize <= address + size ?
            readSize : (address + size) - addr);
            writePacket(getReadFlashCommand(addr, byteReadSize));
            // An empty buffer after the wait aborts the whole read, and bytes already collected
            // are discarded.
            if(input.available()<=0)
                return null;
	
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk,0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH){
                return null;
            }
            // Data starts after the command byte at offset 5; available-9 strips the 8 framing
            // bytes and the command byte, so each reply must carry exactly the requested number of
            // bytes.
            System.arraycopy(chunk, 5, data, addr-address, available-9);  
        }
        
        return data;
    }


    /**
     * Reads consecutive flash bytes of workout data, requesting at most 64 bytes per packet
     * (sizes below 80 are read in a single packet).
     * @param readAddress address in the watch flash to start reading from
     * @param size int representing number of bytes to read
     * @return Array of bytes containing requested data. Null if the watch gives no valid response
     * @throws IOException
     */
    public byte[] readFlashwk(int readAddress, int size) throws IOException
    {
        // Same chunking, validation and copying as readFlash; the workout downloads use this one
        // for track sectors.
        byte[] data = new byte[size];
        byte readSize =(byte) (size < 80 ? size : 64);
        int address = readAddress;
        byte byteReadSize = readSize;
        for (int addr = address; addr < address + size; addr += readSize)
        {
            byteReadSize = (byte) (addr + readSize <= address + size ?
            readSize : (address + size) - addr);
            writePacket(getReadFlashCommand(addr, byteReadSize));
            if(input.available()<=0)
                return null;
	
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk,0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH){
                return null;
            }
            System.arraycopy(chunk, 5, data, addr-address, available-9);  
        }
        
        return data;
    }

    /**
     * Write a block of data to flash memory of the watch. The block should be <=4KB aligned to sector
     * size(0x1000)
     * @param address int representing the address in flash memory to write. (must be aligned to sectors)
     * @param data array of bytes to be loaded into flash
     * @return true only if write was successful
     * @throws IOException
     */
    public boolean writeSector(int address, byte[] data) throws IOException
    {
        // Always erases first.
        return writeSector(address, data, true);
    }


    /**
     * Writes the whole data array from address, unlike writeSector, which writes one 4 KiB sector.
     * An optional erase of the sector at address comes first, then packets of 64 bytes, or 128 on
     * "04", each of which must be acknowledged. The progress bar follows the low 20 bits of the
     * address being written.
     */
    public boolean FWwriteSector(int address, byte[] data, boolean erase) throws IOException { //used in firmware updates, writes to the end of data
        boolean success = true;
        int addr;
        if(erase)
        {
            // The firmware callers pass false because they erase and check the erase reply
            // themselves.
            writePacket(getEraseFlashCommand(address));
            if(input.available()<=0)
            {
                return false;
            }
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_ERASE_FLASH){
                return false;
            }
        }
        //if 04, change max transferSize to 128
        short writeSize = watchVersion.equals(WATCH_VERSION_GPS4) ? (short)128 : (short)64;
        // Unlike writeSector, this writes all of data from address, not a single sector; the
        // firmware buffers end at flashLayout[0]. From 0x2000 on a "02" watch that is 0x80000 bytes in
        // 8192 packets of 64. On "04" it is 0xC2000 bytes in 6208 packets of 128. Every packet
        // must be acknowledged with RESPONSE_WRITE_FLASH.
        for(addr = address; addr < address + data.length; addr+=writeSize)
        {
            byte[] block = new byte[writeSize];
            // data.length must be a multiple of writeSize or the last copy throws; every caller
            // passes a whole number of 4 KiB sectors.
            System.arraycopy(data,addr - address,block,0 , writeSize);
            // The address low 20 bits drive the bar, so a write starting at 0x2000 begins at 8192;
            // the firmware update sizes its maximum from flashLayout to match.
            GPSdata.transferProgressBar.setValue(addr&0x000FFFFF);
            writePacket(getWriteFlashCommand(addr, (short)block.length, block));
            if(input.available()<=0)
            {
                return false;
            }
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_WRITE_FLASH){
                return false;
            }
        }
        return success;
    } 
    
    /**
     * Write a block of data to flash memory of the watch. The block should be <=4KB aligned to sector
     * size(0x1000)
     * @param address int representing the address in flash memory to write. (must be aligned to sectors)
     * @param data array of bytes to be loaded into flash
     * @param erase only false if writing to a sector that has already been erased (used for firmware
     * update)
     * @return true only if write was successful
     * @throws IOException
     */
    public boolean writeSector(int address, byte[] data, boolean erase) throws IOException
    {
        boolean success = true;
        int addr;
        if(erase)
        {
            // The erase must be acknowledged with RESPONSE_ERASE_FLASH before any data is sent.
            writePacket(getEraseFlashCommand(address));
            if(input.available()<=0)
            {
                return false;
            }
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_ERASE_FLASH){
                return false;
            }
        }
        //if 04, change max transferSize to 128
        short writeSize = watchVersion.equals(WATCH_VERSION_GPS4) ? (short)128 : (short)64;
        // Always writes exactly 0x1000 bytes from address, 64 packets of 64 bytes or 32 of 128.
        // data must hold at least 0x1000 bytes, otherwise the copy throws.
        for(addr = address; addr < address + 0x1000; addr+=writeSize)
        {
            byte[] block = new byte[writeSize];
            System.arraycopy(data,addr - address,block,0 , writeSize);
            writePacket(getWriteFlashCommand(addr, (short)block.length, block));
            if(input.available()<=0)
            {
                return false;
            }
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_WRITE_FLASH){
                return false;
            }
        }
        return success;
    }
    /**
     * Allocation bitmap written at 0x100 by deleteWorkouts: 0xFE followed by 31 bytes of 0xFF, 255
     * one bits, which readWatchSettings shows as 0% used.
     */
    private byte[] allocatedSector =   {-2,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
    -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    /**
     * Clears the workout index in sector 0 and resets the allocation bitmap. With force, or with
     * GPSdata.AutoClearPath, it also empties all ten path slots, and then rewrites sector 0 in a
     * single writeSector. doInBackground calls it with force set.
     */
    public boolean deleteWorkouts(boolean force) throws InterruptedException, IOException {
        GPSdata.transferText.setText("Delete Workouts");
        boolean success = false;
        GPSdata.transferProgressBar.setMaximum(1);
        GPSdata.transferProgressBar.setMinimum(0);
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful){
            // The whole sector is read first so the settings and every byte not reset below are
            // written back unchanged.
            byte[] data = readFlash(0,0x001000);
            if(data == null) return false;
            if(!unprotectFlash()) return false;
            // Filling 0x200..0x4FF with 0xFF makes the index's first byte 0xFF, which every reader
            // takes as no data in the watch.
            for(int i = 0x200; i < 0x500;i++){
                data[i]=(byte) 0xFF;
            }
            System.arraycopy(allocatedSector,0,data,0x100,allocatedSector.length);
            if(force || GPSdata.AutoClearPath){
                for(int i = 0; i < 10; i++){ //Deleting waypoints!
                    // Same reset as writeWatchPaths uses for a missing file: count 0 and the name
                    // "PathN" with a NUL.
                    data[0x500+i] = 0x00;
                    String pathName = "Path"+String.format("%d", i+1)+new String(new char[]{(char)0x00});
                    System.arraycopy(pathName.getBytes(), 0, data, 0x600+i*32, pathName.length());
                }
            }
            // Bytes 0 and 1, the settings checksum, are written back as read, since the settings
            // bytes 0x02..0xDF are not changed.
            success = writeSector(0, data);
        }
        // Status and progress are updated whether or not the write succeeded.
        GPSdata.transferText.setText("Clear Workout Completed!");
        GPSdata.transferProgressBar.setValue(1);
        return success;
    }

    /**
     * Encodes GPSdata.watchConfiguration and the heart-rate zones into a fresh copy of sector 0,
     * recomputes the settings checksum and rewrites the sector. It mirrors the offsets and bit
     * meanings decoded by readWatchSettings; progress runs from 0 to 3.
     */
    public boolean writeWatchSettings() throws InterruptedException, IOException
    {
        boolean success = false;
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            byte[] data = new byte[0x1000];
            GPSdata.transferProgressBar.setMaximum(3);
            data = readFlash(0x000000,0x001000);
            if(data == null){
                return false;
            }
            GPSdata.transferProgressBar.setValue(1);
            if(!unprotectFlash()){
                return false;
            }  
            // Each flag sets or clears one bit and keeps the others; DST off clears bit 1 with the
            // mask 0xFD.
            data[0x02] = GPSdata.watchConfiguration.isDST() ? (byte) (data[0x02] | 2) : (byte) (data[0x02] & 0xFD);
            data[0x02] = GPSdata.watchConfiguration.isDDMM() ? (byte) (data[0x02] | 4) : (byte) (data[0x02] & 0xFB);
            data[0x0d] = GPSdata.watchConfiguration.isConInv() ? (byte) (data[0x0d] | 1) : (byte) (data[0x0d] & 0xFE);
            // 24-hour display is stored as bit 0 cleared, the reverse of the flags above.
            data[0x02] =    GPSdata.watchConfiguration.is24Hr() ? (byte) (data[0x02] & 0xFE) : (byte) (data[0x02] | 1);
            data[0x03] = (byte) GPSdata.watchConfiguration.getTimezone();
            data[0x0c] = GPSdata.watchConfiguration.isTone() ? (byte) (data[0x0c] & 0xFE) : (byte) (data[0x0c] | 1);
            data[0x05] = GPSdata.watchConfiguration.isMale() ? (byte)0x00 : (byte)0x01;
            data[0x06] = GPSdata.watchConfiguration.getBirthdayYear();
            data[0x07] = GPSdata.watchConfiguration.getBirthdayMonth();
            data[0x08] = GPSdata.watchConfiguration.getBirthdayDay();
            data[0x0a] = (byte)(GPSdata.watchConfiguration.getWeight() & 0xFF);
            data[0x0b] = (byte)((GPSdata.watchConfiguration.getWeight() >> 8) & 0xFF);
            // Works on data[0x0c] as already changed by the tone write, so both the tone bit and
            // the weight bit survive.
            data[0x0c] = GPSdata.watchConfiguration.weightUnit() ? (byte) (data[0x0c] & 0xF7) : (byte) (data[0x0c] | 8);
            data[0x5d] = GPSdata.watchConfiguration.getLanguage();
            data[0x5e] = (byte)GPSdata.watchConfiguration.isMetric();
            // The view-setting array's own length decides how many bytes from 0x1b are
            // overwritten.
            System.arraycopy(GPSdata.watchConfiguration.getViewSettings(),0,data,0x1b,GPSdata.watchConfiguration.getViewSettings().length);
            //for HRzone
            data[0x11] = (byte)GPSdata.HRzoneSel;
            data[0x12] = (byte)GPSdata.HRzone[0][0];
            data[0x13] = (byte)GPSdata.HRzone[0][1];
            data[0x14] = (byte)GPSdata.HRzone[1][0];
            data[0x15] = (byte)GPSdata.HRzone[1][1];
            data[0x16] = (byte)GPSdata.HRzone[2][0];
            data[0x17] = (byte)GPSdata.HRzone[2][1];
            data[0x18] = (byte)GPSdata.HRzone[3][0];
            data[0x19] = (byte)GPSdata.HRzone[3][1];
            // One-byte sum of bytes 0x02..0xDF stored at 0, with 0xFF minus the sum at 1, so the
            // two bytes always add to 0xFF; a sum of 0x3A is stored as 0x3A and 0xC5.
            byte ucCheckSum = 0x00;
            for(int i = 2; i< 0xE0; i++)
            {
                ucCheckSum = (byte) ((data[i] + ucCheckSum ) & 0xFF);
            }
            GPSdata.transferProgressBar.setValue(2);
            data[0] = ucCheckSum;
            data[1] = (byte) (0xFF - ucCheckSum);
            // Unprotected again right before the write.
            if(!unprotectFlash()){
                return false;
            }
            success = writeSector(0, data);
            
        }
        GPSdata.transferProgressBar.setValue(3);
        GPSdata.transferText.setText("Write Setting is completed!");
        return success;
    }

    /**
     * Checks AGPS state with a query, downloads the AGPS file by FTP, writes it sector by sector
     * from 0x1EF000, tells the watch the file date (or its length on "04") and stores the date at
     * 0x70..0x72 in sector 0 with a new settings checksum. A watch that lacks AGPS or is already
     * current cancels the worker and returns true.
     */
    private boolean  updateAgps() throws InterruptedException, IOException{
        boolean success = true;

        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful){
            writePacket(getQueryWatchCommand());
            if(input.available()<=0)
            { 
                System.out.println("Input isn't available.");
                return false;//if not Init, not possible to do AGPS
                        } else{
                            int available = input.available();
                byte chunk[] = new byte[available];
                input.read(chunk, 0, available);
                if(!isPacketValid(chunk) || chunk[4] != RESPONSE_QUERY_WATCH){
                    System.out.println("Packet isn't valid.");
                    return false;
                }else{
                    // Replies of 11 bytes or fewer skip both checks and go on to the download.
                    // Byte 8 other than 1 means AGPS is not supported, and byte 5 equal to 1 means
                    // it is up to date.
                    if(available > 11){
                        if(chunk[8] != 0x01) {
                            System.out.println("AGPS isn't supported.");
                            GPSdata.transferText.setText("AGPS not support"); //Pop-up nothing to Update
                            // After cancel, done only closes the port, so no "Communication Error"
                            // is shown.
                            this.cancel(true);
                            return true;
                        }else{ 
                            if(chunk[5] == 1){
                                System.out.println("AGPS is up to date.");
                                GPSdata.transferText.setText("AGPS is up to date"); //Pop-up nothing to Update
                                this.cancel(true);
                                return true;
                            }
                        }
                    }
                }
            }
            FtpAgpsHandler agpsHandler = new FtpAgpsHandler(dataTransferDialog);
            GPSdata.transferText.setText("FTP Downloading");
            if(!agpsHandler.connectFTP()){
                //stop this update
                System.out.println("can't connect to ftp");
                // An FTP connection failure returns true, so done shows no error for it.
                return true;
            }
            GPSdata.transferText.setText("Writing Data");
            File agpsFile = null;
            // "04" watches take the raw FTP file; every other model takes the file returned by
            // getAgpsFile.
            if(watchVersion.equals(WATCH_VERSION_GPS4)){
                System.out.println("Writing AGPS3 Data, version: " + watchVersion + ", path: " + GPSdata.FTP_LATITUDE_AGPS_FILE);
                agpsFile = agpsHandler.getAgpsRawFile();
            }else{
                System.out.println("Writing AGPS2 Data, version: " + watchVersion + ", path: " + GPSdata.FTP_LATITUDE_AGPS_FILE);
                agpsFile = agpsHandler.getAgpsFile();
            }
            try{
                    // A raw wake-up byte before unprotecting; any failure is ignored.
                    output.write(REQUEST_WAKE_UP);
            }catch(Exception e){
            }
            if(!unprotectFlash()) return false;//unlock all flash sector 
            InputStream is = new FileInputStream(agpsFile);
            int length = (int) agpsFile.length();
            // The bar's range 2027520..2080768 is 0x1EF000..0x1FC000, the same address range the
            // loop below walks.
            GPSdata.transferProgressBar.setMaximum(2080768);
            GPSdata.transferProgressBar.setMinimum(2027520);
            // At most 14 sectors, 0x1EF000 through 0x1FC000, or 57344 bytes, are written; a longer
            // file is cut there. A 10000-byte file fills three sectors of 4096, 4096 and 1808
            // bytes, and the last sector's remainder stays zero.
            for(int agpsAddr = 0x1ef000; agpsAddr <= 0x1fc000 && length > 0; agpsAddr += 0x1000){
                byte[] epoData = new byte[0x1000];
                is.read(epoData,0,length >= 4096 ? 4096 : length);
                length -= 4096;
                GPSdata.transferProgressBar.setValue(agpsAddr);
                if(!writeSector(agpsAddr, epoData)){
                    is.close();
                    return false;
                }
            }
            is.close();
            if(watchVersion.equals(WATCH_VERSION_GPS4)){
                System.out.println("Writing AGPS3 Time, version: " + watchVersion);
                //on GPS3 the file length is sent in place of the date
                length = (int) agpsFile.length();
                // The length is sent as its low and high bytes, which holds every length up to the
                // 57344-byte cap above.
                writePacket(getAgpsSetTimeCommand((byte) (length & 0xff), (byte) ((length >> 8) & 0xff), (byte) 0x00));//AGPS: Write time @device
            }else{
                System.out.println("Writing AGPS2 Time, version: " + watchVersion);
                writePacket(getAgpsSetTimeCommand(agpsHandler.getYear(), agpsHandler.getMonth(), agpsHandler.getDay()));//AGPS: Write time @device
            }
            // The reply is checked only if one arrived; silence does not count as failure.
            if(input.available()>0){
                int available = input.available();
                byte chunk[] = new byte[available];
                input.read(chunk, 0, available);
                if(!isPacketValid(chunk) || chunk[4] != RESPONSE_AGPS_SET_DATETIME){
                    return false;
                }
            }
            byte[] data = new byte[0x1000];
            data = readFlash(0,0x001000);
            if(data == null){
                System.out.println("readFlash, data == null");
                return false;
            }
            if(!unprotectFlash()){
                return false;
            }
            // The date is written day at 0x70, month at 0x71 and year at 0x72, the layout
            // readWatchSettings decodes; these bytes lie inside the checksummed range, so the
            // checksum is recomputed below.
            data[0x72] = agpsHandler.getYear();
            data[0x71] = agpsHandler.getMonth();
            data[0x70] = agpsHandler.getDay();
            GPSdata.AGPSExpDate = (agpsHandler.getYear()+2000)+"-"+agpsHandler.getMonth()+"-"+agpsHandler.getDay();
            byte ucCheckSum = 0x00;
            for(int i = 2; i< 0xE0; i++)
                ucCheckSum = (byte) ((data[i] + ucCheckSum ) & 0xFF);            
            data[0] = ucCheckSum;
            data[1] = (byte) (0xFF - ucCheckSum);
            // Unprotected again right before the sector-0 write.
            if(!unprotectFlash()) return false;
            success = writeSector(0,data);
        }
        GPSdata.transferText.setText("Transfer complete");
        GPSdata.transferProgressBar.setValue(2080768);
        return success;
    }
    /**
     * Same flow as updateAgps, but the file comes from GPSdata.AGPSEXpath with no FTP step: used
     * as-is on "04", packed through generatePackedAgpsFile otherwise. The date comes from
     * GPSdata.agpstime, and AGPSExpDate is not updated.
     */
    private boolean  updateAgpsEX() throws InterruptedException, IOException{
        boolean success = true;
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful){
            writePacket(getQueryWatchCommand());
            if(input.available()<=0){
                return false;//if not Init, not possible to do AGPS
            }else{
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_QUERY_WATCH){
                return false;
            }else{
                if(available > 11){
                    if(chunk[8] != 0x01) {
                        GPSdata.transferText.setText("AGPS not support"); //Pop-up nothing to Update
                        this.cancel(true);
                        return true;
                    }else{ 
                        if(chunk[5] == 1) {
                            GPSdata.transferText.setText("AGPS is up to date"); //Pop-up nothing to Update
                            this.cancel(true);
                            return true;
                        }
                    }
                }
            }
            }
            GPSdata.transferText.setText("Writing Data");
            System.out.println("Writing AGPS Data Ex, version: " + watchVersion);
            File agpsFile = null;
            if(watchVersion.equals(WATCH_VERSION_GPS4)){
                agpsFile = new File(GPSdata.AGPSEXpath);
            }else{
                agpsFile = FtpAgpsHandler.generatePackedAgpsFile(new File(GPSdata.AGPSEXpath));
            }
            if(!unprotectFlash()){
                System.out.println("Unprotected Flash");
                return false;//unlock all flash sector
            }
            
            InputStream is = new FileInputStream(agpsFile);
            int length = (int) agpsFile.length();
            GPSdata.transferProgressBar.setMaximum(2080768);
            GPSdata.transferProgressBar.setMinimum(2027520);
            for(int agpsAddr = 0x1ef000; agpsAddr <= 0x1fc000 && length > 0; agpsAddr += 0x1000){
                byte[] epoData = new byte[0x1000];
                is.read(epoData,0,length >= 4096 ? 4096 : length);
                length -= 4096;
                GPSdata.transferProgressBar.setValue(agpsAddr);
                if(!writeSector(agpsAddr, epoData)){
                    is.close();
                    return false;
                }
            }
            is.close();
            if(watchVersion.equals(WATCH_VERSION_GPS4)){
                length = (int) agpsFile.length();
                writePacket(getAgpsSetTimeCommand((byte) (length & 0xff), (byte) ((length >> 8) & 0xff), (byte) 0x00));//AGPS: Write time @device
            }else{
                // The year is sent as an offset from 2000 and the month plus 1, because Calendar
                // months start at 0.
                writePacket(getAgpsSetTimeCommand((byte)(GPSdata.agpstime.get(Calendar.YEAR)-2000),(byte)(GPSdata.agpstime.get(Calendar.MONTH)+1),(byte)GPSdata.agpstime.get(Calendar.DAY_OF_MONTH)));//AGPS: Write time @device
            }
            if(input.available()>0){
                int available = input.available();
                byte chunk[] = new byte[available];
                input.read(chunk, 0, available);
                if(!isPacketValid(chunk) || chunk[4] != RESPONSE_AGPS_SET_DATETIME){
                    System.out.println("RESPONSE_AGPS_SET_DATETIME");
                    return false;
                }
            }
            byte[] data = new byte[0x1000];
            data = readFlash(0,0x001000);
            if(data == null){
                System.out.println("readFlash, data is null");
                return false;
            }
            if(!unprotectFlash()) return false;//unlock all flash sector
            data[0x72] = (byte) (GPSdata.agpstime.get(Calendar.YEAR)-2000);
            data[0x71] = (byte) (GPSdata.agpstime.get(Calendar.MONTH)+1);
            data[0x70] = (byte) GPSdata.agpstime.get(Calendar.DAY_OF_MONTH);
            byte ucCheckSum = 0x00;
            for(int i = 2; i< 0xE0; i++){
                ucCheckSum = (byte)((data[i] + ucCheckSum ) & 0xFF);
            }
            data[0] = ucCheckSum;
            data[1] = (byte) (0xFF - ucCheckSum);
            if(!unprotectFlash()) return false;//unlock all flash sector
            success = writeSector(0,data);    
        }
        GPSdata.transferText.setText("Transfer complete");
        return success;
    }

    /**
     * Reads the watch firmware version and checks it against the latest available version
     * @return false only if the watch could not be reached
     */
    private boolean checkFirmwareUpdate()
    {    
        System.out.println("checkFirmwareUpdate: Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("checkFirmwareUpdate: Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful)
        {
            GPSdata.transferText.setText("Checking for a firmware update");
            try{
                writePacket(getQueryWatchCommand());
                // The query reply is drained here so it cannot mix with the next readFlash reply.
                if(input.available()>0){
                    int available = input.available();
                byte chunk[] = new byte[available];
                input.read(chunk, 0, available);
                }//the query response is only consumed here



                byte[] data = readFlash(0,0x100);
                if(data == null)
                {    
                    GPSdata.transferText.setText("Watch connection problem");
                    return false;
                }
                GPSdata.transferText.setText("Watch version retrieved");
                byte[] firmwareVersion = new byte[16];
                // The firmware string sits at 0x60 in sector 0, as readWatchSettings also reads
                // it.
                System.arraycopy(data,0x60,firmwareVersion,0,firmwareVersion.length);

                String version = new String(firmwareVersion);
                GPSdata.watchversion = version; // for Firmware
                // The first six characters must be digits; "123456..." gives 123456. Anything else
                // throws NumberFormatException, which the catch turns into "Watch connection
                // problem" while the method still returns true.
                int currentVersion = Integer.valueOf(version.substring(0,6));
                FtpFirmwareVersionCheck.check(currentVersion);
            }catch(Exception e){
                GPSdata.transferText.setText("Watch connection problem");
                e.printStackTrace();
            }
        }else{
            GPSdata.transferText.setText("Watch connection problem");
            return false;
        }

        return true;
    }
    /**
     * Firmware update from the server is not supported
     * @return always false
     * @throws InterruptedException
     * @throws IOException
     */

    private boolean updateFirmware() throws InterruptedException, IOException
    {
        boolean success = false;
        return success;
    }

    /**
     * Works in two phases. The image from FWEXpath goes to 0x2000..flashLayout[0]; then, once the watch
     * answers again, the database from DBEXpath goes to flashLayout[6]..flashLayout[7]. setWatchVersion must
     * have run first, because every size and address comes from flashLayout.
     */
    private boolean updateFirmwareEX() throws InterruptedException, IOException{
        boolean success = false;
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        int checkSum = 0;
        if( !initializeSuccessful){
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful){ //if initially on
            System.out.println("GPS3 updateFirmwareEX - FW Path: " + GPSdata.FWEXpath + ", DB Path: " + GPSdata.DBEXpath);
            GPSdata.transferText.setText("Uploading firmware to watch");
            byte[] data = new byte[0x10];
            byte[] sector0 = new byte[0x060];
            GPSdata.transferProgressBar.setMinimum(0);
            // The maximum is the database buffer plus the firmware maximum; for "02" it is 0xEB000
            // + 0x83000 = 0x16E000.
            GPSdata.transferProgressBar.setMaximum(0x1000*flashLayout[2] + (flashLayout[1]&0x000FFFFF));
            byte readSize = 0x0010;
            int flashAddress = 96;
            // A 16-byte read at 0x60 must succeed before anything is erased; its payload is not
            // kept.
            writePacket(getReadFlashCommand(flashAddress,readSize));
            if(input.available()<=0)
            {
                return false;
            }
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH){
                return false;
            }
            
        
            String version = new String(data);
            String ftpIndexFile = GPSdata.FWaddress;
            FtpFirmwareHandler ftp = new FtpFirmwareHandler(dataTransferDialog);
            GPSdata.transferText.setText("File loading");
            File firmwareFile;
            firmwareFile = new File(GPSdata.FWEXpath);//input from front UI whcih is GPSdata.FWEXpath
            if(firmwareFile == null) return true;
            // A valid reply with another command aborts. An invalid reply goes on, and
            // unprotection is requested only when some reply arrived.
            writePacket(getProgramUpdateCommand());
            if(input.available()>0){
                available = input.available();
                byte chunk2[] = new byte[available];
                input.read(chunk2, 0, available);
                if(isPacketValid(chunk2) && chunk2[4] != RESPONSE_PROGRAM_UPDATE){
                    return false;
                }
                if(!unprotectFlash()){
                    return false;
                }
            }
            // The buffer is flashLayout[3] sectors, which equals flashLayout[4] in every table: 0x40*0x1000
            // = 0x40000 for "00"/"01", 0x80000 for "02"/"03" and 0xC2000 for "04". The 0xFF fill
            // therefore ends exactly at the buffer end. FWwriteSector from 0x2000 up to flashLayout[0]
            // spans the same length, for example 0x42000 - 0x2000 = 0x40000.
            byte[] data2 = new byte[0x1000 * flashLayout[3]];
            try{
                FileInputStream fis = new FileInputStream(firmwareFile);
                fis.read(data2);
                for(long i = firmwareFile.length(); i<flashLayout[4]; i++){
                    data2[(int)i]=(byte)0xFF; //fill the rest of the firmware area
                }
                boolean result = true;
                // After the erase request the code sleeps a further 2 s before checking for the
                // acknowledgment.
                writePacket(getEraseFlashCommand(0x001000));
                Thread.sleep(2000);
                if(input.available()<=0){
                    return false;
                }
                int available3 = input.available();
                byte chunk3[] = new byte[available3];
                input.read(chunk3, 0, available3);
                if(!isPacketValid(chunk3) || chunk3[4] != RESPONSE_ERASE_FLASH){
                    return false;
                }
                // 16-bit sum of every buffer byte, the 0xFF padding included, later sent as the
                // firmware checksum.
                for(byte a : data2){
                    checkSum += (a & 0xff);
                    checkSum &= 0xffff;
                }
                // No erase is requested by FWwriteSector here; the image goes from 0x2000 to
                // flashLayout[0].
                result = FWwriteSector(0x002000,data2,false);
                fis.close();
                if(!result) return false;
                else
                {
                    //ADDING CHECKSUM 2 byte data
                    if(!watchVersion.equals(WATCH_VERSION_GPS4)){
                        byte subcommand[] = new byte[2];
                        // The checksum is sent little-endian; 0x1234 goes out as 34 12.
                        subcommand[0] = (byte)(checkSum & 0xFF);
                        subcommand[1] = (byte)((checkSum & 0xFF00)>>8);
                        
                        GPSdata.transferText.setText("FIRMWARE_UPDATING");
                        // flashLayout[5]*0x1000 equals flashLayout[0], so on non-"04" watches the checksum
                        // lands directly after the image. The call does not wait and the reply is
                        // not read.
                        writePacket(getWriteFlashCommand(flashLayout[5]*0x1000, (short)2, subcommand),false);
                        GPSdata.transferText.setText("FIRMWARE_UPDATING " + Integer.toHexString(subcommand[0]) +"  "+subcommand[1]);
                    }
                }
            }catch(Exception e){
                return false;
            }
            System.out.println("updateFirmwareEX - First Part has been written");
            // Lowers the bar by 1000 only so that it shows the second phase still to come.
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getValue()-1000);//this is just for GUI
            GPSdata.transferText.setText("FIRMWARE_UPDATING");
            Thread.sleep(2000);
            // Only "02" and "00" watches poll here for the restart; other models go straight to
            // the reconnect loop below.
            if(watchVersion.equals(WATCH_VERSION_GPS2) || watchVersion.equals(WATCH_VERSION_GPS1)){
                System.out.println("updateFirmwareEX - GPS2 or GPS1 part");
                GPSdata.transferText.setText("FIRMWARE_UPDATING");
                //waiting until the watch answers again
                serialPort.notifyOnDataAvailable(false);
                boolean polling = true;
                while(polling){
                    writePacket(getReadFlashCommand(0x000000,readSize),false);
                    if(input.available()>4){
                        int available4 = input.available();
                        byte chunk4[] = new byte[available4];
                        input.read(chunk4, 0, available4);
                        if(isPacketValid(chunk4) && chunk4[4] == RESPONSE_READ_FLASH){
                            System.arraycopy(chunk4,5,data,0,available4-9);
                            polling = false;
                        }
                    }
                }
            }
            
        }
        // Up to 20 attempts 4 s apart, about 80 s in all, each closing the port and running
        // initialize again. It runs whether or not the first phase ran.
        int n = 20;
        initializeSuccessful = false;
        while(n-- > 0 && !initializeSuccessful){ //Wait 4 seconds after initializing for it to reset
            Thread.sleep(1000*4);
            if(!initializeSuccessful){
                System.out.println("Intialize, counter: " + n);
                close();
                    initializeSuccessful = initialize();
            }
        }
        if(initializeSuccessful){ //if now on
            GPSdata.transferText.setText("Uploading database to watch");
            System.out.println("Uploading database to watch");
            byte[] data = new byte[0x10];
            byte[] sector0 = new byte[0x060];
            GPSdata.transferProgressBar.setMinimum(0);
            GPSdata.transferProgressBar.setValue(0);
            GPSdata.transferProgressBar.setMaximum(0x1000*flashLayout[2] + (flashLayout[1]&0x000FFFFF));
            byte readSize = 0x0010;
            int  flashAddress = 96;
            writePacket(getReadFlashCommand(flashAddress,readSize));
            if(input.available()<=0)
            {
                return false;
            }
            int available = input.available();
            byte chunk[] = new byte[available];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH){
                return false;
            }
            // Here the 16 bytes read at 0x60 are copied into data.
            System.arraycopy(chunk,5,data,0,available-9);

            String version = new String(data);
            File DBFile;
            DBFile = new File(GPSdata.DBEXpath);//input from front UI whcih is GPSdata.DBEXpath
            if(DBFile == null) return true;
            // A raw wake-up byte; an IOException here leaves the method.
            output.write(REQUEST_WAKE_UP); //does that duplicate/extra?
            if(!unprotectFlash()){
                return false;
            }
            int dblength = (int) DBFile.length();
            // The database buffer is flashLayout[2] sectors, at least as many as the loop below
            // writes.
            byte[] dbcopysector = new byte[0x1000*flashLayout[2]];
            FileInputStream fis = new FileInputStream(DBFile);
            fis.read(dbcopysector);
            for(long i = DBFile.length(); i<dblength; i++){
                dbcopysector[(int)i]=(byte)0xFF;
            }
            int dbcheckSum = 0;
            for(byte b : dbcopysector){
                dbcheckSum += (b & 0xff);
                dbcheckSum &= 0xffff;
            }
            fis.close();

            byte subcommand1[] = new byte[2];
            subcommand1[0] = (byte)(dbcheckSum & 0xFF);
            subcommand1[1] = (byte)((dbcheckSum & 0xFF00)>>8);
            int dbSectorsWritten =0;
            int dbsend = 0;
            // Addr runs from flashLayout[6] up to flashLayout[7] in 4 KiB steps, which is never more sectors
            // than the flashLayout[2]-sector buffer holds. From 0x129000 to 0x1EE000 is 0xC5 sectors
            // against 0xEB for "02"/"03", and from 0x141000 to 0x1EE000 is 0xAD against 0xAE for
            // "00".
            for(int Addr = flashLayout[6]; Addr<flashLayout[7]; Addr+=0x1000){
                byte[] epoData = new byte[0x1000];
                double calcount = (double)dbsend/dbcopysector.length*100;
                calcount *= 0.75;
                int counter = 25 + (int)calcount;
                System.arraycopy(dbcopysector,dbsend,epoData,0,0x1000);//dbsend is the current offset in the database data
                // Each sector is erased and written through writeSector; any failure ends the
                // update with false.
                if(!writeSector(Addr,epoData)) return false;
                // Progress is flashLayout[1] plus the bytes written, matching a maximum of flashLayout[1]
                // plus the database buffer size.
                GPSdata.transferProgressBar.setValue(0x1000*dbSectorsWritten++ + (flashLayout[1]&0x000FFFFF));
                dbsend = dbsend+0x1000;
            }
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());//this is just for GUI, as all DB has been downloaded
            System.out.println("Write checksum before");
            // Only "04" writes the first-phase firmware checksum here, and it does not wait for
            // the reply.
            if(watchVersion.equals(WATCH_VERSION_GPS4)){
                byte subcommand2[] = new byte[2];
                subcommand2[0] = (byte)(checkSum & 0xFF);
                subcommand2[1] = (byte)((checkSum & 0xFF00)>>8);
                // On "04" watches the first-phase firmware checksum is written only after the
                // database, at GPS3_EM_FW_CHECKSUM_SECTOR, which is flashLayout[0] for that model.
                writePacket(getWriteFlashCommand(GPS3_EM_FW_CHECKSUM_SECTOR, (short)2, subcommand2),false);
            }
            
            // A second reconnect wait like the one above. Its result does not change success,
            // which is set to true after it.
            n = 20;
            initializeSuccessful = false;
            while(n-- > 0 && !initializeSuccessful){ //Wait 4 seconds after initializing for it to reset
                Thread.sleep(4000);
                if(!initializeSuccessful){
                    System.out.println("Intialize, counter: " + n);
                    close();
                    initializeSuccessful = initialize();
                }
            }
            GPSdata.transferText.setText("Firmware Update complete");
            success = true;
        }
        System.out.println("Update has been finished, success: " + success);
        return success;
    }

    /**
     * Pads the file at BLEpath with 0xFF to 0x40000 bytes and writes it from 0x2000. Its 16-bit
     * sum then goes to 0x042000, the first address after 0x2000 + 0x40000, and the method polls
     * until the watch answers again, for about 80 s at most.
     */
    private boolean updateBLEEX() throws InterruptedException, IOException{
        boolean success = false;
        System.out.println("Intialize called FIRST time");
        boolean initializeSuccessful = initialize();
        if( !initializeSuccessful){
            System.out.println("Intialize called SECOND time");
            close();
            initializeSuccessful = initialize();
        }
        if(initializeSuccessful){
            System.out.println("GPS3 updateBLEEX - path: " + GPSdata.FWaddress);
            byte[] data = new byte[0x10];
            byte[] sector0 = new byte[0x060];
            GPSdata.transferProgressBar.setMinimum(0x0ae000); //progress bar limitation set 
            GPSdata.transferProgressBar.setMaximum(0x0f1000); //progress bar limitation set 
            byte readSize = 0x0010;
            int flashAddress = 96;
            // The same 16-byte liveness read at 0x60 as the firmware update; here its payload is
            // copied.
            writePacket(getReadFlashCommand(flashAddress,readSize));
            if(input.available()>0){
                int available = input.available();
                byte chunk[] = new byte[available];
                input.read(chunk, 0, available);
                if(!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH){
                    return false;
                }
                System.arraycopy(chunk,5,data,0,available-9);
            }else return false;
            String version = new String(data);
            String ftpIndexFile = GPSdata.FWaddress;
            FtpFirmwareHandler ftp = new FtpFirmwareHandler(dataTransferDialog);
            GPSdata.transferText.setText("File Loading");
            
            // A raw wake-up byte before the program-update request.
            output.write(REQUEST_WAKE_UP);//Force device to Wake Up
            File firmwareFile;
            firmwareFile = new File(GPSdata.BLEpath);//input from front UI whcih is GPSdata.BLEpath
            if(firmwareFile == null) return true;
            // As in the firmware update, a valid reply with another command aborts, and
            // unprotection is requested only when a reply arrived.
            writePacket(getProgramUpdateCommand());
            if(input.available()>0){
                int available = input.available();
                byte chunk[] = new byte[available];
                input.read(chunk, 0, available);
                if(isPacketValid(chunk) && chunk[4] != RESPONSE_PROGRAM_UPDATE){
                    return false;
                }
                if(!unprotectFlash()){
                    return false;
                }
            }
            byte[] data2 = new byte[0x40000];
            try{
                FileInputStream fis = new FileInputStream(firmwareFile);//Just re-write the flash
                fis.read(data2);
                for(long i = firmwareFile.length(); i<0x040000; i++){
                    data2[(int)i]=(byte)0xFF; //fill the rest of the area
                }
                int checkSum=0;
                // Erases the sector at 0x2000 and sleeps 4 s before checking for the
                // acknowledgment.
                writePacket(getEraseFlashCommand(0x002000));//erase sector before write
                Thread.sleep(4000); //it needs longer time to erase flash
                if(input.available()<=0)
                {
                    return false;
                }
                int available = input.available();
                byte chunk[] = new byte[available];
                input.read(chunk, 0, available);
                if(!isPacketValid(chunk) || chunk[4] != RESPONSE_ERASE_FLASH){
                    return false;
                }
                
                // 16-bit sum over the padded 0x40000-byte buffer, sent little-endian as the
                // checksum below.
                for(byte a : data2){
                    checkSum += (a & 0xff);
                    checkSum &= 0xffff;
                }
                if(!FWwriteSector(0x002000,data2,false)){ //we don't need erase, it is already erased flash in code above
                        fis.close();
                        return false;
                }
                fis.close();
                byte subcommand[] = new byte[2];
                subcommand[0] = (byte)(checkSum & 0xFF);
                subcommand[1] = (byte)((checkSum & 0xFF00)>>8);
                GPSdata.transferText.setText("BLE_UPDATING");
                // Written without waiting, and the reply is not read.
                writePacket(getWriteFlashCommand(0x042000, (short)2, subcommand),false);
                
            }catch(Exception e){
                return false;
            }
            GPSdata.transferText.setText("FIRMWARE_UPDATING");
            data = new byte[0x1000];
            // The poll below reads 64 bytes from address 0 into a 4 KiB buffer.
            readSize = 0x0040;
            flashAddress = 0;
            Thread.sleep(2000);
            serialPort.notifyOnDataAvailable(false);
            boolean polling = true;
            // Same restart poll as in updateFirmwareEX, with a one-second pause between reads; it
            // fails after 80 tries (about 80 s, as long as the firmware update's port re-open).
            int tries = 80;
            while(polling && tries-- > 0){
                writePacket(getReadFlashCommand(0x000000,readSize),false);
                if(input.available()>4){
                    int available = input.available();
                    byte chunk[] = new byte[available];
                    input.read(chunk, 0, available);
                    if(isPacketValid(chunk) && chunk[4] == RESPONSE_READ_FLASH){
                        System.arraycopy(chunk,5,data,0,available-9);
                        polling = false;
                    }
                }
                // The one-second pause makes the 80 tries last about 80 s.
                Thread.sleep(1000);
            }
            if(polling) return false;
            GPSdata.transferText.setText("BLE Update complete");
            GPSdata.transferProgressBar.setValue(GPSdata.transferProgressBar.getMaximum());
            GPSdata.transferText.setText("BLE Update complete");
            
            success = true;
        }
        return success;
    }
    
    /**
     * SwingWorker default method executed in background
     * @return true if operation was successful and false if not
     * @throws Exception
     */
    @Override
    protected Object doInBackground() throws Exception
    {
        boolean success = false;
        try{
            // Only the chosen type's branch runs. An exception in any of these branches is logged,
            // sets "Exception Error" and returns true, so done shows no "Communication Error".
            if(connectionType == TransferType.SESSIONS){   
                success = startTransfer();	 
            }else if(connectionType == TransferType.READ_SETTINGS){
                success = readWatchSettings();
            }else if(connectionType == TransferType.UPDATE_TIME){
                success = UpdateTime();
            }else if(connectionType == TransferType.DELETE_WK){
                success = deleteWorkouts(true);
            }else if(connectionType == TransferType.FAST_READ){
                success = readeasyversion();
            }else if(connectionType == TransferType.SELECTED_READ){
                success = readselected();
            }else if(connectionType == TransferType.WRITE_SETTINGS){
                success = writeWatchSettings();
            }else if(connectionType == TransferType.UPDATE_FIRMWARE){
                success = updateFirmware();
            }else if(connectionType == TransferType.READ_PATHS){
                success = readWatchPaths();
                if(success){
                    GPSdata.transferText.setText("Transfer Complete");
                }
            }else if(connectionType == TransferType.WRITE_PATHS){
                success = writeWatchPaths();
                if(success){
                    GPSdata.transferText.setText("Transfer Complete");
                }
            }else if(connectionType == TransferType.UPDATE_FIRMWARE_EX){
                success = updateFirmwareEX();
            }else if(connectionType == TransferType.UPDATE_BLE_EX){
                success = updateBLEEX();
            }else if(connectionType == TransferType.READ_SELECTED_SAVE_IN_GPSDATA){
                success = selectedobject();
            }else if(connectionType == TransferType.READ_ALL_SAVE_IN_GPSDATA){
                success = allobject();
            }else if(connectionType == TransferType.CHECK_FIRMWARE_UPDATE){
                success = checkFirmwareUpdate();
            }
        }catch (Exception e){
            e.printStackTrace();
            GPSdata.transferText.setText("Exception Error");
            return true;
        }
        // The two AGPS updates run outside the try, so their exceptions reach get() in done as an
        // ExecutionException.
        if(connectionType == TransferType.UPDATE_AGPS_EX){
            success = updateAgpsEX();
        }else if(connectionType == TransferType.UPDATE_AGPS){
            success = updateAgps();
        }

        return success;
    }
    /**
     * SwingWorker method invoked after the main method (doInBackground()) is finished
     */
    @Override
    protected void done() 
    {
        // get() on a cancelled worker throws CancellationException, so a cancelled worker only
        // closes the port here.
        if (isCancelled())
        {
            close();
            return;
        }
        
        try {
            Object success = get();
            // The boxed Boolean result equals false only for an operation that returned false.
            if (success.equals(false))
            {
                GPSdata.transferText.setText("Communication Error");
            }
        } catch (InterruptedException ex) {        
            Logger.getLogger(WatchConnectionSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex) {
            Logger.getLogger(WatchConnectionSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Set after any result so waiting code can see the worker has finished; the port is closed
        // last.
        GPSdata.changed = true;
        close();
    }
    
    /**
     * Reads the 32-byte name slot at 0x600+i*32 in one request, 0x660 for slot 3. It returns the
     * 32 bytes as text, NULs included, or null when no valid reply arrives.
     */
    private String getPathName(int i) throws IOException{
        writePacket(getReadFlashCommand(0x600+i*32, (byte)32));
        byte chunk[];
        int available;
        byte[] name = new byte[32];
        if(input.available()>0)
        {  
            available = input.available();
            chunk = new byte[available];
            input.read(chunk, 0, available);
            if(!isPacketValid(chunk) || chunk[4] != RESPONSE_READ_FLASH){
                return null;
            }
            System.arraycopy(chunk, 5, name, 0, available-9);
            return (new String(name));
        }else{ 
            return null;
        }
    }
    /**
     * Reads waypointSize records of 24 bytes each from the slot's start address, one readFlash per
     * point, and passes the list to PathCreator to write the named file. Any failed read returns
     * false before a file is created.
     */
    private boolean retrievePaths(String filename, int pathNumber, byte waypointSize) throws IOException
    {
        int baseAddress = GPSdata.FLASH_ADDRESS_WAYPOINT_START[pathNumber];
        int addr = baseAddress;
        byte[] data;
        ArrayList<PthPoint> waypoints = new ArrayList<>();
        for(int i = 0; i < waypointSize; i++)
        {       
            // 24 is below 80, so each point is one single-packet request.
            data = readFlash(addr,24);
            if(data == null) return false;

            waypoints.add(new PthPoint(data));

            addr += 24;
        }
        return new PathCreator(false, null, filename).createPathStream(waypoints);
    } 
 }
