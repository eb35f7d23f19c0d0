package welvatro.connection;

import welvatro.Monitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A connection using a UDP communications
 */
public class Connection_UDP extends ConnectionBase {
  /**
   * Kept open across reconnects in server mode so the port stays bound; only close() with
   * m_Reconnecting false releases it.
   */
  private ServerSocket m_UdpListener = null;
  private Socket m_UdpClient = null;
  private DataInputStream m_StreamRead = null;
  private DataOutputStream m_StreamWrite = null;

  private String m_Address = "127.0.0.1";
  private int m_Port = 515;

  /**
   * Initializes a new instance of the Connection_UDP class
   * @param serverMode True to run in server mode; false to run in client mode.
   * @param address When in client mode, the address of the UDP host printer.
   * @param port Port number to use.
   */
  public Connection_UDP(boolean serverMode, String address, int port ) {
    // In server mode the address is not used; createServer passes an empty string.
    super( serverMode );
    this.m_Port = port;
    this.m_Address = address;
  }

  /**
   * Gets the string represntation of the remote end of the connection.
   *
   * @return String representation of remote end.
   */
  public String getRemoteEnd() {
    // Reports "-none-" until a client socket exists and again after close() clears it.
    if (this.m_UdpClient == null)
      return "-none-";
    else
      return this.m_UdpClient.getRemoteSocketAddress().toString();
  }

  /**
   * Factory method for creating a new client connection.
   *
   * @param address String representation of this client's UDP host.
   * @param port Port number to use.
   * @return Connection_UDP client connection.
   */
  public static Connection_UDP createClient( String address, int port ){
    return new Connection_UDP( false,address, port );
  }

  /**
   * Factory method for creating a new server connection.
   *
   * @param port Port number for this server to use.
   * @return Connection_UDP server connection.
   */
  public static Connection_UDP createServer( int port ){
    return new Connection_UDP( true, "", port );
  }

  /**
   * Returns whether this connection has data available to read.
   *
   * @return True if this connection is opened and has data available.
   */
  @Override
  public boolean getHasData() {
    boolean rslt = false;
    try {
      // A null stream (never opened or already closed) throws here and is reported as no data.
      if (this.m_StreamRead.available() > 0)
        rslt = true;
    }
    catch (Exception invalid) {
      // no data available or stream is closed.
    }
    return rslt;
  }

  /**
   * Opens this connection.
   *
   * @return True if the connection was opened successfully; false if the
   *         connection could not be opened.
   * @throws IOException
   */
  @Override
  public boolean innerOpen() throws IOException {
    if (this.getIsServerMode()) {
      //// UDP SERVER
      if( !this.m_Reconnecting )
        this.m_UdpListener = new ServerSocket( this.m_Port );
      // Server mode only marks the connection open; the client socket and streams are set later by
      // innerListen().
      this.m_IsOpen = true;
    }
    else {
      //// UDP CLIENT
      this.m_UdpClient = new Socket( this.m_Address, this.m_Port, false );
      try {
        this.m_StreamRead = new DataInputStream( this.m_UdpClient.getInputStream() );
        this.m_StreamWrite = new DataOutputStream( this.m_UdpClient.getOutputStream() );
      }
      catch( IOException ex ) {
        try { this.m_UdpClient.close(); }
        catch( Exception ign ) {}
        this.m_UdpClient = null;
        this.m_StreamRead = null;
        throw ex;
      }
      if (this.m_StreamRead != null)
        this.m_IsOpen = true;
      else
        this.m_IsOpen = false;
      // In client mode the connection is active as soon as it is open.
      this.m_IsActive = this.m_IsOpen;
    }
    return this.m_IsOpen;
  }

