package com.beldalor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpRequest;

/**
 * One connection to a LocalHttpServer. The server reads the request head first: url is the
 * request target without its leading '/', so "GET /https://host/a.m3u8" gives
 * "https://host/a.m3u8".
 */
public abstract class ConnectionHandler implements Runnable {
    protected final Socket socket;
    protected String url;
    protected HttpRequest request;

    public ConnectionHandler(Socket socket) {
        this.socket = socket;
    }

    /** False when the client sent no request line. */
    boolean readRequest() throws IOException {
        InputStream in = socket.getInputStream();
        String[] requestLine = readLine(in).split(" ");
        if (requestLine.length < 2) return false;
        request = new BasicHttpRequest(requestLine[0], requestLine[1]);
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) request.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        url = requestLine[1].startsWith("/") ? requestLine[1].substring(1) : requestLine[1];
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r') line.write(b);
        return line.toString("UTF-8");
    }
}
