package app.mpd;

import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Hook into the sockets that the app opens to the device (MPD requests, the query service, FTP).
 * onSocketCreated gets each new socket before it connects, with the device's address, so it can
 * be bound to the right network; getSocketFactory gives the factory for clients that make their
 * own sockets, or null for the default one.
 */
public interface MpdLogListener {

	void onSocketCreated(Socket socket, String host);

	SocketFactory getSocketFactory();
}
