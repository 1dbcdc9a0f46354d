// Stand-in for the Aliyun OSS object-storage server (the service can't be had here): a small
// HTTP/1.1 server on 127.0.0.1 serving the files of a folder as objects, path style: /<bucket>/<key>
// is the file <folder>/<bucket>/<key>. HEAD answers the object's Content-Length, GET the bytes of its
// Range (206, else 200 with all of them), a missing object 404. It writes canonical header names,
// which the SDK reads. responseDelayMillis holds back every answer, so a download can be paused
// mid-way. It stops when closed. Run on its own, main(folder, port) serves that folder on that port,
// prints its endpoint and runs until the process is stopped.
package oss;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class LocalObjectStorageServer implements Closeable {
    private final File folder;
    private final ServerSocket serverSocket;
    public volatile long responseDelayMillis;

    /** Port 0 picks a free one. */
    public LocalObjectStorageServer(File folder, int port) throws IOException {
        this.folder = folder;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startDaemon(this::acceptAll);
    }

    /** Arguments: folder, port. */
    public static void main(String[] args) throws Exception {
        System.out.println(new LocalObjectStorageServer(new File(args[0]), Integer.parseInt(args[1])).endpoint());
        Thread.currentThread().join(); // serves until the process is stopped
    }

    /** The endpoint to give the SDK: an IP address, so it asks path style. */
    public String endpoint() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "LocalObjectStorageServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptAll() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                startDaemon(() -> answer(socket));
            }
        } catch (IOException closed) {
            // close() ends the server
        }
    }

    /** One request a connection: "Connection: close" tells the client so. */
    private void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = in.readLine().split(" ");
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    range = line.substring(6).trim();
                }
            }
            Thread.sleep(responseDelayMillis);
            File file = new File(folder, new URI(requestLine[1]).getPath());
            OutputStream out = s.getOutputStream();
            if (!file.isFile()) {
                out.write(head("404 Not Found", 0, ""));
                return;
            }
            long size = file.length();
            long from = 0;
            long to = size - 1;
            String status = "200 OK";
            String contentRange = "";
            if (range != null) {
                // "bytes=a-b", or "bytes=a-" up to the end
                String[] bounds = range.substring("bytes=".length()).split("-", 2);
                from = Long.parseLong(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    to = Math.min(Long.parseLong(bounds[1]), size - 1);
                }
                status = "206 Partial Content";
                contentRange = "Content-Range: bytes " + from + "-" + to + "/" + size + "\r\n";
            }
            out.write(head(status, to - from + 1, contentRange));
            if (requestLine[0].equals("GET")) {
                byte[] bytes = new byte[(int) (to - from + 1)];
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(from);
                    raf.readFully(bytes);
                }
                out.write(bytes);
            }
            out.flush();
        } catch (Exception e) {
            // the client went away (a cancelled download) or the server closed
        }
    }

    private static byte[] head(String status, long contentLength, String moreHeaders) {
        return ("HTTP/1.1 " + status + "\r\nContent-Length: " + contentLength + "\r\n" + moreHeaders
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }
}
