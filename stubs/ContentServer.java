/*
 * Stand-in for mGol's content server (http://mirror1.example/ope/ and its mirrors), which can't be had.
 * A small plain-JDK HTTP server that the app reaches as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). It answers the three requests that
 * ContentDownloader makes, building each answer from a plain data file that it reads again on
 * every request (see tournament.txt):
 *   java stubs/ContentServer.java 8765 stubs/tournament.txt
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

public class ContentServer
{
    static final String SESSION_KEY = "mgol-stub-session01";   // 19 chars
    static int nextUserId = (int) (System.currentTimeMillis() / 1000 % 90000000) + 10000000;

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/tournament.txt");
        start(port, data);
        System.out.println("mGol content server stand-in on 127.0.0.1:" + port + ", data " + data);
    }

    public static HttpServer start(int port, File data) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            byte[] body = answer(uri.getPath(), uri.getQuery(), data);
            System.out.println(exchange.getRequestMethod() + " " + uri + " -> " + (body == null ? 404 : 200));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The answer to a request, or null for 404. */
    public static byte[] answer(String path, String query, File dataFile) throws IOException
    {
        Map<String, List<String>> data = read(dataFile);
        if (data == null)
            return null;
        String region = first(data, "region", "1");
        Matcher m;
        if (path.equals("/ope/mgol_userid.php"))
        {
            if (query == null || !query.contains("p2=" + region + "&"))
                return null;
            return String.valueOf(nextUserId++).getBytes(StandardCharsets.ISO_8859_1);
        }
        if ((m = Pattern.compile("/ope/banners/(\\d+)_(\\d+)\\.png").matcher(path)).matches())
            return m.group(1).equals(region) ? banner(Integer.parseInt(m.group(2))) : null;
        if ((m = Pattern.compile("/ope/mgol_\\d+-[\\d.]+-(\\d\\d)\\.html").matcher(path)).matches())
            return Integer.parseInt(m.group(1)) == Integer.parseInt(region) ? body(data) : null;
        return null;
    }

    static Map<String, List<String>> read(File file) throws IOException
    {
        if (!file.isFile())
            return null;
        Map<String, List<String>> data = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] kv = line.split("\\s+", 2);
            data.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(kv.length > 1 ? kv[1] : "");
        }
        return data;
    }

    static String first(Map<String, List<String>> data, String key, String otherwise)
    {
        List<String> values = data.get(key);
        return values == null ? otherwise : values.get(0);
    }

    static List<String> all(Map<String, List<String>> data, String key)
    {
        return data.getOrDefault(key, new ArrayList<>());
    }

    /** The update's body as ContentDownloader reads it, trailer included. */
    static byte[] body(Map<String, List<String>> data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, first(data, "playing", "0"));
        String[] message = first(data, "message", "0").split(" ", 2);
        write(out, message[0]);
        if (!message[0].equals("0"))
            write(out, right(message.length > 1 ? message[1] : "", 200));
        String[] version = first(data, "newversion", "0").split("\\s+");
        write(out, version[0]);
        if (!version[0].equals("0"))
        {
            write(out, right(version[1], 40));
            out.write((version.length - 2) * 6);
            for (int i = 2; i < version.length; i++)
                write(out, "1" + right(version[i], 5));
        }

        Map<Integer, List<byte[]>> tables = new LinkedHashMap<>();
        for (String team : all(data, "team"))
        {
            String[] f = team.split("\\s+", 2);
            tables.computeIfAbsent(1, k -> new ArrayList<>()).add(row(Integer.parseInt(f[0]), encode(f[1])));
        }
        for (String date : all(data, "date"))
        {
            String[] f = date.split("\\s+", 3);
            String[] text = f[2].split("\\|", 2);
            String detail = text.length > 1 ? text[1].trim() : "";
            tables.computeIfAbsent(9, k -> new ArrayList<>())
                  .add(row(Integer.parseInt(f[0]), f[1] + right(encode(text[0].trim()), 50) + encode(detail)));
        }
        Map<Integer, ByteArrayOutputStream> matches = new LinkedHashMap<>();
        for (String match : all(data, "match"))
        {
            String[] f = match.trim().split("\\s+");
            ByteArrayOutputStream rec = matches.computeIfAbsent(Integer.parseInt(f[0]), k -> {
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(k);
                return r;
            });
            for (int i = 1; i < 6; i++)
                rec.write(Integer.parseInt(f[i]));
        }
        for (ByteArrayOutputStream rec : matches.values())
            tables.computeIfAbsent(2, k -> new ArrayList<>()).add(rec.toByteArray());

        int rows = 0;
        for (Map.Entry<Integer, List<byte[]>> table : tables.entrySet())
        {
            write(out, table.getKey() + digits(table.getValue().size(), 3));
            for (byte[] row : table.getValue())
            {
                write(out, digits(row.length, 4));
                out.write(row, 0, row.length);
                rows++;
            }
        }

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        write(out, right(format.format(new Date()), 30) + digits(Integer.parseInt(first(data, "banner", "1")), 2)
                   + digits(Integer.parseInt(first(data, "dataversion", "1")), 8) + digits(rows, 3) + SESSION_KEY);
        write(out, digits(out.size() + 5, 5));
        return out.toByteArray();
    }

    static byte[] row(int number, String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] row = new byte[bytes.length + 1];
        row[0] = (byte) number;
        System.arraycopy(bytes, 0, row, 1, bytes.length);
        return row;
    }

    /** Every character in '!'..'~' rotated forward by 115 within that range, as AppUtil.decode expects. */
    static String encode(String text)
    {
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++)
        {
            char c = sb.charAt(i);
            if (c >= '!' && c <= '~')
                sb.setCharAt(i, (char) ('!' + (c - '!' + 115) % 94));
        }
        return sb.toString();
    }

    static String right(String s, int n)
    {
        StringBuilder sb = new StringBuilder(s.length() > n ? s.substring(0, n) : s);
        while (sb.length() < n)
            sb.append(' ');
        return sb.toString();
    }

    static String digits(int value, int n)
    {
        return String.format("%0" + n + "d", value);
    }

    static void write(ByteArrayOutputStream out, String s)
    {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    /** A blank placeholder banner of the given kind. */
    static byte[] banner(int kind) throws IOException
    {
        BufferedImage image = new BufferedImage(120, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xd8e0f0));
        g.fillRect(0, 0, 120, 24);
        g.setColor(new Color(0x4c69c8));
        g.drawRect(0, 0, 119, 23);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
