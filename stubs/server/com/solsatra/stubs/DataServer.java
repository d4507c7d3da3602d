/*
 * Stands in for the game's data server, which the installer (SilentInstaller and DownloadComponent)
 * downloads the game data from. It listens on a free loopback port and serves, from a folder of
 * sample data given by its caller:
 *  - GET /list (any query, e.g. ?model=..&device=..&product=2148&version=6.1.0&portal=google_market,
 *    or a suffix such as &head=1): the component list, one line "name(n)=url" per component, in the
 *    order given, where url is http://127.0.0.1:port/name/pack.info;
 *  - GET /any/path: the file root/any/path, or 404 when it is missing. A component's folder holds
 *    its pack.info (writePackInfo makes one) and its files.
 * Every request's path and query are recorded in requests.
 */
package com.solsatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

public class DataServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final File root;
    private final String[] components;

    /**
     * Starts serving root; components are the names of root's component folders, main data first.
     */
    public DataServer(File root, String... components) throws IOException {
        this.root = root.getCanonicalFile();
        this.components = components;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                StringBuilder list = new StringBuilder();
                for (int i = 0; i < DataServer.this.components.length; i++)
                    list.append(DataServer.this.components[i]).append('(').append(i + 1).append(")=")
                            .append(getUrl()).append('/').append(DataServer.this.components[i]).append("/pack.info\n");
                send(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                File file = new File(DataServer.this.root, exchange.getRequestURI().getPath()).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(DataServer.this.root.getPath() + File.separator))
                    send(exchange, 404, new byte[0]);
                else
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * http://127.0.0.1:port
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The component list's address: the DATA_LINK value for qaTestingConfigs.txt.
     */
    public String getListUrl() {
        return getUrl() + "/list";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Writes componentDir/pack.info for the files under componentDir: "version=N", "generic=false",
     * then "directory,name,size,crc" per file, with directory ".\" or ".\sub\folder".
     */
    public static void writePackInfo(File componentDir, int version) throws IOException {
        PrintWriter out = new PrintWriter(new File(componentDir, "pack.info"), "UTF-8");
        out.print("version=" + version + "\ngeneric=false\n");
        writeEntries(out, componentDir, ".\\");
        out.close();
    }

    private static void writeEntries(PrintWriter out, File dir, String directory) throws IOException {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                writeEntries(out, child, directory + (directory.equals(".\\") ? "" : "\\") + child.getName());
            } else if (!(directory.equals(".\\") && child.getName().equals("pack.info"))) {
                CRC32 crc = new CRC32();
                crc.update(Files.readAllBytes(child.toPath()));
                out.print(directory + "," + child.getName() + "," + child.length() + "," + crc.getValue() + "\n");
            }
        }
    }
}
