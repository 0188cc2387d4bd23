// Stand-in for jSerialComm's SerialPortEvent (the serial-port library): handed to the listener,
// never inspected by the worker. See SerialPort.
package com.fazecast.jSerialComm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject
{
    public SerialPortEvent(SerialPort comPort, int serialEventType)
    {
        super(comPort);
    }
}
