/*
 * Holds a host and port, and opens a fresh socket for every add call, so no connection is kept
 * between calls.
 */
package wfr.com;

/**
 * Client of the fingerprint capture server: it stores a fingerprint signature and answers the id
 * it was stored under.
 */
public class WFRDigitalCapture {
	private String server;
	private Integer port;

	public WFRDigitalCapture(String server, Integer port) {
		this.server = server;
		this.port = port;
	}

	/**
	 * Sends the signature, as one line, to the capture server and returns the id of its answer line.
	 */
	public int add(String signature) throws Exception {
		WebrunSocket socket = new WebrunSocket(server, port);
		try {
			socket.write(signature + "\n");
			// The reply must be an integer, with surrounding whitespace dropped, so " 42\r" gives
			// 42; anything else throws NumberFormatException, and the socket is closed either way.
			return Integer.parseInt(socket.readLine().trim());
		} finally {
			socket.close();
		}
	}
}
