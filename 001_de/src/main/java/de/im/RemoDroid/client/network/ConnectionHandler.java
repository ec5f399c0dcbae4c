package de.im.RemoDroid.client.network;

import de.im.RemoDroid.server.network.websocket.models.ServerInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Talks to a sender's TCP server ("ServerPort"): 'c' asks to connect and is answered with 'p' when
 * a password is needed, 'p' and the password follow, 'c' 'i' accept, 's' refuses or closes.
 */
public class ConnectionHandler {
    private static final int TIMEOUT = 2000;
    private final String ip;
    private final int port;
    private ServerInfo serverInfo;
    public boolean successfulPing = false;
    public String password;

    public ConnectionHandler(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * True when a TCP connection to the sender opens within ms.
     */
    public boolean ping(int ms) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), ms);
            successfulPing = true;
        } catch (IOException e) {
            successfulPing = false;
        }
        return successfulPing;
    }

    /**
     * Asks the sender whether it needs a password and fills getServerInfo(); false when it does not
     * answer as a sender.
     */
    public boolean receiveServerInfo() {
        try (Socket socket = open()) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write('c');
            out.flush();
            int answer = socket.getInputStream().read();
            out.write('s');
            out.flush();
            if (answer != 'c' && answer != 'p') {
                return false;
            }
            serverInfo = new ServerInfo();
            serverInfo.ip = ip;
            serverInfo.serverName = ip;
            serverInfo.hasPW = answer == 'p';
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Connects with the password when asked for one; true once the sender accepts ('i').
     */
    public boolean connect() {
        try (Socket socket = open()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write('c');
            out.flush();
            for (int answer = in.read(); answer >= 0; answer = in.read()) {
                if (answer == 'p') {
                    out.write('p');
                    out.writeUTF(password == null ? "" : password);
                    out.flush();
                } else if (answer == 'i') {
                    out.write('s');
                    out.flush();
                    return true;
                } else if (answer == 's') {
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private Socket open() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
        socket.setSoTimeout(TIMEOUT);
        return socket;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public String getServerIP() {
        return ip;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
