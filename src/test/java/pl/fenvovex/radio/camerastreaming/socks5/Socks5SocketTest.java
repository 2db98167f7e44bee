/*
 * Starts two loopback servers per test, a destination that queues the first line it reads and a
 * minimal SOCKS5 server, and drives Socks5Socket through them. The SOCKS5 server does the
 * greeting, the username and password check and an IPv4 CONNECT, then relays bytes both ways.
 * Socks5Socket reports success to its ready callback and failure to onSocketErrorListener; both
 * write into one results queue. tearDown closes both server sockets, which ends their accept
 * loops.
 */
package pl.fenvovex.radio.camerastreaming.socks5;

import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * The dormant camera tunnel: Socks5Socket reaches a destination through a SOCKS5 server with a
 * login (CONNECT) and sends to it, and reports a refused login. The SOCKS5 server and the destination are small
 * servers of this test on free loopback ports.
 */
public class Socks5SocketTest {

    private ServerSocket destination;
    private ServerSocket proxy;

    @After
    public void tearDown() throws IOException {
        proxy.close();
        destination.close();
    }

    @Test
    public void connectsThroughTheSocks5ServerWithItsLogin() throws Exception {
        // Capacity 1 because only one line is expected.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        destination = serve(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()),
                socket -> received.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine()));
        proxy = serve(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), Socks5SocketTest::socks5);

        // Shared by both runs and polled in order: the first run must give ready before the second
        // run's error is looked for.
        BlockingQueue<String> results = new ArrayBlockingQueue<>(2);
        Socks5Socket.onSocketErrorListener error = code -> results.add("error " + code);
        new Socks5Socket(new Socks5Connection("127.0.0.1", proxy.getLocalPort(), "user", "secret", "127.0.0.1", destination.getLocalPort()),
                Socks5Socket.CONN_TYPE_TCP, (socket, reader, writer) -> {
                    results.add("ready");
                    try {
                        writer.write("hello camera\n");
                        writer.flush();
                    } catch (IOException e) {
                        results.add(e.toString());
                    }
                }, error);
        // Each poll waits at most 5 seconds, so a stalled handshake fails the test instead of
        // hanging it.
        assertEquals("ready", results.poll(5, TimeUnit.SECONDS));
        assertEquals("hello camera", received.poll(5, TimeUnit.SECONDS));

        new Socks5Socket(new Socks5Connection("127.0.0.1", proxy.getLocalPort(), "user", "wrong", "127.0.0.1", destination.getLocalPort()),
                Socks5Socket.CONN_TYPE_TCP, (socket, reader, writer) -> results.add("ready"), error);
        // The wrong password gets a non-zero auth status from the server, which Socks5Socket
        // reports as ERROR_INVALID_AUTH.
        assertEquals("error " + Socks5Interface.ERROR_INVALID_AUTH, results.poll(5, TimeUnit.SECONDS));
    }

    /** A SOCKS5 server (RFC 1928/1929): username/password "user"/"secret", CONNECT to IPv4, then relays. */
    private static void socks5(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        // Three bytes: version, method count and one method, so the client must offer exactly one
        // method.
        byte[] greeting = new byte[2 + 1];
        in.readFully(greeting);
        // Answers version 5 and picks method 2, username and password.
        out.write(new byte[]{5, 2});
        // Skips the sub-negotiation version byte; the user and password that follow each come with
        // a one-byte length first.
        in.readByte();
        byte[] user = new byte[in.readUnsignedByte()];
        in.readFully(user);
        byte[] password = new byte[in.readUnsignedByte()];
        in.readFully(password);
        boolean accepted = "user".equals(new String(user)) && "secret".equals(new String(password));
        // Status 0 accepts and 1 refuses; on refusal the session ends before reading any request.
        out.write(new byte[]{1, (byte) (accepted ? 0 : 1)});
        if (!accepted) {
            return;
        }
        // Fixed at 10 bytes: version, command, reserved, address type, four IPv4 bytes and two
        // port bytes. A domain-name or IPv6 request would not fit this layout.
        byte[] request = new byte[10];
        in.readFully(request);
        byte[] address = {request[4], request[5], request[6], request[7]};
        // Big-endian port; the masks stop sign extension. For example, bytes 0x1F and 0x90 give
        // 8080.
        int port = ((request[8] & 0xFF) << 8) | (request[9] & 0xFF);
        Socket target = new Socket(InetAddress.getByAddress(address), port);
        // A success reply giving the loopback address and echoing the requested port.
        out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, request[8], request[9]});
        // The return direction runs on a daemon thread while this session thread relays forward,
        // so both directions flow at once.
        Thread back = new Thread(() -> relay(target, client));
        back.setDaemon(true);
        back.start();
        relay(client, target);
    }

    private static void relay(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[1024];
            // Copies until read returns -1 at end of stream; each chunk is flushed so the line
            // reaches the destination at once.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // one side went away
        }
    }

    private interface Handler {
        void handle(Socket socket) throws IOException;
    }

    /** Accepts connections on a daemon thread and hands each to the handler on its own thread. */
    private static ServerSocket serve(ServerSocket server, Handler handler) {
        Thread accept = new Thread(() -> {
            // The loop ends when accept throws, which closing the server socket in tearDown
            // causes.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> {
                        try {
                            handler.handle(socket);
                        } catch (IOException ignored) {
                            // the client went away
                        }
                    });
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server;
    }
}
