// A stand-in for the REST conversion server that com.gallabex.report.ooservice.JODConverterService
// talks to, written from that caller alone: it answers a multipart POST whose part "data" holds the
// document (its file name gives the input extension) to a path ending in the target extension,
// e.g. /convert/pdf, converts the document with LibreOffice (soffice --headless --convert-to, with a
// profile folder of its own) and sends back the converted bytes, or HTTP 500 with a message.
// Listens on 127.0.0.1 only. Run from the project folder after `mvn package -DskipTests`:
//   java -cp 'target/lib/*' stubs/ConversionServerStub.java 8085
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import javax.servlet.http.Part;
import org.eclipse.jetty.util.MultiPartInputStream;

public class ConversionServerStub {

	private static Path profile;

	public static void main(String[] args) throws Exception {
		profile = Files.createTempDirectory("conversion-stub-profile");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		// no executor is set, so requests are served one after the other and share the profile safely
		server.createContext("/", ConversionServerStub::handle);
		server.start();
		System.out.println("Conversion stand-in listening on 127.0.0.1:" + args[0]);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Path work = Files.createTempDirectory("conversion-stub");
		try {
			String path = exchange.getRequestURI().getPath();
			String target = path.substring(path.lastIndexOf('/') + 1);
			MultiPartInputStream multipart = new MultiPartInputStream(exchange.getRequestBody(),
					exchange.getRequestHeaders().getFirst("Content-Type"), MultiPartInputStream.__DEFAULT_MULTIPART_CONFIG,
					work.toFile());
			Part data = multipart.getPart("data");
			if (data == null || target.isEmpty()) {
				answer(exchange, 500, "Expected a multipart part 'data' and a target extension at the end of the path");
				return;
			}
			String fileName = ((MultiPartInputStream.MultiPart) data).getContentDispositionFilename();
			String extension = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
			Path input = work.resolve("input" + extension);
			try (InputStream in = data.getInputStream()) {
				Files.copy(in, input);
			}
			Path outDir = Files.createDirectories(work.resolve("out"));
			Process soffice = new ProcessBuilder("soffice", "-env:UserInstallation=" + profile.toUri(), "--headless",
					"--norestore", "--convert-to", target, "--outdir", outDir.toString(), input.toString())
					.redirectErrorStream(true).start();
			String log = new String(soffice.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			soffice.waitFor();
			File result = outDir.resolve("input." + target).toFile();
			if (!result.isFile()) {
				answer(exchange, 500, "Conversion to " + target + " failed: " + log);
				return;
			}
			byte[] bytes = Files.readAllBytes(result.toPath());
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			answer(exchange, 500, "Conversion failed: " + e);
		} finally {
			try (var files = Files.walk(work)) {
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}

	private static void answer(HttpExchange exchange, int status, String message) throws IOException {
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
