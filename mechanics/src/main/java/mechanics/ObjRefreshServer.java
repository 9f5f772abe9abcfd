/*
 * Runs a background thread that listens on TCP port 8061 and turns each incoming message into a
 * request to reload an .obj model in the world editor. A client connects, sends a name as UTF-8
 * and closes the connection; the thread reads until end of stream and enqueues the name plus
 * ".obj" on WorldEditor.me. The volatile state field orders the lifecycle as start, then stop,
 * then join. Each of these acts only from the expected earlier state and otherwise prints a
 * warning.
 */
package mechanics;

import game.WorldEditor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import util.Calc;

public class ObjRefreshServer {
	public final int port = 8061;
	private volatile byte state = 0;	// 0=NYS, 1=active, 2=please die, 3=joined, not OK to restart
	private final Thread myThread = new Thread("Obj-Refresh-Server") {@Override public void run() {
		String message;
		InputStream is;
		ByteArrayOutputStream bos;
		ServerSocket s = null;
		Socket sock;
		try {
			s = new ServerSocket();
			s.setReuseAddress(true);
			// Address reuse must be set before bind to take effect, so a restarted program can
			// bind the port again soon after closing it.
			s.bind(new InetSocketAddress(port));
			// The one-second accept timeout lets the loop notice stop() within about a second.
			s.setSoTimeout(1000);
			System.out.println("Now accepting Obj Refresh connections.");
			while (state == 1) {
				try {
					sock = s.accept();
					sock.setSoTimeout(1000);
					if (state == 1 && sock != null) {
						System.out.println("Obj Refresh connection: " + sock);
						is = null;
						try {
							is = sock.getInputStream();
							bos = new ByteArrayOutputStream();
							byte[] arr = new byte[64];
							int len;
							while ((len = is.read(arr)) != -1) {
								bos.write(arr, 0, len);
							}
							bos.close();
							message = bos.toString("UTF-8");
							System.out.println("Obj Refresh message: " + message);
							// A message of "tree" enqueues "tree.obj".
							WorldEditor.me.enqueueObjRefresh(message + ".obj");
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							Calc.forceClose(is);
						}
					}
					if (sock != null) sock.close();
				} catch (SocketTimeoutException e) {
					// No connection within the timeout; check the state again
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("Obj Refresh Server stopped.");
	}};

	public void start() {
		if (state == 0) {
			state = 1;
			myThread.start();
		} else {
			System.err.println("Warning: ObjRefreshServer.start() when state is " + state + " (should be 0)");
		}
	}
	
	public void stop() {
		if (state == 1) {
			state = 2;
		} else {
			System.err.println("Warning: ObjRefreshServer.stop() when state is " + state + " (should be 1)");
		}
	}
	
	public void join() {
		if (state == 2) {
			state = 3;
    		try {
    			myThread.join();
    		} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("Warning: ObjRefreshServer.join() when state is " + state + " (should be 2)");
		}
	}
}
