/*
 * Connects to a SOCKS5 proxy and performs the handshake for a TCP CONNECT or a UDP ASSOCIATE
 * request, reporting through listener callbacks. The constructor connects and sends the greeting.
 * One-shot timer tasks then poll the input every 10 ms: NegotiateTask checks the method reply and
 * sends the credentials, AuthDataTask checks that reply and sends the request, and ConnectionTask
 * reads the final reply. Each step replaces the shared timer t before scheduling the next, so the
 * steps run in order on timer threads after the constructor returns. A TCP success calls
 * onSocketReady; a UDP success reports the relay and starts keep-alives.
 */
package pl.fenvovex.radio.camerastreaming.socks5;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class Socks5Socket extends Socket implements Socks5Interface {
  /**
   * These static fields hide the interface constants of the same names, so CONN_TYPE_TCP inside
   * this class refers to them.
   */
  public static byte CONN_TYPE_TCP  = 1;
  public static byte CONN_TYPE_UDP  = 3;
  protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
  private byte connectionType = CONN_TYPE_TCP;
  private DataInputStream in;
  private DataOutputStream out;
  private BufferedReader dReader;
  private BufferedWriter dWriter;
  private String _login, _pass, _connIp;
  private int _connPort;
  private onSocketReadyListener _monSocketReady;
  private onSocketErrorListener _monSocketError;
  private onUDPRelayReadyListener _monUDPRelayReady;
  private Socks5Connection sConnection;

  public Socks5Socket() throws IOException {
    super();
  }

  /**
   * The superclass constructor already connects to the proxy; the handshake finishes later on
   * timer threads, so callers must wait for a listener callback before using the socket.
   */
  public Socks5Socket(Socks5Connection sc, byte authType, onSocketReadyListener socketReady, onSocketErrorListener socketError) throws IOException {
    super(sc.getProxyHost(), sc.getProxyPort());
    // Blocking reads time out after 5 s; in ConnectionTask a timeout arrives as an IOException and
    // becomes ERROR_INVALID_DSTCONN.
    setSoTimeout(5000);
    deb("Socks5Socket()");
    this.sConnection = sc;
    // The byte passed as authType is the SOCKS command that AuthDataTask sends, selecting a TCP
    // connect or a UDP associate.
    this.connectionType = authType;

    in = new DataInputStream(getInputStream());
    out = new DataOutputStream(getOutputStream());
    // The reader and writer wrap the same socket streams and are handed to onSocketReady;
    // handshake bytes go through in and out.
    dReader = new BufferedReader(new InputStreamReader(getInputStream()));
    dWriter = new BufferedWriter(new OutputStreamWriter(getOutputStream()));
    _monSocketReady = socketReady;
    _monSocketError = socketError;

    authorizeAndConnect();
  }

  public Socks5Socket(Socks5Connection sc, byte authType, onUDPRelayReadyListener monUDP, onSocketErrorListener socketError) throws IOException {
    super(sc.getProxyHost(), sc.getProxyPort());
    setSoTimeout(4000);
    deb("Socks5Socket()");
    this.sConnection = sc;
    this.connectionType = authType;

    in = new DataInputStream(getInputStream());
    out = new DataOutputStream(getOutputStream());
    dReader = new BufferedReader(new InputStreamReader(getInputStream()));
    dWriter = new BufferedWriter(new OutputStreamWriter(getOutputStream()));
      _monUDPRelayReady = monUDP;
    _monSocketError = socketError;

    authorizeAndConnect();
  }

  public void authorizeAndConnect() throws IOException {
    deb("authorizeAndConnect()");
    this.setKeepAlive(true);
    // Setup login & pass
    this._login = sConnection.getProxyUser();
    this._pass = sConnection.getProxyPass();
    this._connIp = sConnection.getDstHost();
    this._connPort = sConnection.getDstPort();

    // SOCKS5 greeting: version 5, one method offered, method 2 (username/password).
    byte[] negData = new byte[] { (byte)5, (byte)1, (byte)2 };
    out.write(negData);
    out.flush();
    t = new Timer();
    // Starts the polling chain; each task reschedules itself on a fresh Timer until bytes arrive.
    t.schedule(new NegotiateTask(), 10) ;

  }

  private Timer t;
  private Timer keepAliveTimer;
  private class NegotiateTask extends TimerTask {
    public void run() {
      deb("NegotiateTask.run()");
      try {
        int avail = in.available();
        if(avail < 1) {
          // Cancelling the current Timer from inside its own task ends that timer's thread; a new
          // Timer carries the retry.
          t.cancel();
          t = new Timer();
          t.schedule(new NegotiateTask(), 10);
          return;
        }
        byte response[] = new byte[avail];
        in.readFully(response);
        deb("response");
        deb(bytesToHex(response));

        // The proxy must answer version 5 with the username/password method; otherwise the chain
        // stops here and no later task is scheduled.
        if (response[0] != 5 || response[1] != 2) {
          onSocketError(ERROR_INVALID_SOCKS5);
        } else {
          // Auth
          byte[] loginBytes = _login.getBytes();
          // Sub-negotiation packet: version 1, login length, login, password length, password. A
          // 2-byte login and a 3-byte password give 8 bytes: 01 02 <login> 03 <password>.
          byte[] loginHeader = new byte[]{(byte) 1, (byte) loginBytes.length};
          byte[] passwordBytes = _pass.getBytes();
          byte[] passwordHeader = new byte[]{(byte) passwordBytes.length};
          byte[] auth = new byte[loginHeader.length + loginBytes.length + passwordHeader.length + passwordBytes.length];
          System.arraycopy(loginHeader, 0, auth, 0, loginHeader.length);
          System.arraycopy(loginBytes, 0, auth, loginHeader.length, loginBytes.length);
          System.arraycopy(passwordHeader, 0, auth, loginHeader.length + loginBytes.length, passwordHeader.length);
          System.arraycopy(passwordBytes, 0, auth, loginHeader.length + loginBytes.length + passwordHeader.length, passwordBytes.length);
          deb(bytesToHex(auth));
          out.write(auth);
          out.flush();
          deb("flushed");
          deb(bytesToHex(auth));
          t.cancel();
          t = new Timer();
          t.schedule(new AuthDataTask(), 10);

        }
      } catch (IOException e) {
        deb("error " + e.getMessage());
        e.printStackTrace();
      }
    }
  }
  private class AuthDataTask extends TimerTask {
    public void run() {
      deb("AuthDataTask.run()");
      try {
        int avail = in.available();
        if(avail < 1) {
          t.cancel();
          t = new Timer();
          t.schedule(new AuthDataTask(), 10);
          return;
        }
        byte[] response = new byte[avail];
        in.readFully(response);
        deb("response auth");
        deb(bytesToHex(response));
        // The second byte is the authentication status; 0 means accepted.
        if(response[1] != 0) {
          deb("ERROR_INVALID_AUTH");
          onSocketError(ERROR_INVALID_AUTH);
        } else {
          deb("_connIp > " + _connIp);
          int[] ip = new int[4];
          String[] ipp = _connIp.split("\\.");

          // resolve the host unless it is already a numeric IPv4 address
          if(ipp.length != 4 || !isNumeric(ipp[0]) || !isNumeric(ipp[1]) || !isNumeric(ipp[2]) || !isNumeric(ipp[3]) ) {
            // Host names are resolved here; an IPv6 result does not split into four parts and is
            // reported as ERROR_INVALID_DSTCONN below.
            InetAddress a = InetAddress.getByName(_connIp);
            _connIp = a.getHostAddress();
            ipp = _connIp.split("\\.");
          }

          if(ipp.length == 4) {
            ip[0] = Integer.valueOf(ipp[0]);
            ip[1] = Integer.valueOf(ipp[1]);
            ip[2] = Integer.valueOf(ipp[2]);
            ip[3] = Integer.valueOf(ipp[3]);

          byte[] req;
          if(connectionType == CONN_TYPE_TCP) {
              deb("_connIp " + _connIp);
              deb("_connPort " + _connPort);
            // Request: version 5, command, reserved 0, address type 1 (IPv4), four address bytes,
            // then the port high byte first, so port 8080 is sent as 0x1F 0x90.
            req = new byte[]{(byte)0x05, connectionType, (byte)0x00, (byte)0x01, (byte)ip[0], (byte)ip[1], (byte)ip[2], (byte)ip[3],((byte) (_connPort >> 8)), (byte)(_connPort)};
          }
          else {
              // get UDP relay ip & port
            req = new byte[]{(byte)0x05, connectionType, (byte)0x00, (byte)0x01, 0x00, 0x00,0x00, 0x00, 0x00, 0x00};
          }

          out.write(req);
          out.flush();
          t.cancel();
          t = new Timer();
          t.schedule(new ConnectionTask(), 10);
          }
          else {
              deb("ip len " + ipp.length);
              onSocketError(ERROR_INVALID_DSTCONN);
          }

        }


      } catch (UnknownHostException e) {
        deb("error " + e.getMessage());
        onSocketError(ERROR_INVALID_DSTCONN);
      } catch (IOException e) {
        deb("error " + e.getMessage());
        e.printStackTrace();
      }
    }
  }
  private class ConnectionTask extends TimerTask {
    public void run() {
      deb("ConnectionTask.run()");
      try {
        int avail = in.available();
        if(avail < 1) {
          t.cancel();
          t = new Timer();
          t.schedule(new ConnectionTask(), 10);
          return;
        }
        // Reply header: version, status, reserved byte, then the address type that decides how
        // many bytes follow.
        byte version = in.readByte();
        byte status = in.readByte();
        in.readByte();
        byte addressType = in.readByte();
        deb("version " + version);
        deb("status " + status);
        if(version != 5 || status != 0) {

          onSocketError(ERROR_INVALID_DSTCONN);
        }
        else {
          if(connectionType == CONN_TYPE_TCP) {
            // Skip the bound address and port that follow in the reply.
            in.readFully(new byte[addressType == 1 ? 6 : addressType == 3 ? (in.readByte() & 0xFF) + 2 : 18]);
            onSocketReady();
          }
          else {    // UDP relay address & port read
            InetAddress raddr = null;
            if(addressType == 1) {
              byte raddress[] = new byte[4];
              in.readFully(raddress);
              raddr = InetAddress.getByAddress(raddress);
            } else if(addressType == 3) {
              byte nameLength = in.readByte();
              int addressLength = (nameLength & 0xFF);
              byte raddress[] = new byte[addressLength];
              in.readFully(raddress);
              raddr = InetAddress.getByName(new String(raddress));
            } else {
              byte raddress[] = new byte[16];
              in.readFully(raddress);
              raddr = InetAddress.getByAddress(raddress);
            }
            short portHigh = in.readByte();
            short portLow = in.readByte();
            // readByte is signed, so masking restores each byte: 0x1F and 0x90 (read as -112) give
            // 0x1F00 | 0x90 = 8080.
            int rport = (portHigh << 8) & 0xFF00;
            rport |= portLow & 0x00FF;

            onUDPRelayReady(raddr, rport);

            // A UDP association lasts only while this TCP control connection stays open, hence the
            // keep-alive.
            scheduleKeepAlive();
          }
        }



      } catch (IOException e) {
        onSocketError(ERROR_INVALID_DSTCONN);
      }
    }
  }
  public static boolean isNumeric(String str){
    char[] chars = str.toCharArray();
    for(char c : chars){
      // An empty string has no characters and so counts as numeric; Character.isDigit also accepts
      // non-ASCII digits.
      if(!Character.isDigit(c)) return false;
    }
    return true;
  }

  private void scheduleKeepAlive() {
    if (keepAliveTimer != null) keepAliveTimer.cancel();
    keepAliveTimer = new Timer();
    // Reschedules itself after every successful write.
    keepAliveTimer.schedule(new KeepAliveTask(), 25);
  }

  private class KeepAliveTask extends TimerTask {
    public void run() {
      // send something to hold connection
      try {
        out.write(0);
        out.flush();
      } catch (IOException e) {
        // The first failed write ends the keep-alive, and the failure is not reported to any
        // listener.
        keepAliveTimer.cancel();
        return;
      }
      scheduleKeepAlive();
    }
  }
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      // Masking avoids sign extension; each byte becomes two uppercase hex digits, so {0x05,
      // (byte) 0xFF} gives "05FF".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }


  private void deb(String msg) {
  }

  /**
   * Callbacks run on timer threads, not the UI thread; a null listener means the event is dropped.
   */
  public void onSocketReady() {
    if(_monSocketReady!=null)
      _monSocketReady.onSocketReady(this, dReader, dWriter);
  }

  public void onSocketError(int errno) {
    if(_monSocketError != null)
      _monSocketError.onSocketError(errno);
  }

    public void onUDPRelayReady(InetAddress relayIp, int relayPort) {
        if(_monUDPRelayReady != null)
            _monUDPRelayReady.onUDPRelayReady(relayIp, relayPort);
    }

  public interface onSocketReadyListener {
    void onSocketReady(Socks5Socket s, BufferedReader reader, BufferedWriter writer);
  }

  public interface onSocketErrorListener {
    void onSocketError(int ERROR);
  }

    public interface onUDPRelayReadyListener {
        void onUDPRelayReady(InetAddress relayIp, int relayPort);
    }

}
