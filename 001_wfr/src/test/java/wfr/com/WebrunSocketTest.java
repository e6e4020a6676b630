/*
 * A WFRRule subclass talks to a real server over loopback through the rule TCP/IP functions. A
 * ServerSocket takes a free port, and a task on the common pool accepts one client, reads a line
 * and answers with three pieces. The rule connects to the port, sends a line, reads two lines and
 * one character, and closes the WebrunSocket. The server task starts before the rule runs so that
 * the rule's blocking connect and reads have a partner.
 */
package wfr.com;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;

/**
 * A rule talks to a local server through the TCP/IP functions that rules call, which use
 * WebrunSocket.
 */
class WebrunSocketTest {

	static class SocketRule extends WFRRule {
		@Override
		public Variant run(Variant... args) throws Exception {
			// The port arrives as the rule's first argument, as text.
			Variant socket = ebfTCPIPConnection(VariantPool.get(""), args[0]);
			// The trailing newline is what lets the server's readLine return.
			ebfTCPIPDataSentString(socket, VariantPool.get("hello\n"));
			String first = ebfTCPIPDataReadLine(socket).getString();
			String second = ebfTCPIPDataReadLine(socket).getString();
			// The last piece "Z" has no line end, so it is read as a single character.
			String third = ebfTCPIPDataReadChar(socket).getString();
			((WebrunSocket) socket.getObject()).close();
			return VariantPool.get(first + "|" + second + "|" + third);
		}
	}

	@Test
	void ruleExchangesLinesWithServer() throws Exception {
		// Port 0 lets the system pick a free port; try-with-resources closes the server even if an
		// assertion fails.
		try (ServerSocket server = new ServerSocket(0)) {
			// accept blocks on a pool thread until the rule connects.
			CompletableFuture<String> heard = CompletableFuture.supplyAsync(() -> {
				try (Socket client = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					OutputStream out = client.getOutputStream();
					// Three pieces for the rule's three reads: the echoed line, "second", then "Z"
					// without a newline.
					out.write(("got " + line + "\nsecond\nZ").getBytes());
					out.flush();
					return line;
				} catch (Exception e) {
					// A failure comes back as text, so the assertion on heard shows it instead of
					// an exception from get.
					return e.toString();
				}
			});
			Variant answer = new SocketRule().run(VariantPool.get(String.valueOf(server.getLocalPort())));
			// get waits for the server task, so the line it heard is final.
			assertEquals("hello", heard.get());
			assertEquals("got hello|second|Z", answer.getString());
		}
	}
}
