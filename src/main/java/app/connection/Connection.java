/*
 * One eagerly created instance is shared through getInstance; its public socket field can be read
 * or replaced by any caller, and nothing here opens, checks or closes it.
 */
package app.connection;

import android.bluetooth.BluetoothSocket;

/**
 * The one Bluetooth connection shared by all screens: the device list sets the socket, the
 * interaction screen and its channel read it.
 */
public class Connection {

  private static final Connection instance = new Connection();

  public BluetoothSocket socket;
  private String deviceName;

  public static Connection getInstance() {
    return instance;
  }

  public void setDeviceName(String name) {
    deviceName = name;
  }

  public String getDeviceName() {
    return deviceName;
  }
}
