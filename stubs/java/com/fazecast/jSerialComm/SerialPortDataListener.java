// Stand-in for jSerialComm's SerialPortDataListener (the serial-port library): the members the
// watch worker implements. See SerialPort.
package com.fazecast.jSerialComm;

import java.util.EventListener;

public interface SerialPortDataListener extends EventListener
{
    int getListeningEvents();

    void serialEvent(SerialPortEvent event);
}
