/*
 * Stand-in for the update server (updates.example) and the firmware file server
 * (assets.vendor.example): HTTPS on 127.0.0.1:443 serving the files of one folder, Range requests
 * too, with header names written as web servers write them (Aria looks them up so). The JVM finds
 * it through the hosts file stubs/hosts and trusts its certificate (stubs/standin.p12) through
 * stubs/truststore.p12; pom.xml's argLine names both.
 */
package com.dorvonor.easyriding.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class StandInServer implements AutoCloseable {

    private static final char[] PASSWORD = "standin".toCharArray();

    private final Path root;
    private final SSLServerSocket serverSocket;
    /** the path of each request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StandInServer(Path root) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", 443));
        Thread acceptor = new Thread(this::accept, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), ISO_8859_1));
            String[] request = in.readLine().split(" ");
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("range: bytes=")) {
                    range = line.substring("range: bytes=".length()).trim();
                }
            }
            String path = URI.create(request[1]).getPath();
            requests.add(path);
            Path file = root.resolve(path.substring(1)).normalize();
            OutputStream out = client.getOutputStream();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
                return;
            }
            byte[] body = Files.readAllBytes(file);
            int from = 0;
            int to = body.length - 1;
            StringBuilder head = new StringBuilder();
            if (range != null) {
                // Only one range is read, in the first-last or first- form. A suffix range such as
                // bytes=-100, which HTTP servers answer with the last 100 bytes, fails to parse
                // here.
                String[] bounds = range.split("-", 2);
                // A start past the end of the file, which HTTP servers answer with 416, is not
                // checked here.
                from = Integer.parseInt(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    to = Math.min(Integer.parseInt(bounds[1]), to);
                }
                head.append("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes ")
                        .append(from).append('-').append(to).append('/').append(body.length).append("\r\n");
            } else {
                head.append("HTTP/1.1 200 OK\r\n");
            }
            // Every answer closes the connection, so each request needs a connection of its own,
            // unlike an HTTP/1.1 server that keeps it open.
            head.append("Accept-Ranges: bytes\r\nContent-Length: ").append(to - from + 1)
                    .append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(ISO_8859_1));
            if (!request[0].equals("HEAD")) {
                out.write(body, from, to - from + 1);
            }
            out.flush();
        } catch (IOException gone) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
