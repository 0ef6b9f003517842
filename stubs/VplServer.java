// Stand-in for a VPL server (Moodle's REST web service with the VPL plug-in), to try push-moodle on
// this machine: java stubs/VplServer.java PORT TOKEN DIR. It listens on loopback, answers
// mod_vpl_save_required_files and mod_vpl_save_execution_files, and writes each file it gets,
// decoded, under DIR/<id>/rf/ or DIR/<id>/ef/. Another token or function gets Moodle's error answer.

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class VplServer {
    private static final Map<String, String> FOLDERS = Map.of(
            "mod_vpl_save_required_files", "rf",
            "mod_vpl_save_execution_files", "ef");

    public static void main(String[] args) throws Exception {
        String token = args[1];
        Path dir = Paths.get(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            String folder = FOLDERS.get(form.get("wsfunction"));
            String answer = "null";
            if (!token.equals(form.get("wstoken")) || folder == null) {
                answer = "{\"exception\":\"webservice_access_exception\",\"errorcode\":\"accessexception\",\"message\":\"Access control exception\"}";
            } else {
                // Unlike Moodle, this stub stores files under any id without checking that such a
                // VPL activity exists.
                for (int i = 0; form.containsKey("files[" + i + "][name]"); i++) {
                    Path file = dir.resolve(form.get("id")).resolve(folder).resolve(form.get("files[" + i + "][name]"));
                    Files.createDirectories(file.getParent());
                    Files.write(file, Base64.getDecoder().decode(form.get("files[" + i + "][data]")));
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("VPL stand-in listening on " + server.getAddress());
    }
}
