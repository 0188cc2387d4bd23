/*
 * Finds the serial ports of attached watch adapters and returns their system port names in the
 * order the library lists them. It matches two vendor/product ID pairs first, and only when
 * nothing matches does it fall back to a case-insensitive text search of each port's descriptions.
 */
package com.gardenia.gpsmastersdk.WatchCommunication;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.List;

public class Utility {

    // CP210x
    private static final int VID_10C4 = 0x10C4;
    private static final int PID_EA60 = 0xEA60;

    // Other supported USB serial device
    private static final int VID_1915 = 0x1915;
    private static final int PID_520D = 0x520D;

    // Get COM Ports
    public static List<String> getAvailableCOMPorts() {
        List<String> availableCOMPorts = new ArrayList<>();
        SerialPort[] ports = SerialPort.getCommPorts();

        // First, try exact VID/PID matching
        for (SerialPort port : ports) {
            int vid = port.getVendorID();
            int pid = port.getProductID();

            // Either pair adds the same way, so the list can hold adapters of both kinds.
            if (vid == VID_1915 && pid == PID_520D) {
                availableCOMPorts.add(port.getSystemPortName());
            } else if (vid == VID_10C4 && pid == PID_EA60) {
                availableCOMPorts.add(port.getSystemPortName());
            }
        }

        // If no exact matches found, try contains matching as fallback
        if (availableCOMPorts.isEmpty()) {
            for (SerialPort port : ports) {
                // Lowercasing lets "Silicon Labs" or "CP210x" match the lowercase needles; the
                // bare ID strings are searched only in the port description.
                String portDesc = port.getPortDescription().toLowerCase();
                String descriptiveName = port.getDescriptivePortName().toLowerCase();

                if (portDesc.contains("cp210") ||
                        portDesc.contains("silicon labs") ||
                        descriptiveName.contains("cp210") ||
                        descriptiveName.contains("silicon labs") ||
                        portDesc.contains("10c4") ||
                        portDesc.contains("1915")) {
                    availableCOMPorts.add(port.getSystemPortName());
                }
            }
        }

        return availableCOMPorts;
    }
}
