package welvatro.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import welvatro.Monitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A client connection to a Bluetooth printer over RFCOMM (Serial Port Profile).
 */
public class Connection_Bluetooth extends ConnectionBase {
  /** The well-known Serial Port Profile service UUID. */
  private static final UUID SPP_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

  private final BluetoothDevice m_Device;
  private BluetoothSocket m_Socket = null;
  private InputStream m_StreamRead = null;
  private OutputStream m_StreamWrite = null;

  private Connection_Bluetooth( String address ) {
    super( false );
    // Throws for an address the adapter does not accept, or when the device has no Bluetooth.
    this.m_Device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( address );
  }

  /**
   * Factory method for creating a new client connection.
   *
   * @param address Bluetooth address of the printer, e.g. "00:11:22:AA:BB:CC".
   * @return Connection_Bluetooth client connection, not yet opened.
   */
  public static Connection_Bluetooth createClient( String address ) {
    return new Connection_Bluetooth( address );
  }

  @Override
  public boolean getHasData() {
    boolean rslt = false;
    try {
      if (this.m_StreamRead.available() > 0)
        rslt = true;
    }
    catch (Exception invalid) {
      // no data available or stream is closed.
    }
    return rslt;
  }

  @Override
  protected boolean innerOpen() throws IOException {
    this.m_Socket = this.m_Device.createRfcommSocketToServiceRecord( SPP_UUID );
    try {
      this.m_Socket.connect();
      this.m_StreamRead = this.m_Socket.getInputStream();
      this.m_StreamWrite = this.m_Socket.getOutputStream();
    }
    catch( IOException e ) {
      try { this.m_Socket.close(); } catch( IOException ign ) {/*Ignore*/}
      throw e;
    }
    this.m_IsOpen = true;
    this.m_IsActive = this.m_IsOpen;
    return this.m_IsOpen;
  }

  /**
   * Closes this connection; a full close makes one attempt, otherwise it waits for the lock.
   */
  @Override
  public void close( boolean full ) {
    if (Monitor.tryEnter( this.m_LockGeneral, full ? 0L : Integer.MAX_VALUE )) {
      try {
        if( this.getIsOpen() ) {
          this.closeBase( full );
          // Closing the socket also closes its streams.
          this.m_Socket.close();
        }
      }
      catch( Exception ign ) {/*Ignore*/}
      finally {
        this.m_IsOpen = false;
        this.m_IsActive = this.m_IsOpen;
        Monitor.exit( this.m_LockGeneral );
      }
    }
  }

  @Override
  protected int innerRead( byte[] buf ) throws IOException {
    return this.m_StreamRead.read( buf );
  }

  @Override
  protected void innerWrite( byte[] buf ) throws IOException {
    this.m_StreamWrite.write( buf );
    this.m_StreamWrite.flush();
  }

  /**
   * Client mode only, so there is nothing to listen for.
   *
   * @return Always false.
   */
  @Override
  protected boolean innerListen() {
    return false;
  }

  @Override
  public String configSummary() {
    return "Bluetooth (Client)";
  }

  @Override
  public String configCompact() {
    return this.m_Device.getAddress();
  }

  @Override
  public String configDetail() {
    return "Bluetooth Client Settings" +
           "\r\n" +
           "Address: " + this.m_Device.getAddress();
  }
}
