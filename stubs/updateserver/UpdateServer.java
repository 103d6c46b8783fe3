/*
 * Stand-in for the content update server: a small HTTP server on this machine that serves one
 * folder. /app/synchro.xml lists the folder's files as the app's updater reads them (local path,
 * URL on this server, modification date in seconds, size in bytes); /app/files/<path> serves each
 * listed file; anything else is 404.
 * Run on its own: java -cp target/test-classes updateserver.UpdateServer <folder> [port]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {

	private static final String SYNCHRO = "/app/synchro.xml";
	private static final String FILES = "/app/files/";

	private final Path folder;
	private final HttpServer server;

	public UpdateServer(File folder, int port) throws IOException {
		this.folder = folder.toPath().toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address the app's updater reads, for the setting happli_day.updateurl. */
	public String synchroUrl() {
		return baseUrl() + SYNCHRO;
	}

	public void stop() {
		server.stop(0);
	}

	private String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals(SYNCHRO)) {
			body = synchro().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		} else if (path.startsWith(FILES)) {
			Path file = folder.resolve(path.substring(FILES.length())).normalize();
			if (file.startsWith(folder) && Files.isRegularFile(file))
				body = Files.readAllBytes(file);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private String synchro() throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<synchro>\n");
		for (Path file : files) {
			String local = folder.relativize(file).toString().replace(File.separatorChar, '/');
			xml.append("\t<modificationdate>\n")
				.append("\t\t<local>").append(local).append("</local>\n")
				.append("\t\t<distant>").append(baseUrl()).append(FILES).append(local).append("</distant>\n")
				.append("\t\t<date>").append(Files.getLastModifiedTime(file).toMillis() / 1000).append("</date>\n")
				.append("\t\t<size>").append(Files.size(file)).append("</size>\n")
				.append("\t</modificationdate>\n");
		}
		return xml.append("</synchro>\n").toString();
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + args[0] + " at " + server.synchroUrl());
	}
}
