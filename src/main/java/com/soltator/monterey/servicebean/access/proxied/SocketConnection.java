/*
 * Carries serialised messages over one TCP socket in both directions. send() writes and flushes a
 * message while holding a lock on the socket. run() is the body of the reader thread made in the
 * constructor: it reads messages and passes each to the MessageHandler until end of stream, an
 * error or a closed socket, then calls the handler's onDown and closes the socket. dispose() marks
 * the connection disposed, closes the socket and interrupts the reader. After that, send() writes
 * nothing and reader errors are logged only at FINE.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.proc.ThreadStack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

@StagingApi
class SocketConnection implements Runnable {
	
	private static final Logger LOG = Loggers.getLogger(SocketConnection.class);

	final BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
	
	private final MessageHandler messageHandler;
	
	private final Socket socket;
	
	private final Thread t;
	
	/**
	 * Volatile because dispose() sets it on one thread while send() and the reader thread read it
	 * on others.
	 */
	private volatile boolean disposed;
	
	SocketConnection(Socket clientSocket, MessageHandler messageHandler) throws IOException {
		this.socket = clientSocket;
		this.messageHandler = messageHandler;

		try {
			clientSocket.setTcpNoDelay(true);
			clientSocket.setKeepAlive(true);
			// Relative weights only: latency ranks highest (2), bandwidth next (1) and connection
			// time lowest (0).
			clientSocket.setPerformancePreferences(0, 2,1); //ConnectionTime, Latency, Bandwidth
			
			t = CloudsoftThreadFactory.createThread("socket reader "+clientSocket, this, true);
		} catch (SocketException e) {
			if (disposed) {
				throw new IOException("server is shutdown", e);
			}
			throw new CommsException("Failed to configure socket", e);
		}
	}
	
	public void send(Message message) throws IOException {
		if (message == null) {
			LOG.log(Level.WARNING, "Attempt to send null message", new Exception("for stacktrace"));
		}
		LOG.info(this+" sending message via "+socket+", payload size "+(message != null ? message.getPayload().getLength() : null));

		if (disposed) return;
		
		// Locking on the socket keeps concurrent senders from interleaving the bytes of two
		// messages on the shared output stream.
		synchronized (socket) {
			OutputStream bout = socket.getOutputStream();

			serialisation.writeMessage(message, bout);
			bout.flush();
			System.err.println(this+" sent message "+message+" via "+socket);
		}
	}
	
	@Override
	public void run() {
		LOG.info(this + " listening for messages...");
		
		Exception problem = null;
		try {
			InputStream clientIn = socket.getInputStream();
			while (!socket.isClosed()) {
				Message m = serialisation.readMessage(clientIn, null);
				if (m == null) {
					LOG.info(this+" detected normal termination (end of stream)...");
					break;
				}
				if (LOG.isLoggable(Level.FINER)) LOG.finer(this+" read message "+m);
				messageHandler.onMessage(m);
			}
		} catch (Exception e) {
			problem = e;
		} finally {
			// A close failure becomes the reported problem only when the read loop ended without
			// one, so an earlier read error is never hidden by it.
			boolean problemSetDuringClose = false;
			try {
				LOG.info(this+" closing"+(!disposed && problem != null ? " (problem "+problem+")" : ""));
				messageHandler.onDown();
				socket.close();
			} catch (IOException e) {
				if (problem == null) {
					problem = e;
					problemSetDuringClose = true;
				}
			}
			// Once disposed, errors such as a read failing on the socket closed by dispose() are
			// expected, so they go to FINE and are not reported as problems.
			if (disposed && problem != null) {
				if (LOG.isLoggable(Level.FINE)) LOG.fine(this+" after closing had problems (ignoring because disposed): "+problem);
				return;
			}
			if (problem != null) {
				LOG.info(this+" had problems "+(problemSetDuringClose ? "during close " : "")+": "+problem);
			}
		}
	}

	void dispose() throws IOException {
		disposed = true;
		try {
			LOG.info("disposing "+this);
			if (socket.isConnected()) {
				try {
					// Because disposed is already true, this call logs the null-message warning
					// and returns before writing anything.
					send(null);
				} finally {
					socket.close();
				}
			}
		} finally {
			// Done in finally so the reader thread is still interrupted when send or close throws.
			if (t != null) t.interrupt();
		}
	}

	@Override
	public String toString() {
		return ThreadStack.getSimpleClassName(getClass()) + "[" + socket + "]";
	}
}
