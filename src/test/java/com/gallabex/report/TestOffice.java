package com.gallabex.report;

import com.gallabex.report.oo.DirectOpenOfficeProxy;
import com.gallabex.report.ooservice.OOJob;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * LibreOffice for the tests: instances started with service/start-oo.sh, each in a folder of its
 * own, and ended with service/kill-oo.sh, so that only the instances the tests started are ended.
 */
public final class TestOffice {

	public static final File SERVICE_FOLDER = new File("service").getAbsoluteFile();

	private static int sharedPort;

	private TestOffice() {
	}

	/**
	 * @return the port of the LibreOffice that the tests of this VM share; it is started on the
	 *         first call and ended when the VM ends
	 */
	public static synchronized int sharedPort() throws Exception {
		if (sharedPort == 0) {
			File folder = Files.createTempDirectory("office").toFile();
			int port = freePort();
			start(folder, port);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> kill(folder, port)));
			sharedPort = port;
		}
		return sharedPort;
	}

	public static DirectOpenOfficeProxy sharedProxy() throws Exception {
		return new DirectOpenOfficeProxy("localhost", String.valueOf(sharedPort()), null, null, null, null);
	}

	/**
	 * @return a conversion job of the data from one format to the other
	 */
	public static OOJob job(String inputFormat, String outputFormat, byte[] data) {
		OOJob job = new OOJob();
		job.setInputFormat(inputFormat);
		job.setOutputFormat(outputFormat);
		job.setData(data);
		return job;
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts LibreOffice in the folder, listening on the port, and waits until it accepts
	 * connections.
	 */
	public static void start(File folder, int port) throws Exception {
		new ProcessBuilder(new File(SERVICE_FOLDER, "start-oo.sh").getPath(), String.valueOf(port))
				.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "office.log")).start();
		awaitPort(port, 60000);
	}

	public static void kill(File folder, int port) {
		try {
			new ProcessBuilder(new File(SERVICE_FOLDER, "kill-oo.sh").getPath(), String.valueOf(port))
					.directory(folder).inheritIO().start().waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void awaitPort(int port, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("Nothing listens on port " + port, e);
				}
				Thread.sleep(200);
			}
		}
	}
}
