/*
 * Serves one file over plain HTTP. start binds port 1337 and runs a background thread that accepts
 * one connection at a time; serve handles it, and try-with-resources closes it. serve reads only
 * the request line. It answers 404 unless the path is /localfile and the file exists; otherwise it
 * sends headers carrying the file length and, except for HEAD, the file bytes. stop closes the
 * shared server socket, so the blocked accept throws and the loop ends on isClosed.
 */
package fr.evlevel.android.compagnon.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on port 1337 that serves one phone file at /localfile, so that a receiver
 * on the local network can fetch it.
 */
public class FileServer {
    private static final int PORT = 1337;

    private final File mFile;
    private ServerSocket mServerSocket;

    public FileServer(String localPath) {
        mFile = new File(localPath);
    }

    public void start() throws IOException {
        mServerSocket = new ServerSocket(PORT);
        // The local copy keeps the thread on this socket even after stop sets the field to null.
        final ServerSocket serverSocket = mServerSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try (Socket socket = serverSocket.accept()) {
                        serve(socket);
                    } catch (IOException e) {
                        // The socket was closed by stop(), or the client went away.
                    }
                }
            }
        }, "FileServer").start();
    }

    public void stop() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mServerSocket = null;
        }
    }

    private void serve(Socket socket) throws IOException {
        // The request line: "GET /localfile HTTP/1.1"; the headers that follow are not needed.
        StringBuilder requestLine = new StringBuilder();
        InputStream in = socket.getInputStream();
        // Reads byte by byte until the first newline or the end of the stream, casting each byte
        // to a char, so a trailing carriage return is left for trim below.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            requestLine.append((char) c);
        }
        String[] parts = requestLine.toString().trim().split(" ");
        OutputStream out = socket.getOutputStream();
        // For "GET /localfile HTTP/1.1" parts is [GET, /localfile, HTTP/1.1]; an empty request
        // line splits into a single empty part and gets 404.
        if (parts.length < 2 || !parts[1].equals("/localfile") || !mFile.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + mFile.length() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        // Every method except HEAD, not only GET, receives the body.
        if (!parts[0].equals("HEAD")) {
            try (InputStream file = new FileInputStream(mFile)) {
                byte[] buffer = new byte[8192];
                for (int read = file.read(buffer); read != -1; read = file.read(buffer)) {
                    out.write(buffer, 0, read);
                }
            }
        }
        out.flush();
    }
}
