/*
 * Wraps one TCP socket opened by the constructor. Each write sends text through a fresh
 * PrintWriter that is flushed at once, and reads of characters or lines go through a single
 * buffered reader created on the first read.
 */
package wfr.com;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import unnamed.a;

public class WebrunSocket {

    private Socket socket;

    private BufferedReader reader;

    public Character readChar() throws Exception {
        validateSocket();
        BufferedReader reader = reader();

        char[] buffer = new char[1];

        // Returns null at end of stream, otherwise the one character read.
        return reader.read(buffer) == -1 ? null : buffer[0];
    }

    public Socket getSocket() {
        return socket;
    }

    public WebrunSocket(String host, int port) throws UnknownHostException, IOException {
        socket = new Socket(host, port);
    }

    public void write(String msg) throws Exception {
        validateSocket();
        // Each write is flushed immediately, and the writer encodes with the platform default
        // charset.
        PrintWriter pw = new PrintWriter(socket.getOutputStream());
        pw.write(msg);
        pw.flush();
    }

    private void validateSocket() throws Exception {
        if (socket == null) {
            throw new Exception(a.a(""));
        }
    }

    public void write(char[] charArray) throws Exception {
        write(new String(charArray));
    }

    public void close() throws Exception {
        validateSocket();
        socket.close();
    }

    public String readLine() throws Exception {
        validateSocket();
        BufferedReader br = reader();
        return br.readLine();
    }

    private BufferedReader reader() throws IOException {
        // Created once and reused because a BufferedReader may hold input beyond what it returned;
        // a new reader per call would lose that data between readChar and readLine calls.
        return reader == null ? reader = new BufferedReader(new InputStreamReader(socket.getInputStream())) : reader;
    }

}
