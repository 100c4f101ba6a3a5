// Stand-in for the chat's web server behind www.canales.example, which can't be had here.
// java stubs/ServidorCanales.java PORT CANAL... serves getCanal.php, getMsgCanal.php and setMsgCanal.php
// on 127.0.0.1:PORT for the channels named on its command line, keeping them and their messages in memory.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class ServidorCanales {
    public static HttpServer servidor;

    public static void main(String[] args) throws IOException {
        Map<String, String> creacion = new LinkedHashMap<>();
        Map<String, List<String[]>> mensajes = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            creacion.put(args[i], ahora());
            mensajes.put(args[i], new ArrayList<>());
        }
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        servidor.createContext("/msgm/", intercambio -> {
            Map<String, String> p = new HashMap<>();
            String query = intercambio.getRequestURI().getRawQuery();
            for (String par : query == null ? new String[0] : query.split("&")) {
                String[] kv = par.split("=", 2);
                p.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String path = intercambio.getRequestURI().getPath();
            StringJoiner respuesta = new StringJoiner("#");
            synchronized (creacion) {
                List<String[]> delCanal = mensajes.get(p.get("nombrecanal"));
                if (path.endsWith("/getCanal.php")) {
                    int id = 0;
                    for (Map.Entry<String, String> c : creacion.entrySet()) {
                        List<String[]> m = mensajes.get(c.getKey());
                        String ultimo = m.isEmpty() ? c.getValue() : m.get(m.size() - 1)[1];
                        respuesta.add(++id + ";" + c.getKey() + ";" + c.getValue() + ";" + ultimo);
                    }
                } else if (path.endsWith("/getMsgCanal.php") && delCanal != null) {
                    for (String[] m : delCanal) {
                        respuesta.add(String.join(";", m));
                    }
                } else if (path.endsWith("/setMsgCanal.php")) {
                    if (delCanal != null) {
                        delCanal.add(new String[] { p.get("user"), ahora(), p.get("mensaje") });
                    }
                    respuesta.add(delCanal != null ? "OK" : "ERROR");
                }
            }
            byte[] cuerpo = respuesta.toString().getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        });
        servidor.start();
    }

    private static String ahora() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
