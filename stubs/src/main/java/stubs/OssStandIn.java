/*
 * Stand-in for OSS storage, for tests and examples; it is not the real service. It answers, with
 * path-style URLs (/bucket/key), the calls this project makes through the OSS client: ListObjects,
 * CreateSelectObjectMetadata and SelectObject (select * only) on CSV objects, and multipart upload
 * (initiate, upload part, complete, list, abort). Objects are files under <data>/<bucket>/<key>;
 * uploads in progress are kept in memory until complete or abort. Credentials are not checked.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OssStandIn {

    private static final int DATA_FRAME = 0x800001, END_FRAME = 0x800005, CSV_META_END_FRAME = 0x800006;

    private final File data;
    private final HttpServer server;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** Milliseconds each uploaded part waits before it is stored and answered. */
    public volatile long partDelayMillis;

    private static class Upload {
        final String bucket, key, id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        final Date initiated = new Date();
        final Map<Integer, byte[]> parts = new ConcurrentHashMap<>();

        Upload(String bucket, String key) {
            this.bucket = bucket;
            this.key = key;
        }
    }

    private static class OssError extends Exception {
        final int status;
        final String code;

        OssError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A record of a CSV object: its fields and where it starts and ends in the object. */
    private static class Record {
        final List<String> fields = new ArrayList<>();
        int start, end;
    }

    public OssStandIn(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex);
            String process = q.get("x-oss-process");
            if (key.isEmpty() && method.equals("GET")) {
                send(ex, 200, q.containsKey("uploads") ? listUploads(bucket, q) : listObjects(bucket, q));
            } else if (method.equals("POST") && q.containsKey("uploads")) {
                Upload upload = new Upload(bucket, key);
                uploads.put(upload.id, upload);
                send(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key)
                        + "</Key><UploadId>" + upload.id + "</UploadId></InitiateMultipartUploadResult>");
            } else if (method.equals("PUT") && q.containsKey("uploadId")) {
                Upload upload = upload(q.get("uploadId"), bucket, key);
                Thread.sleep(partDelayMillis);
                upload.parts.put(Integer.valueOf(q.get("partNumber")), body);
                ex.getResponseHeaders().set("ETag", '"' + md5(body) + '"');
                send(ex, 200, null);
            } else if (method.equals("POST") && q.containsKey("uploadId")) {
                send(ex, 200, complete(upload(q.get("uploadId"), bucket, key), body));
            } else if (method.equals("DELETE") && q.containsKey("uploadId")) {
                uploads.remove(upload(q.get("uploadId"), bucket, key).id);
                send(ex, 204, null);
            } else if (method.equals("POST") && ("csv/meta".equals(process) || "csv/select".equals(process))) {
                byte[] object = readObject(bucket, key);
                Element request = xml(body);
                ex.getResponseHeaders().set("x-oss-select-output-raw", "false");
                ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
                if ("csv/meta".equals(process)) {
                    meta(ex, object, request);
                } else {
                    select(ex, object, request);
                }
            } else {
                throw new OssError(400, "NotImplemented", method + " " + ex.getRequestURI() + " is not served by the OSS stand-in");
            }
        } catch (OssError e) {
            send(ex, e.status, "<Error><Code>" + e.code + "</Code><Message>" + esc(e.getMessage())
                    + "</Message><RequestId>stand-in</RequestId><HostId>localhost</HostId></Error>");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "<Error><Code>InternalError</Code><Message>" + esc(String.valueOf(e)) + "</Message></Error>");
        } finally {
            ex.close();
        }
    }

    private String listObjects(String bucket, Map<String, String> q) throws Exception {
        String prefix = q.getOrDefault("prefix", ""), marker = q.getOrDefault("marker", "");
        String delimiter = q.getOrDefault("delimiter", "");
        int maxKeys = Integer.parseInt(q.getOrDefault("max-keys", "100"));
        Path root = bucketDir(bucket).toPath();
        List<String> keys;
        try (Stream<Path> files = Files.walk(root)) {
            keys = files.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .sorted().collect(Collectors.toList());
        }
        StringBuilder entries = new StringBuilder();
        String last = null;
        int count = 0;
        boolean truncated = false;
        for (String key : keys) {
            int d = delimiter.isEmpty() || !key.startsWith(prefix) ? -1 : key.indexOf(delimiter, prefix.length());
            String entry = d < 0 ? key : key.substring(0, d + delimiter.length());
            if (!key.startsWith(prefix) || entry.compareTo(marker) <= 0 || entry.equals(last)) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            last = entry;
            if (d >= 0) {
                entries.append("<CommonPrefixes><Prefix>").append(esc(entry)).append("</Prefix></CommonPrefixes>");
            } else {
                File file = root.resolve(key).toFile();
                entries.append("<Contents><Key>").append(esc(key)).append("</Key><LastModified>")
                        .append(iso(new Date(file.lastModified()))).append("</LastModified><ETag>\"")
                        .append(md5(Files.readAllBytes(file.toPath()))).append("\"</ETag><Type>Normal</Type><Size>")
                        .append(file.length()).append("</Size><StorageClass>Standard</StorageClass>")
                        .append("<Owner><ID>stand-in</ID><DisplayName>stand-in</DisplayName></Owner></Contents>");
            }
        }
        return "<ListBucketResult><Name>" + esc(bucket) + "</Name><Prefix>" + esc(prefix) + "</Prefix><Marker>"
                + esc(marker) + "</Marker><MaxKeys>" + maxKeys + "</MaxKeys><Delimiter>" + esc(delimiter)
                + "</Delimiter><IsTruncated>" + truncated + "</IsTruncated>"
                + (truncated ? "<NextMarker>" + esc(last) + "</NextMarker>" : "") + entries + "</ListBucketResult>";
    }

    /**
     * Returns every upload of the bucket whose key starts with the prefix in a single page:
     * max-uploads, key-marker, upload-id-marker and delimiter are ignored and IsTruncated is
     * always false, whereas OSS pages this list at up to 1000 uploads a page.
     */
    private String listUploads(String bucket, Map<String, String> q) {
        String prefix = q.getOrDefault("prefix", "");
        StringBuilder xml = new StringBuilder("<ListMultipartUploadsResult><Bucket>" + esc(bucket) + "</Bucket><Prefix>"
                + esc(prefix) + "</Prefix><MaxUploads>1000</MaxUploads><IsTruncated>false</IsTruncated>");
        uploads.values().stream().filter(u -> u.bucket.equals(bucket) && u.key.startsWith(prefix))
                .sorted((a, b) -> a.key.compareTo(b.key)).forEach(u -> xml.append("<Upload><Key>").append(esc(u.key))
                        .append("</Key><UploadId>").append(u.id).append("</UploadId><StorageClass>Standard</StorageClass><Initiated>")
                        .append(iso(u.initiated)).append("</Initiated></Upload>"));
        return xml.append("</ListMultipartUploadsResult>").toString();
    }

    /**
     * Parts are joined in the order the request lists them, with no check that part numbers ascend
     * or that every part but the last meets the 100 KB minimum; OSS enforces both. The returned
     * ETag is the MD5 of the whole object, whereas OSS gives a multipart object an ETag that is
     * not the MD5 of its content.
     */
    private String complete(Upload upload, byte[] body) throws Exception {
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        NodeList parts = xml(body).getElementsByTagName("Part");
        for (int i = 0; i < parts.getLength(); i++) {
            Element part = (Element) parts.item(i);
            byte[] content = upload.parts.get(Integer.valueOf(text(part, "PartNumber")));
            if (content == null || !md5(content).equals(text(part, "ETag").replace("\"", ""))) {
                throw new OssError(400, "InvalidPart", "part " + text(part, "PartNumber") + " was not uploaded");
            }
            object.write(content);
        }
        File file = new File(bucketDir(upload.bucket), upload.key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), object.toByteArray());
        uploads.remove(upload.id);
        return "<CompleteMultipartUploadResult><Location>/" + esc(upload.bucket + "/" + upload.key) + "</Location><Bucket>"
                + esc(upload.bucket) + "</Bucket><Key>" + esc(upload.key) + "</Key><ETag>\"" + md5(object.toByteArray())
                + "\"</ETag></CompleteMultipartUploadResult>";
    }

    /** Answers the CSV meta end frame: one split per record, as the request's format reads them. */
    private void meta(HttpExchange ex, byte[] object, Element request) throws IOException {
        List<Record> records = parse(object, (Element) request.getElementsByTagName("CSV").item(0));
        ByteBuffer end = ByteBuffer.allocate(28).putLong(object.length).putInt(200).putInt(records.size())
                .putLong(records.size()).putInt(records.isEmpty() ? 0 : records.get(0).fields.size());
        ex.sendResponseHeaders(200, 0);
        frame(ex.getResponseBody(), CSV_META_END_FRAME, object.length, end.array());
    }

    /**
     * Writes the data records of the requested split range (all of them without a range) in the
     * output format, one data frame per record, then the end frame. A header record (the first,
     * for header Use or Ignore) and comment records are not data.
     */
    private void select(HttpExchange ex, byte[] object, Element request) throws Exception {
        String expression = new String(Base64.getDecoder().decode(text(request, "Expression")), StandardCharsets.UTF_8);
        if (!expression.trim().replaceAll("\\s+", " ").equalsIgnoreCase("select * from ossobject")) {
            throw new OssError(400, "InvalidArgument", "the OSS stand-in only runs select * from ossobject");
        }
        Element in = (Element) ((Element) request.getElementsByTagName("InputSerialization").item(0)).getElementsByTagName("CSV").item(0);
        Element out = (Element) ((Element) request.getElementsByTagName("OutputSerialization").item(0)).getElementsByTagName("CSV").item(0);
        List<Record> records = parse(object, in);
        String header = text(in, "FileHeaderInfo"), comment = b64(in, "CommentCharacter", "");
        String range = text(in, "Range");
        long first = 0, last = Long.MAX_VALUE;
        if (!range.isEmpty()) {
            // Only the text after '=' is used, read as record indices, so line-range and
            // split-range select the same records here; OSS counts lines for line-range and
            // splits, each of which can hold many lines, for split-range.
            String[] bounds = range.substring(range.indexOf('=') + 1).split("-", -1);
            first = bounds[0].isEmpty() ? 0 : Long.parseLong(bounds[0]);
            last = bounds[1].isEmpty() ? Long.MAX_VALUE : Long.parseLong(bounds[1]);
        }
        String recordDelimiter = b64(out, "RecordDelimiter", "\n"), fieldDelimiter = b64(out, "FieldDelimiter", ",");
        String quote = b64(out, "QuoteCharacter", "\"");
        ex.sendResponseHeaders(200, 0);
        OutputStream body = ex.getResponseBody();
        String text = new String(object, StandardCharsets.ISO_8859_1);
        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            if (i < first || i > last || (i == 0 && !header.isEmpty() && !header.equals("None"))
                    || (!comment.isEmpty() && text.startsWith(comment, record.start))) {
                continue;
            }
            StringBuilder row = new StringBuilder();
            for (String field : record.fields) {
                if (row.length() > 0) {
                    row.append(fieldDelimiter);
                }
                boolean quoted = field.contains(fieldDelimiter) || field.contains(quote)
                        || recordDelimiter.chars().anyMatch(c -> field.indexOf(c) >= 0);
                row.append(quoted ? quote + field.replace(quote, quote + quote) + quote : field);
            }
            frame(body, DATA_FRAME, record.end, row.append(recordDelimiter).toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        frame(body, END_FRAME, object.length, ByteBuffer.allocate(12).putLong(object.length).putInt(200).array());
    }

    /**
     * Splits a CSV object into records by the delimiters and quote char of the request's CSV
     * element; bytes are read one to one as ISO-8859-1 chars.
     */
    private static List<Record> parse(byte[] object, Element csv) {
        String recordDelimiter = b64(csv, "RecordDelimiter", "\n"), fieldDelimiter = b64(csv, "FieldDelimiter", ",");
        String quote = b64(csv, "QuoteCharacter", "\"");
        String text = new String(object, StandardCharsets.ISO_8859_1);
        List<Record> records = new ArrayList<>();
        Record record = new Record();
        StringBuilder field = new StringBuilder();
        boolean fieldStart = true, inQuote = false;
        int i = 0;
        while (i < text.length()) {
            if (inQuote) {
                if (text.startsWith(quote + quote, i)) {
                    field.append(quote);
                    i += 2;
                } else {
                    inQuote = !text.startsWith(quote, i);
                    field.append(inQuote ? text.substring(i, i + 1) : "");
                    i++;
                }
            } else if (fieldStart && text.startsWith(quote, i)) {
                inQuote = true;
                fieldStart = false;
                i++;
            } else if (text.startsWith(fieldDelimiter, i)) {
                record.fields.add(field.toString());
                field.setLength(0);
                fieldStart = true;
                i += fieldDelimiter.length();
            } else if (text.startsWith(recordDelimiter, i)) {
                record.fields.add(field.toString());
                i += recordDelimiter.length();
                record.end = i;
                records.add(record);
                record = new Record();
                record.start = i;
                field.setLength(0);
                fieldStart = true;
            } else {
                field.append(text.charAt(i++));
                fieldStart = false;
            }
        }
        if (record.start < text.length()) {
            record.fields.add(field.toString());
            record.end = text.length();
            records.add(record);
        }
        return records;
    }

    private static void frame(OutputStream out, int type, long scanned, byte[] payload) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(24 + payload.length);
        frame.putInt(0x01000000 | type).putInt(8 + payload.length).putInt(0).putLong(scanned).put(payload);
        CRC32 crc = new CRC32();
        crc.update(frame.array(), 12, 8 + payload.length);
        out.write(frame.putInt((int) crc.getValue()).array());
    }

    private Upload upload(String id, String bucket, String key) throws OssError {
        Upload upload = uploads.get(id);
        if (upload == null || !upload.bucket.equals(bucket) || !upload.key.equals(key)) {
            throw new OssError(404, "NoSuchUpload", "no upload " + id + " for " + bucket + "/" + key);
        }
        return upload;
    }

    private File bucketDir(String bucket) throws OssError {
        File dir = new File(data, bucket);
        if (!dir.isDirectory()) {
            throw new OssError(404, "NoSuchBucket", "no bucket " + bucket);
        }
        return dir;
    }

    private byte[] readObject(String bucket, String key) throws Exception {
        File file = new File(bucketDir(bucket), key);
        if (!file.isFile()) {
            throw new OssError(404, "NoSuchKey", "no object " + key);
        }
        return Files.readAllBytes(file.toPath());
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = ex.getRequestBody().read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String xml) throws IOException {
        byte[] body = xml == null ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static Element xml(byte[] body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    /** A CSV setting as the OSS client sends it: base64 of its bytes. */
    private static String b64(Element parent, String tag, String fallback) {
        String value = text(parent, tag);
        return value.isEmpty() ? fallback : new String(Base64.getDecoder().decode(value), StandardCharsets.ISO_8859_1);
    }

    static String md5(byte[] content) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
