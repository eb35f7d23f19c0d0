package welvatro.connection;

import welvatro.Monitor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the printer connections: keeps the open and active state and the general lock, and
 * reads and writes through the inner methods of the concrete connection while holding that lock.
 */
public abstract class ConnectionBase {
  /** Held during every read, write and close. */
  protected final ReentrantLock m_LockGeneral = new ReentrantLock();
  protected boolean m_IsOpen = false;
  /** True once data can flow: when open in client mode, after a client connected in server mode. */
  protected boolean m_IsActive = false;
  /** True after a close that was not full, so that server resources are kept for the next open. */
  protected boolean m_Reconnecting = false;
  private final boolean m_IsServerMode;

  /**
   * @param serverMode True to run in server mode; false to run in client mode.
   */
  protected ConnectionBase( boolean serverMode ) {
    this.m_IsServerMode = serverMode;
  }

  public boolean getIsOpen() {
    return this.m_IsOpen;
  }

  public boolean getIsServerMode() {
    return this.m_IsServerMode;
  }

  public boolean getIsClientMode() {
    return !this.m_IsServerMode;
  }

  /**
   * Opens this connection; in server mode this then waits for a client to connect.
   *
   * @return True if the connection was opened.
   * @throws IOException
   */
  public boolean open() throws IOException {
    if( this.innerOpen() && this.getIsServerMode() )
      this.m_IsActive = this.innerListen();
    return this.m_IsOpen;
  }

  /**
   * Sets that this connection is closing; true closes it fully.
   *
   * @param closing True to close this connection.
   */
  public void setIsClosing( boolean closing ) {
    if( closing )
      this.close( true );
  }

  /**
   * Base part of close(); called by the concrete connection while it holds the lock. A close that
   * is not full is a reconnect.
   *
   * @param full True for a full close.
   */
  protected void closeBase( boolean full ) {
    this.m_Reconnecting = !full;
  }

  /**
   * Writes a buffer to this connection. A write error is printed, not thrown.
   *
   * @param buf Buffer to be written.
   */
  public void write( byte[] buf ) {
    if( Monitor.tryEnter( this.m_LockGeneral, Long.MAX_VALUE ) ) {
      try {
        this.innerWrite( buf );
      }
      catch( IOException ex ) {
        ex.printStackTrace();
      }
      finally {
        Monitor.exit( this.m_LockGeneral );
      }
    }
  }

  /**
   * Writes a text (one byte per character) to this connection.
   *
   * @param text Text to be written.
   */
  public void write( String text ) {
    this.write( text.getBytes( StandardCharsets.ISO_8859_1 ) );
  }

  /**
   * Discards all data that is waiting to be read.
   */
  public void clearReadBuffer() {
    this.read( null, 0 );
  }

  /**
   * Reads text until it contains the terminator or the timeout has passed; with a null terminator
   * it reads only the data already waiting.
   *
   * @param terminator Text that ends the read.
   * @param timeoutMs Maximum time to read, in milliseconds.
   * @return The text read; incomplete when the timeout passed first.
   */
  public String read( String terminator, int timeoutMs ) {
    StringBuilder rslt = new StringBuilder();
    byte[] buf = new byte[256];
    long end = System.currentTimeMillis() + timeoutMs;
    if( Monitor.tryEnter( this.m_LockGeneral, timeoutMs ) ) {
      try {
        while( terminator == null ? this.getHasData()
                                  : ( rslt.indexOf( terminator ) == -1 && System.currentTimeMillis() < end ) ) {
          if( this.getHasData() )
            rslt.append( new String( buf, 0, this.innerRead( buf ), StandardCharsets.ISO_8859_1 ) );
          else
            Thread.sleep( 10 );
        }
      }
      catch( InterruptedException ex ) {
        Thread.currentThread().interrupt();
      }
      catch( IOException ex ) {
        ex.printStackTrace();
      }
      catch( Exception ign ) {/*Ignore*/}
      finally {
        Monitor.exit( this.m_LockGeneral );
      }
    }
    return rslt.toString();
  }

  public abstract boolean getHasData();

  protected abstract boolean innerOpen() throws IOException;

  public abstract void close( boolean full );

  protected abstract int innerRead( byte[] buf ) throws IOException;

  protected abstract void innerWrite( byte[] buf ) throws IOException;

  /**
   * Server mode only; waits for a client to connect.
   *
   * @return True if a client connected.
   */
  protected abstract boolean innerListen();

  public abstract String configSummary();

  public abstract String configCompact();

  public abstract String configDetail();
}
