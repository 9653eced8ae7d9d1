/*
 * STAND-IN, NOT PART OF THE PRODUCT: a small local replacement for the hosted spreadsheet service
 * that util.googledoc.GoogleSpreadsheetUtils (and so machineregistry.googledoc) talks to through
 * the gdata client library. The hosted service can't be reached from here, so tests and runs on
 * this machine point the client at this one with the system property
 * com.soltator.util.googledoc.serviceUrl=http://127.0.0.1:<port>.
 *
 * It speaks the parts of the protocol the client uses, over HTTP on 127.0.0.1 only: the
 * username/password sign-in (ClientLogin), the feed of spreadsheets, each spreadsheet's feed of
 * worksheets, and each worksheet's list feed of rows with structured queries (sq: column = "value",
 * !=, and, or, parentheses), inserts (POST), updates (PUT) and deletes (DELETE); an update or
 * delete through the edit link of a row that has changed since it was read gets 409 Conflict, as
 * from the hosted service. Rows live in memory, as given; nothing is written anywhere.
 *
 * Compiled with the tests only (pom.xml, execution compile-stubs). Also runnable by hand:
 *   java -cp target/test-classes:target/monterey.jar com.soltator.stubs.googledoc.SpreadsheetServiceStub \
 *       port=0 username=u password=p spreadsheet=machines worksheet=Sheet1 rows=rows.csv
 * where rows.csv has the column names on its first line and one row a line after it, comma-separated.
 */
package com.soltator.stubs.googledoc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves, on a local HTTP port, the sign-in, spreadsheets, worksheets and list feeds that the
 * gdata client reads and edits, and keeps the rows in memory only. Each request goes through
 * serve(), which checks the ClientLogin token, then dispatches by path segments while holding the
 * instance lock, and answers with Atom text built by string concatenation. Worksheets and rows
 * added through addWorksheet and addRow before start() are what the feeds show. Any
 * RuntimeException becomes a 500 with a plain-text body.
 */
public class SpreadsheetServiceStub {

    private static final String GSX_NS = "http://schemas.google.com/spreadsheets/2006/extended";
    /**
     * Every feed and entry carries this fixed updated time, so it never moves when rows change,
     * unlike on the hosted service, where updated reflects the last edit.
     */
    private static final String UPDATED = "2012-01-01T00:00:00.000Z";

    private final String username;
    private final String password;
    private final String authToken = "stub-"+UUID.randomUUID();
    private final List<Spreadsheet> spreadsheets = new ArrayList<Spreadsheet>();
    private HttpServer server;
    private int nextRowId = 1;

    private static class Spreadsheet {
        final String title;
        final List<Worksheet> worksheets = new ArrayList<Worksheet>();
        Spreadsheet(String title) { this.title = title; }
    }

    private static class Worksheet {
        final String title;
        final List<String> columns;
        final List<Row> rows = new ArrayList<Row>();
        Worksheet(String title, List<String> columns) { this.title = title; this.columns = new ArrayList<String>(columns); }
    }

    private static class Row {
        final int id;
        int version = 1;
        final Map<String, String> values = new LinkedHashMap<String, String>();
        Row(int id) { this.id = id; }
    }

    /**
     * Signing in with other credentials than these fails, as the hosted service does.
     */
    public SpreadsheetServiceStub(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Adds an empty worksheet, with these column names (the list feed's lower-case names), to the
     * spreadsheet of that title, adding the spreadsheet if it's new.
     */
    public synchronized void addWorksheet(String spreadsheetTitle, String worksheetTitle, List<String> columns) {
        Spreadsheet spreadsheet = null;
        for (Spreadsheet contender : spreadsheets) {
            if (contender.title.equals(spreadsheetTitle)) spreadsheet = contender;
        }
        if (spreadsheet == null) {
            spreadsheet = new Spreadsheet(spreadsheetTitle);
            spreadsheets.add(spreadsheet);
        }
        spreadsheet.worksheets.add(new Worksheet(worksheetTitle, columns));
    }

    public synchronized void addRow(String spreadsheetTitle, String worksheetTitle, Map<String, String> values) {
        Worksheet worksheet = findWorksheet(spreadsheetTitle, worksheetTitle);
        Row row = new Row(nextRowId++);
        setValues(worksheet, row, values);
        worksheet.rows.add(row);
    }

    /**
     * The rows as they are now, one map of every column a row.
     */
    public synchronized List<Map<String, String>> getRows(String spreadsheetTitle, String worksheetTitle) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Row row : findWorksheet(spreadsheetTitle, worksheetTitle).rows) {
            result.add(new LinkedHashMap<String, String>(row.values));
        }
        return result;
    }

