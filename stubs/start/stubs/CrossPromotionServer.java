// Stand-in for the cross-promotion web service that MainActivity.sendLatestApplicationRequest posts
// to (an ad service, not rebuilt): a tiny local HTTP server. getlatestapp.php answers in the JSON
// form ParseManager reads; the image it names is served as a small PNG. The start maps the code's
// host name to this machine with a hosts file (-Djdk.net.hosts.file=stubs/hosts).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class CrossPromotionServer {

    static final String IMAGE_PATH = "/images/latestapp.png";

    /** version: the app version the service reports as the latest. */
    public static HttpServer start(int port, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/webservices/getlatestapp.php", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // code 1 is HTTPResponseCode.Success; appType 3 shows on every device type.
            send(exchange, "application/json", ("{\"code\":1,\"version\":\"" + version + "\",\"appImgUrl\":\"" + IMAGE_PATH
                    + "\",\"appPkgName\":\"com.example.otherapp\",\"appType\":3}").getBytes("UTF-8"));
        });
        server.createContext("/crossappad" + IMAGE_PATH, exchange -> send(exchange, "image/png", png(96, 96)));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One solid colour, as a plain placeholder for the promoted app's picture. */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x009688));
        graphics.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
