/*
 * Stand-in for the upload server (its upload_db.php and upload.php pages and its database),
 * which can't be had here: a small HTTP server on this machine that takes the sketch's
 * multipart/form-data POSTs and stores each received file under its file name in a folder.
 * Start: java -cp target/classes uploadserver.UploadServer [port] [folder]
 */
package uploadserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer {
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private final HttpServer server;
	private final File folder;

	public UploadServer(int port, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		int status = 200;
		Matcher b = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!ex.getRequestMethod().equals("POST") || !b.find()) {
			status = 400;
			reply = "a multipart/form-data POST is expected";
		} else {
			reply = "stored:";
			byte[] body = ex.getRequestBody().readAllBytes();
			byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0) {
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
				int next = indexOf(body, delimiter, at + delimiter.length);
				if (headersEnd < 0 || next < 0)
					break;
				String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
				Matcher f = FILENAME.matcher(headers);
				if (f.find()) {
					String name = new File(f.group(1)).getName();
					// the part ends with CRLF before the next delimiter
					Files.write(new File(folder, name).toPath(), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
					reply += " " + name;
				}
				at = next;
			}
		}
		byte[] page = ("<html><body>" + reply + "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, page.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(page);
		}
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "uploads");
		UploadServer s = new UploadServer(port, folder);
		System.out.println("Upload stand-in on http://localhost:" + s.port() + "/, storing into " + folder.getAbsolutePath());
	}
}
