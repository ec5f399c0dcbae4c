/*
 * Opens a TCP socket to a device and talks to it in single command bytes followed by big-endian
 * ints or a UTF string. Outgoing methods write a command and flush. The inner Receiver thread
 * reads incoming commands in a loop: it answers a password request, marks the link as fully
 * established, closes on request, or reads a picture and passes it to the registered
 * StandAloneApp. The expected call order is connect, then init2Server, then wait, which ends when
 * the receiver calls notifyAll on the static waitThread monitor or when the timeout runs out. The
 * password is static, so every handler built without one reuses the last one given.
 */
package de.pelbero;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ConnectionHandler {

	String ip;
	int port;
	Socket connection;
	
	/**
	 * Passed to Socket.connect; an unreachable device raises a timeout IOException there, and
	 * connect returns false.
	 */
	final static int TIMEOUT =1500; //ms
	
	DataInputStream in;
	DataOutputStream out;
	
	boolean connected;
	Receiver receiver;
	
	StandAloneApp sa;
	byte[] lastPic; // kept for a window that is drawn after the picture came
	
	boolean needsPassword = false;
	boolean fullyConnected = false;
	
	public static String password = "";
	
	/**
	 * Serves only as a shared monitor for wait and notifyAll, so the waiting caller and the
	 * receiver must use this same static object.
	 */
	static Thread waitThread = new Thread();
	
	public ConnectionHandler(String ip, int port, String pw) {
		this.ip = ip;
		this.port = port;
		password = pw;
	}
	
	public ConnectionHandler(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
	
	/**
	 * Synchronized with the receiver's block on this handler, so a picture arriving during
	 * registration is either stored first and replayed here or delivered directly.
	 */
	public synchronized void initApplet(StandAloneApp saa) {
	sa = saa;	
	if(lastPic != null) sa.newImage(lastPic);
	}
	
	/**
	 * connect to Android device
	 * @return true if successfully connected
	 */
	public boolean connect(){
		//connecting automatic
		try {
			
			// An open socket is left alone and reported as a failure rather than replaced.
			if(connection != null && !connection.isClosed()){
				return false;
			}
			
			InetAddress ipAddress = InetAddress.getByName(ip);
			SocketAddress socketAddress = new InetSocketAddress(ipAddress, port);

			connection = new Socket();
				
			connection.connect(socketAddress, TIMEOUT);
		
			connected = connection.isConnected();
			if(connected){
				in = new DataInputStream(connection.getInputStream());
				out = new DataOutputStream(connection.getOutputStream());
				if(receiver == null){
					receiver = new Receiver();
				}
				receiver.start();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;		
		} catch (IOException e) {
			e.printStackTrace();
			//is handled by calling class
			return false;
		}

		return connected;	
	}
	
	void init2Server() {
		if(out != null && connection !=null && connected){
		try {
				// The server's reply, such as a password request or the established signal, is
				// read by the receiver and not here.
				out.write('c');
			out.flush();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		}
		}
	}
	
	void closeServerConnection() {
		if(out != null && connection !=null && connected){
		try {
				// The stop byte is sent before the socket is closed so the server learns that the
				// disconnect was deliberate.
				out.write('s');
			out.flush();
			connection.close();
			if(sa != null) sa.connectionIsClosed();
		} catch (IOException e) {
		e.printStackTrace();
		}
		}
	}
	
	void sendTouchEvent(int type, int x, int y){
		if(out != null&& connection!=null && connected){
		try {
			// Each touch message is 13 bytes: the command byte and three 4-byte ints, for example
			// type 1, x 500 and y 250 on the 0 to 1000 scale.
			out.write('t');
			out.writeInt(type);
			out.writeInt(x);
			out.writeInt(y);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
	
	void sendKeyboardEvent(int keycode){
		if(out != null && connection!=null && connected){
			try {
				out.write('k');
				out.writeInt(keycode);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Checks the socket itself rather than the connected flag, so a socket closed by the receiver
	 * counts as disconnected.
	 */
	boolean isConnected(){
		if(connection!=null && connection.isConnected() && !connection.isClosed()){
			return true;
		}
		return false;
	}
	
	public String getServerIP(){
		// Requires connect to have created the socket first.
		return connection.getInetAddress().toString();
	}
	
	public boolean requiresPassword(){
		return needsPassword;
	}
	
	public boolean isFullyConnected(){
		return fullyConnected;
	}

	/**
	 * wait milli seconds 
	 * or break wait if fullyConnected is true
	 * @param milliSeconds
	 */
	void wait(int milliSeconds){
		// Returns early on notifyAll from an 'i' or 's' command, so callers must check
		// isFullyConnected afterwards to tell success from a timeout or a close.
		try {
			synchronized(waitThread){
				waitThread.wait(milliSeconds);
			}
		
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	class Receiver extends Thread {

		/**
		 * Loops because read may return fewer bytes than asked; with size 20000 and full reads it
		 * takes 8192, 8192 and then 3616 bytes. The starting buffer is capped at 64 KiB, so a
		 * large announced size is not allocated all at once.
		 */
		private byte[] readImage(int size) throws IOException {
			if(size < 0){
				throw new IOException("Invalid image size: " + size);
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(size, 65536));
			byte[] chunk = new byte[8192];
			int remaining = size;
			while(remaining > 0){
				int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
				if(n < 0){
					throw new EOFException();
				}
				buf.write(chunk, 0, n);
				remaining -= n;
			}
			return buf.toByteArray();
		}

		@Override
		public void run() {
			while(connected){
				try {
					byte cmd = in.readByte();
					if(cmd == 'c'){
						System.out.println("Connected to Android Device");
						connected = true;
					}else if(cmd=='p'){
						System.out.println("Connection requires password");
						needsPassword = true;
						// With a null password the socket is closed, and the next readByte fails
						// into the catch, which ends the loop.
						if(password == null){
							connection.close();
						}else {
							out.writeByte('p');
							out.writeUTF(password);
						}
					}else if(cmd == 'i'){
						System.out.println("Connection is completely established");
						fullyConnected = true;
						synchronized (waitThread) {
							waitThread.notifyAll();
						}
					}else if(cmd == 's'){
						System.out.println("Connection to Android closed");
						connection.close();
						connected = false;
						synchronized (waitThread) {
							waitThread.notifyAll();
						}
					} else if(cmd == 'j'){
						// A picture message carries four header ints before the byte length; they
						// must be read to keep the stream aligned.
						in.readInt(); //unused
						in.readInt(); //unused
						in.readInt(); //unused
						in.readInt();//unused
						int size = in.readInt();
						byte[] pic = readImage(size);
						synchronized (ConnectionHandler.this) {
						lastPic = pic;
						if(sa!= null){
						
							sa.newImage(pic);
							}
						}
					
					}
				} catch (IOException e) {
					// Any read failure, including EOFException when the device drops the link,
					// ends the loop and updates the window.
					e.printStackTrace();
					connected = false;
					if(sa != null) sa.connectionIsClosed();
					
					try {
						connection.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	
}
