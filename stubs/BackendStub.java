/*
 * Stand-in for the back-ends that can't be had here (updates.example, backend.citymap.example,
 * backend-mobile.citymap.example, maps-service.example, backend-mobile.example) and for their map
 * renderer. It is reached as an HTTP proxy, so it routes on the host and path of each request and
 * computes every answer from backend-data.txt beside it and the request's parameters.
 *
 * Run: java stubs/BackendStub.java [port]   (from the project's root; port 8090 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class BackendStub {
    private final List<String[]> records = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Back-end stand-in listening on port " + server.getAddress().getPort());
    }

    /** Starts the server on this port of the loopback address (0: any free port). */
    public static HttpServer start(int port) throws IOException {
        BackendStub stub = new BackendStub();
        for (String line : Files.readAllLines(Path.of("stubs", "backend-data.txt"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                stub.records.add(line.split("\\|", -1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        }
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body;
        String type = "text/xml; charset=utf-8";
        try {
            switch (host + exchange.getRequestURI().getPath()) {
                case "updates.example/message.xml": body = message(); break;
                case "backend.citymap.example/city.aspx": body = cities(); break;
                case "backend-mobile.example/map.aspx": body = map(q); type = "image/png"; break;
                case "maps-service.example/info.aspx": body = info(q); break;
                case "maps-service.example/search.aspx": body = addresses(q); break;
                case "backend.citymap.example/search.aspx": body = firms(q, firmSearch(q)); break;
                case "backend.citymap.example/catalog.aspx": body = firms(q, firmCatalog(q)); break;
                case "backend-mobile.citymap.example/catalog.aspx": body = rubricator(q); break;
                case "backend-mobile.citymap.example/search.aspx": body = rubricSearch(q); break;
                case "backend.citymap.example/firm.aspx": body = firm(q); break;
                default: body = null;
            }
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private List<String[]> all(String kind, Predicate<String[]> p) {
        return records.stream().filter(r -> r[0].equals(kind) && p.test(r)).collect(Collectors.toList());
    }

    private static boolean contains(String field, String query) {
        return field.toLowerCase().contains(query.toLowerCase());
    }

    private static long num(Map<String, String> q, String name) {
        return Long.parseLong(q.get(name));
    }

    private static byte[] xml(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] message() {
        String[] v = all("version", r -> true).get(0);
        return xml("<message><description>" + enc(v[2]) + "</description><url>" + enc(v[3])
                + "</url><version>" + enc(v[1]) + "</version></message>");
    }

    private byte[] cities() {
        StringBuilder sb = new StringBuilder("<cityList>");
        for (String[] c : all("city", r -> true)) {
            sb.append("<city id=\"").append(c[1]).append("\" name=\"").append(enc(c[2])).append("\" minX=\"")
                    .append(c[3]).append("\" minY=\"").append(c[4]).append("\" maxX=\"").append(c[5])
                    .append("\" maxY=\"").append(c[6]).append("\"/>");
        }
        return xml(sb.append("</cityList>").toString());
    }

    /** The buildings selected by a point and tolerance, or by a feature id, in the city. */
    private List<String[]> selected(Map<String, String> q, String featureParam) {
        String city = q.get("cityId");
        if (q.containsKey("selectionX")) {
            long x = num(q, "selectionX"), y = num(q, "selectionY"), t = num(q, "tolerance");
            return all("building", b -> b[1].equals(city) && x >= Long.parseLong(b[6]) - t
                    && x <= Long.parseLong(b[8]) + t && y >= Long.parseLong(b[7]) - t && y <= Long.parseLong(b[9]) + t);
        }
        String feature = q.get(featureParam);
        return all("building", b -> b[1].equals(city) && b[2].equals(feature));
    }

    private byte[] map(Map<String, String> q) throws IOException {
        int w = (int) num(q, "width"), h = (int) num(q, "height");
        long minX = num(q, "minX"), minY = num(q, "minY"), spanX = num(q, "maxX") - minX, spanY = num(q, "maxY") - minY;
        List<String[]> selection = q.containsKey("selectionX") || q.containsKey("feature") ? selected(q, "feature") : List.of();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE6));
        g.fillRect(0, 0, w, h);
        for (String[] b : all("building", b -> b[1].equals(q.get("cityId")))) {
            int x0 = (int) ((Long.parseLong(b[6]) - minX) * w / spanX), y0 = (int) ((Long.parseLong(b[7]) - minY) * h / spanY);
            int x1 = (int) ((Long.parseLong(b[8]) - minX) * w / spanX), y1 = (int) ((Long.parseLong(b[9]) - minY) * h / spanY);
            g.setColor(selection.contains(b) ? new Color(0xE04020) : new Color(0xB0A890));
            g.fillRect(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private List<String[]> firmsIn(String feature) {
        return all("firm", f -> f[3].equals(feature));
    }

    private byte[] info(Map<String, String> q) {
        List<String[]> found = selected(q, "feature");
        if (found.isEmpty()) {
            return xml("<info><id></id><count>0</count><items></items></info>");
        }
        String[] b = found.get(0);
        String[] keys = {"Почтовый индекс", "Район", "Улица", "Номер", "Назначение", "Название", "Максимальная этажность", "Остановка"};
        int[] fields = {10, 11, 4, 5, 12, 13, 14, 15};
        StringBuilder sb = new StringBuilder("<info><id>" + b[2] + "</id><count>" + firmsIn(b[2]).size() + "</count><items>");
        for (int i = 0; i < keys.length; i++) {
            if (!b[fields[i]].isEmpty()) {
                sb.append("<item key=\"").append(enc(keys[i])).append("\" value=\"").append(enc(b[fields[i]])).append("\"/>");
            }
        }
        return xml(sb.append("</items></info>").toString());
    }

    /** The page asked for: offset is a page index, number the page size. */
    private static <T> List<T> page(Map<String, String> q, List<T> items) {
        int number = (int) num(q, "number"), from = (int) num(q, "offset") * number;
        return items.subList(Math.min(from, items.size()), Math.min(from + number, items.size()));
    }

    private byte[] addresses(Map<String, String> q) {
        List<String[]> found = all("building", b -> b[1].equals(q.get("cityId"))
                && contains(b[4], q.get("street")) && b[5].startsWith(q.getOrDefault("house", "")));
        StringBuilder sb = new StringBuilder("<list count=\"" + found.size() + "\">");
        for (String[] b : page(q, found)) {
            sb.append("<item street=\"").append(enc(b[4])).append("\" house=\"").append(enc(b[5]))
                    .append("\" firmCount=\"").append(firmsIn(b[2]).size()).append("\" feature=\"").append(b[2])
                    .append("\" layer=\"").append(b[3]).append("\" minX=\"").append(b[6]).append("\" minY=\"")
                    .append(b[7]).append("\" maxX=\"").append(b[8]).append("\" maxY=\"").append(b[9]).append("\"/>");
        }
        return xml(sb.append("</list>").toString());
    }

    private boolean inCity(String[] firm, String city) {
        return !all("building", b -> b[2].equals(firm[3]) && b[1].equals(city)).isEmpty();
    }

    private List<String[]> firmSearch(Map<String, String> q) {
        String text = q.get("query");
        int[] fields;
        switch (q.getOrDefault("type", "")) {
            case "firm": fields = new int[] {2}; break;
            case "phone": fields = new int[] {5}; break;
            case "email": fields = new int[] {6}; break;
            case "site": fields = new int[] {7}; break;
            default: fields = new int[] {2, 5, 6, 7};
        }
        return all("firm", f -> inCity(f, q.get("cityId"))
                && java.util.Arrays.stream(fields).anyMatch(i -> contains(f[i], text)));
    }

    private List<String[]> firmCatalog(Map<String, String> q) {
        if (q.containsKey("rubricId")) {
            return all("firm", f -> inCity(f, q.get("cityId")) && f[4].equals(q.get("rubricId")));
        }
        List<String[]> buildings = selected(q, "objectId");
        return all("firm", f -> buildings.stream().anyMatch(b -> b[2].equals(f[3])));
    }

    private byte[] firms(Map<String, String> q, List<String[]> found) {
        StringBuilder sb = new StringBuilder("<list count=\"" + found.size() + "\">");
        for (String[] f : page(q, found)) {
            sb.append("<item id=\"").append(f[1]).append("\" name=\"").append(enc(f[2]))
                    .append("\" isAdvert=\"").append(f[8]).append("\"/>");
        }
        return xml(sb.append("</list>").toString());
    }

    private byte[] rubricator(Map<String, String> q) {
        String parent = q.getOrDefault("rubricId", "0");
        StringBuilder sb = new StringBuilder("<rubricator>");
        for (String[] r : all("rubric", r -> r[2].equals(parent))) {
            sb.append("<item id=\"").append(r[1]).append("\" name=\"").append(enc(r[4]))
                    .append("\" level=\"").append(r[3]).append("\"/>");
        }
        return xml(sb.append("</rubricator>").toString());
    }

    private byte[] rubricSearch(Map<String, String> q) {
        List<String[]> found = all("rubric", r -> contains(r[4], q.get("query")));
        StringBuilder sb = new StringBuilder("<list count=\"" + found.size() + "\">");
        for (String[] r : page(q, found)) {
            sb.append("<item id=\"").append(r[1]).append("\" name=\"").append(enc(r[4])).append("\"/>");
        }
        return xml(sb.append("</list>").toString());
    }

    private byte[] firm(Map<String, String> q) {
        String[] f = all("firm", r -> r[1].equals(q.get("firmId")) && inCity(r, q.get("cityId"))).get(0);
        String[] b = all("building", r -> r[2].equals(f[3])).get(0);
        String rubric = all("rubric", r -> r[1].equals(f[4])).get(0)[4];
        String[][] items = {{"Название", f[2]}, {"Адрес", b[4] + ", " + b[5]}, {"Телефон", f[5]},
                {"E-mail", f[6]}, {"Сайт", f[7]}, {"Рубрика", rubric}};
        StringBuilder sb = new StringBuilder("<firm>");
        for (String[] item : items) {
            if (!item[1].isEmpty()) {
                sb.append("<item key=\"").append(enc(item[0])).append("\" value=\"").append(enc(item[1])).append("\"/>");
            }
        }
        return xml(sb.append("</firm>").toString());
    }
}
