/*
 * Replacement for the app's own house-ad server (https://house-ads.example/), which can't be had
 * here: a plain HTTPS server on 127.0.0.1:443 that serves the files of a folder (404 for a missing
 * one), with the certificate the build makes (system property houseAds.keyStore).
 * Alone: java -DhouseAds.keyStore=target/house-ads/server.p12 -cp target/classes houseads.HouseAdServer FOLDER
 */
package houseads;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HouseAdServer
{
    private static final char[] PASSWORD = "changeit".toCharArray();

    private HouseAdServer() { }

    public static HttpsServer start(final File folder) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("houseAds.keyStore")))
        {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        ssl.createSSLEngine();

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // Only the folder's own files are served, by their names.
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile())
            {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        start(new File(args[0]));
        System.out.println("Serving " + args[0] + " at https://house-ads.example/ (127.0.0.1:443)");
    }
}