  /**
   * Closes this connection.
   */
  @Override
  public void close( boolean full ) {
    int wait = 0;

    // Full close makes one attempt; otherwise the wait budget allows retries for up to
    // Integer.MAX_VALUE ms.
    if (full)
      wait = 0;
    else
      wait = Integer.MAX_VALUE;

    // Always try at least once; when not full, keep retrying every 100 ms
    do {
      // The lock is tried without blocking so that a busy lock leads to the retry branch below.
      if (Monitor.tryEnter(this.m_LockGeneral, 0L)) {
        try {
          //// CLOSE
          if( this.getIsOpen() ) {
            this.closeBase( full );
            // Each resource is closed in its own try so that one failure does not stop the rest
            // from being released.
            try {
              if( this.m_StreamRead != null )
                this.m_StreamRead.close();
            }
            catch( Exception ign ) {}
            try {
              if( this.m_StreamWrite != null )
                this.m_StreamWrite.close();
            }
            catch( Exception ign ) {}
            try {
              if (this.m_UdpClient != null)
                this.m_UdpClient.close();
            }
            catch( Exception ign ) {}
            try {
              if( !this.m_Reconnecting && this.m_UdpListener != null )
                this.m_UdpListener.close();
            }
            catch( Exception ign ) {}
            // Clearing the fields makes getRemoteEnd() return "-none-" and getHasData() return
            // false.
            this.m_StreamRead = null;
            this.m_StreamWrite = null;
            this.m_UdpClient = null;
            if( !this.m_Reconnecting )
              this.m_UdpListener = null;

            this.m_IsOpen = false;
            this.m_IsActive = this.m_IsOpen;
          }
        }
        catch ( Exception ex ){/*Ignore*/}
        finally {
          Monitor.exit( this.m_LockGeneral );
          // Ends the loop once the lock has been held, whether or not the close succeeded.
          wait = 0;
        }
      }
      else {
        // With a full close, wait drops to -100, so a busy lock means this call closes nothing.
        wait -= 100;
        if (wait > 0) {
          try { Thread.sleep( 100 ); }
          catch (Exception ign) { }
        }
      }
    } while (wait > 0);
  }

  /**
   * Reads incoming data from this connection.
   *
   * @param buf Buffer into which the data is read.
   * @return The total number of bytes read into the buffer, or -1 if there is
   *         no more data because the end of the stream has been reached.
   * @throws IOException
   */
  @Override
  public int innerRead( byte[] buf ) throws IOException {
    // May fill fewer bytes than buf.length; the caller must use the returned count.
    return this.m_StreamRead.read( buf );
  }

  /**
   * Writes a single data buffer to this connection.
   *
   * @param buf Buffer to be written.
   * @throws IOException
   */
  @Override
  public void innerWrite( byte[] buf ) throws IOException {
    this.m_StreamWrite.write( buf );
    // Flushing sends the buffer right away instead of holding it in the output stream.
    this.m_StreamWrite.flush();
  }

  /**
   * Server mode only; listens for a connection
   *
   * @return Boolean indicating if the connection occurred.
   */
  @Override
  public boolean innerListen() {
    boolean conn = false;
    try {
      // Blocks until a client connects; any failure, such as a closed or null listener, returns
      // false.
      m_UdpClient = this.m_UdpListener.accept();
      this.m_StreamRead = new DataInputStream( this.m_UdpClient.getInputStream() );
      this.m_StreamWrite = new DataOutputStream( this.m_UdpClient.getOutputStream() );
      conn = true;
    }
    catch ( Exception ex ){/*Ignore*/}
    return conn;
  }

  /**
   * Gets a string describing the configuration.
   * @return String representation of the configuration.
   */
  @Override
  public String configSummary() {
    return "UDP " + (this.getIsServerMode() ? "(Server)" : "(Client)");
  }

  /**
   * Gets a compact string describing the configuration.
   * @return Compact string representation of the configuration.
   */
  @Override
  public String configCompact() {
    // Requires a connected client socket.
    return this.m_UdpClient.getRemoteSocketAddress() + ": " + this.m_UdpClient.getPort();
  }

  /**
   * Gets a detailed string describing the configuration.
   * @return Detailed string representation of the configuration.
   */
  @Override
  public String configDetail() {
    String rslt = "";
    // Returns an empty string when the mode is neither server nor client.
    if (this.getIsServerMode())
      rslt = "UDP Server Settings" +
             "\r\n" +
             "   Port: " + this.m_Port;
    else if (this.getIsClientMode())
      rslt = "UDP Client Settings" +
             "\r\n" +
             "Target IP: " + this.m_UdpClient.getRemoteSocketAddress() +
             "\r\n" +
             "Port: " + this.m_UdpClient.getPort();
    return rslt;
  }

}