    private Worksheet findWorksheet(String spreadsheetTitle, String worksheetTitle) {
        for (Spreadsheet spreadsheet : spreadsheets) {
            if (!spreadsheet.title.equals(spreadsheetTitle)) continue;
            for (Worksheet worksheet : spreadsheet.worksheets) {
                if (worksheet.title.equals(worksheetTitle)) return worksheet;
            }
        }
        throw new IllegalArgumentException("No worksheet "+spreadsheetTitle+":"+worksheetTitle);
    }

    private static void setValues(Worksheet worksheet, Row row, Map<String, String> values) {
        row.values.clear();
        for (String column : worksheet.columns) {
            String value = values.get(column);
            row.values.put(column, value != null ? value : "");
        }
    }

    /**
     * Listens on 127.0.0.1 at this port (0 for any free one).
     */
    public void start(int port) throws IOException {
        // Listens only on the loopback address over plain HTTP, whereas the hosted service is
        // reached over HTTPS on its own host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    respond(exchange, 500, "text/plain", "stub error: "+e);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /**
     * The value for com.soltator.util.googledoc.serviceUrl, e.g. http://127.0.0.1:43123.
     */
    public String getUrl() {
        return "http://127.0.0.1:"+server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        List<String> parts = new ArrayList<String>(Arrays.asList(path.replaceAll("^/+|/+$", "").split("/")));

        if (path.equals("/accounts/ClientLogin") && method.equals("POST")) {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (username.equals(form.get("Email")) && password.equals(form.get("Passwd"))) {
                // One random token serves as SID, LSID and Auth and stays valid for the life of
                // this instance, unlike the hosted ClientLogin, which returns distinct values
                // whose tokens expire.
                respond(exchange, 200, "text/plain", "SID="+authToken+"\nLSID="+authToken+"\nAuth="+authToken+"\n");
            } else {
                respond(exchange, 403, "text/plain", "Error=BadAuthentication\n");
            }
            return;
        }
        if (!("GoogleLogin auth="+authToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "text/html", "<HTML><BODY>Token invalid</BODY></HTML>");
            return;
        }
        synchronized (this) {
            // feeds/spreadsheets/private/full
            if (parts.equals(Arrays.asList("feeds", "spreadsheets", "private", "full")) && method.equals("GET")) {
                respondAtom(exchange, 200, spreadsheetsFeed());
                return;
            }
            // feeds/worksheets/<s>/private/full
            if (parts.size() == 5 && parts.get(1).equals("worksheets") && method.equals("GET")) {
                // Spreadsheets are addressed by their position in the list (0, 1, ...), where the
                // hosted service uses opaque keys. An index out of range throws here and so
                // returns 500.
                Spreadsheet spreadsheet = spreadsheets.get(Integer.parseInt(parts.get(2)));
                respondAtom(exchange, 200, worksheetsFeed(spreadsheet, parts.get(2)));
                return;
            }
            // feeds/list/<s>/<w>/private/full[/<row>[/<version>]]
            if (parts.size() >= 6 && parts.get(1).equals("list")) {
                String listUrl = getUrl()+"/feeds/list/"+parts.get(2)+"/"+parts.get(3)+"/private/full";
                Worksheet worksheet = spreadsheets.get(Integer.parseInt(parts.get(2))).worksheets.get(Integer.parseInt(parts.get(3)));
                if (parts.size() == 6 && method.equals("GET")) {
                    // Only sq is read from the query string. Parameters the hosted list feed
                    // honours, such as orderby, reverse, start-index and max-results, are ignored
                    // here, so rows always come back in insertion order and in full.
                    String sq = parseForm(exchange.getRequestURI().getRawQuery()).get("sq");
                    List<Row> matches = new ArrayList<Row>();
                    for (Row row : worksheet.rows) {
                        if (sq == null || sq.trim().length() == 0 || new Query(sq, row.values).matches()) matches.add(row);
                    }
                    respondAtom(exchange, 200, listFeed(worksheet, listUrl, matches));
                    return;
                }
                if (parts.size() == 6 && method.equals("POST")) {
                    Row row = new Row(nextRowId++);
                    setValues(worksheet, row, parseEntryValues(readAll(exchange.getRequestBody())));
                    worksheet.rows.add(row);
                    respondAtom(exchange, 201, "<?xml version='1.0' encoding='UTF-8'?>"+listEntry(listUrl, row, true));
                    return;
                }
                Row row = null;
                for (Row contender : worksheet.rows) {
                    if (parts.size() >= 7 && Integer.toString(contender.id).equals(parts.get(6))) row = contender;
                }
                if (row == null) {
                    respond(exchange, 404, "text/plain", "No such row: "+path);
                } else if ((method.equals("PUT") || method.equals("DELETE")) && parts.size() >= 8 && !parts.get(7).equals(Integer.toString(row.version))) {
                    // an edit of a row that has changed since it was read
                    respond(exchange, 409, "text/plain", "Version conflict: row "+row.id+" is at version "+row.version);
                } else if (method.equals("PUT")) {
                    setValues(worksheet, row, parseEntryValues(readAll(exchange.getRequestBody())));
                    row.version++;
                    respondAtom(exchange, 200, "<?xml version='1.0' encoding='UTF-8'?>"+listEntry(listUrl, row, true));
                } else if (method.equals("DELETE")) {
                    worksheet.rows.remove(row);
                    respond(exchange, 200, "text/plain", "");
                } else if (method.equals("GET")) {
                    respondAtom(exchange, 200, "<?xml version='1.0' encoding='UTF-8'?>"+listEntry(listUrl, row, true));
                } else {
                    respond(exchange, 405, "text/plain", "Method not allowed: "+method);
                }
                return;
            }
        }
        respond(exchange, 404, "text/plain", "Not found: "+method+" "+path);
    }

    private String spreadsheetsFeed() {
        String feedUrl = getUrl()+"/feeds/spreadsheets/private/full";
        StringBuilder result = feedStart(feedUrl, "Available Spreadsheets", "");
        for (int i = 0; i < spreadsheets.size(); i++) {
            String worksheetsUrl = getUrl()+"/feeds/worksheets/"+i+"/private/full";
            result.append("<entry><id>").append(feedUrl).append('/').append(i).append("</id><updated>").append(UPDATED).append("</updated>")
                    .append("<category scheme='http://schemas.google.com/spreadsheets/2006' term='http://schemas.google.com/spreadsheets/2006#spreadsheet'/>")
                    .append("<title type='text'>").append(xml(spreadsheets.get(i).title)).append("</title>")
                    .append("<content type='application/atom+xml;type=feed' src='").append(worksheetsUrl).append("'/>")
                    .append("<link rel='http://schemas.google.com/spreadsheets/2006#worksheetsfeed' type='application/atom+xml' href='").append(worksheetsUrl).append("'/>")
                    .append("<link rel='self' type='application/atom+xml' href='").append(feedUrl).append('/').append(i).append("'/>")
                    .append("</entry>");
        }
        return result.append("</feed>").toString();
    }

    private String worksheetsFeed(Spreadsheet spreadsheet, String spreadsheetIndex) {
        String feedUrl = getUrl()+"/feeds/worksheets/"+spreadsheetIndex+"/private/full";
        StringBuilder result = feedStart(feedUrl, spreadsheet.title, "");
        for (int i = 0; i < spreadsheet.worksheets.size(); i++) {
            Worksheet worksheet = spreadsheet.worksheets.get(i);
            String listUrl = getUrl()+"/feeds/list/"+spreadsheetIndex+"/"+i+"/private/full";
            result.append("<entry><id>").append(feedUrl).append('/').append(i).append("</id><updated>").append(UPDATED).append("</updated>")
                    .append("<category scheme='http://schemas.google.com/spreadsheets/2006' term='http://schemas.google.com/spreadsheets/2006#worksheet'/>")
                    .append("<title type='text'>").append(xml(worksheet.title)).append("</title>")
                    .append("<content type='application/atom+xml;type=feed' src='").append(listUrl).append("'/>")
                    .append("<link rel='http://schemas.google.com/spreadsheets/2006#listfeed' type='application/atom+xml' href='").append(listUrl).append("'/>")
                    .append("<link rel='self' type='application/atom+xml' href='").append(feedUrl).append('/').append(i).append("'/>")
                    .append("<gs:rowCount>").append(worksheet.rows.size()+1).append("</gs:rowCount>")
                    .append("<gs:colCount>").append(worksheet.columns.size()).append("</gs:colCount>")
                    .append("</entry>");
        }
        return result.append("</feed>").toString();
    }

    private String listFeed(Worksheet worksheet, String listUrl, List<Row> rows) {
        StringBuilder result = feedStart(listUrl, worksheet.title,
                "<link rel='http://schemas.google.com/g/2005#post' type='application/atom+xml' href='"+listUrl+"'/>");
        for (Row row : rows) {
            result.append(listEntry(listUrl, row, false));
        }
        return result.append("</feed>").toString();
    }

    private String listEntry(String listUrl, Row row, boolean withNamespaces) {
        StringBuilder result = new StringBuilder("<entry");
        if (withNamespaces) result.append(NAMESPACES);
        // The entry title is the row id and the content is left empty, whereas the hosted list
        // feed titles an entry with its first column's value and summarizes the other cells in the
        // content.
        result.append("><id>").append(listUrl).append('/').append(row.id).append("</id><updated>").append(UPDATED).append("</updated>")
                .append("<category scheme='http://schemas.google.com/spreadsheets/2006' term='http://schemas.google.com/spreadsheets/2006#list'/>")
                .append("<title type='text'>").append(row.id).append("</title><content type='text'></content>")
                .append("<link rel='self' type='application/atom+xml' href='").append(listUrl).append('/').append(row.id).append("'/>")
                .append("<link rel='edit' type='application/atom+xml' href='").append(listUrl).append('/').append(row.id).append('/').append(row.version).append("'/>");
        for (Map.Entry<String, String> value : row.values.entrySet()) {
            result.append("<gsx:").append(value.getKey()).append('>').append(xml(value.getValue())).append("</gsx:").append(value.getKey()).append('>');
        }
        return result.append("</entry>").toString();
    }

    private static final String NAMESPACES = " xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
            +" xmlns:gs='http://schemas.google.com/spreadsheets/2006' xmlns:gsx='"+GSX_NS+"'";

    private StringBuilder feedStart(String feedUrl, String title, String extraLinks) {
        return new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed").append(NAMESPACES).append('>')
                .append("<id>").append(feedUrl).append("</id><updated>").append(UPDATED).append("</updated>")
                .append("<title type='text'>").append(xml(title)).append("</title>")
                .append("<link rel='http://schemas.google.com/g/2005#feed' type='application/atom+xml' href='").append(feedUrl).append("'/>")
                .append("<link rel='self' type='application/atom+xml' href='").append(feedUrl).append("'/>")
                .append(extraLinks);
    }

    /** The gsx: children of an Atom entry: column name to value. */
    private static Map<String, String> parseEntryValues(byte[] body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Map<String, String> result = new LinkedHashMap<String, String>();
            for (Node child = doc.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && GSX_NS.equals(child.getNamespaceURI())) {
                    result.put(child.getLocalName(), child.getTextContent());
                }
            }
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable entry: "+e, e);
        }
    }

    /**
     * A structured query over one row: comparisons column = value and column != value (the value
     * quoted with "..." or a bare word), joined by and, or and parentheses.
     */
    private static class Query {
        private final List<String> tokens = new ArrayList<String>();
        private final Map<String, String> row;
        private int pos = 0;

        Query(String text, Map<String, String> row) {
            this.row = row;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '"') {
                    StringBuilder value = new StringBuilder("\"");
                    i++;
                    while (i < text.length() && text.charAt(i) != '"') {
                        if (text.charAt(i) == '\\' && i+1 < text.length()) i++;
                        value.append(text.charAt(i++));
                    }
                    if (i >= text.length()) throw new IllegalArgumentException("Unterminated string in query: "+text);
                    i++;
                    tokens.add(value.toString());
                } else if (c == '(' || c == ')' || c == '=') {
                    tokens.add(Character.toString(c));
                    i++;
                } else if (c == '!' && i+1 < text.length() && text.charAt(i+1) == '=') {
                    tokens.add("!=");
                    i += 2;
                } else {
                    int start = i;
                    while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "()=!\"".indexOf(text.charAt(i)) < 0) i++;
                    if (i == start) throw new IllegalArgumentException("Bad query: "+text);
                    tokens.add(text.substring(start, i));
                }
            }
        }

        boolean matches() {
            boolean result = or();
            if (pos != tokens.size()) throw new IllegalArgumentException("Bad query near '"+tokens.get(pos)+"': "+tokens);
            return result;
        }

        private boolean or() {
            boolean result = and();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
                pos++;
                result = and() | result;
            }
            return result;
        }

        private boolean and() {
            boolean result = comparison();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
                pos++;
                result = comparison() & result;
            }
            return result;
        }

        private boolean comparison() {
            if (next().equals("(")) {
                boolean result = or();
                if (!next().equals(")")) throw new IllegalArgumentException("Missing ) in query: "+tokens);
                return result;
            }
            String column = tokens.get(pos-1);
            String op = next();
            String value = next();
            if (!row.containsKey(column)) throw new IllegalArgumentException("Unknown column in query: "+column);
            if (value.startsWith("\"")) value = value.substring(1);
            // Comparison is only an exact string match after trimming both sides. The hosted sq
            // language also has <, >, <= and >= with numeric comparison; any other operator throws
            // here and the request gets 500.
            boolean equal = row.get(column).trim().equals(value.trim());
            if (op.equals("=")) return equal;
            if (op.equals("!=")) return !equal;
            throw new IllegalArgumentException("Unsupported operator in query: "+op);
        }

        private String next() {
            if (pos >= tokens.size()) throw new IllegalArgumentException("Query ends too early: "+tokens);
            return tokens.get(pos++);
        }
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (form == null) return result;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq+1), "UTF-8"));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) result.write(buf, 0, n);
        return result.toByteArray();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static void respondAtom(HttpExchange exchange, int status, String body) throws IOException {
        respond(exchange, status, "application/atom+xml; charset=UTF-8", body);
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    /**
     * Arguments key=value: port (0: any free one), username, password, spreadsheet, worksheet and
     * rows, a comma-separated file with the column names on its first line. Runs until killed.
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new LinkedHashMap<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("Arguments are key=value: "+arg);
            opts.put(arg.substring(0, eq), arg.substring(eq+1));
        }
        SpreadsheetServiceStub stub = new SpreadsheetServiceStub(opts.get("username"), opts.get("password"));
        List<String> lines = Files.readAllLines(new File(opts.get("rows")).toPath(), StandardCharsets.UTF_8);
        List<String> columns = Arrays.asList(lines.get(0).trim().split("\\s*,\\s*", -1));
        stub.addWorksheet(opts.get("spreadsheet"), opts.get("worksheet"), columns);
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().length() == 0) continue;
            String[] values = line.split(",", -1);
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 0; i < columns.size() && i < values.length; i++) row.put(columns.get(i), values[i].trim());
            stub.addRow(opts.get("spreadsheet"), opts.get("worksheet"), row);
        }
        stub.start(opts.containsKey("port") ? Integer.parseInt(opts.get("port")) : 0);
        System.out.println("spreadsheet service stub listening on "+stub.getUrl());
    }
}
