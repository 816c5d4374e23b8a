/*
 * Builds a temporary working folder, picks three free ports, and writes the start and kill wrapper
 * scripts and ooservice.xml into it; jdbc.properties is copied in as well when asked. It then
 * starts LibreOffice through TestOffice and launches OOServiceManagerMain in a child VM inside
 * that folder, returning only once the service's HTTP and RMI ports answer. Tests read the ports,
 * restarts.log and the office pid file through this object, and close() stops the service VM
 * before killing the office. Static helpers build ODT bytes, read the text of a PDF and open the
 * logging database.
 */
package com.gallabex.report.ooservice;

import com.gallabex.report.TestDocuments;
import com.gallabex.report.TestOffice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * The conversion service as its users start it: OOServiceManagerMain in a VM of its own, in a
 * working folder with ooservice.xml and jdbc.properties, beside a LibreOffice of its own whose
 * start and kill commands record each call in restarts.log.
 */
final class TestService implements AutoCloseable {

	/**
	 * folder is the child VM's working directory, so the relative ./start.sh, ./kill.sh and
	 * restarts.log paths resolve inside it.
	 */
	final File folder;
	final int officePort;
	final int httpPort;
	final int rmiPort;
	private final Process process;

	TestService(String retryPolicy) throws Exception {
		this(retryPolicy, true);
	}

	/**
	 * @param withDatabase whether the working folder gets service/jdbc.properties
	 */
	TestService(String retryPolicy, boolean withDatabase) throws Exception {
		folder = Files.createTempDirectory("ooservice").toFile();
		officePort = TestOffice.freePort();
		httpPort = TestOffice.freePort();
		rmiPort = TestOffice.freePort();
		writeScript("start.sh", "start-oo.sh");
		writeScript("kill.sh", "kill-oo.sh");
		// The retry policy is spliced in as given, so the caller passes a complete retryPolicy
		// element.
		Files.writeString(new File(folder, "ooservice.xml").toPath(), "<ooservice>" + retryPolicy
				+ "<oo host=\"localhost\" port=\"" + officePort + "\" startFile=\"./start.sh\" killFile=\"./kill.sh\""
				+ " minStartupTime=\"1000\" maxStartupTime=\"30000\"/>"
				+ "<http port=\"" + httpPort + "\"/><rmi port=\"" + rmiPort + "\"/></ooservice>");
		if (withDatabase) {
			Files.copy(new File(TestOffice.SERVICE_FOLDER, "jdbc.properties").toPath(),
					new File(folder, "jdbc.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The office is started here, before the service VM is launched.
		TestOffice.start(folder, officePort);
		process = new ProcessBuilder("java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				OOServiceManagerMain.class.getName())
				.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "service.log")).start();
		TestOffice.awaitPort(httpPort, 30000);
		TestOffice.awaitPort(rmiPort, 30000);
	}

	private void writeScript(String name, String command) throws Exception {
		Path script = new File(folder, name).toPath();
		// The script logs its own name and then execs the shared command with the office port, so
		// the shell is replaced by that command instead of waiting for it.
		Files.writeString(script, "#!/bin/sh\necho " + name + " >> restarts.log\nexec "
				+ new File(TestOffice.SERVICE_FOLDER, command) + " " + officePort + "\n");
		// The service runs the script directly by path, so it needs the executable bit.
		script.toFile().setExecutable(true);
	}

	String restarts() throws Exception {
		File log = new File(folder, "restarts.log");
		return log.exists() ? Files.readString(log.toPath()) : "";
	}

	String officePid() throws Exception {
		// The pid is read from oo-<officePort>.pid in the folder; trim removes the trailing
		// newline.
		return Files.readString(new File(folder, "oo-" + officePort + ".pid").toPath()).trim();
	}


	/**
	 * The text goes into the XML as it stands, so it must not contain markup characters such as <
	 * or &.
	 */
	static byte[] text(String text) throws Exception {
		return TestDocuments.document(TestDocuments.TEXT, "",
				"<office:text><text:p text:style-name=\"Standard\">" + text + "</text:p></office:text>");
	}

	static String pdfText(byte[] pdf) throws Exception {
		Path file = Files.createTempFile("converted", ".pdf");
		Files.write(file, pdf);
		// With - as the output file, pdftotext writes the text to stdout, which is read to the end
		// as UTF-8.
		Process pdftotext = new ProcessBuilder("pdftotext", file.toString(), "-").start();
		return new String(pdftotext.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * The conversion log of service/jdbc.properties.
	 */
	static Connection database() throws Exception {
		Properties properties = new Properties();
		// Reads the url, user and password from the shared service/jdbc.properties, even for a
		// TestService created without a copy of it.
		properties.load(Files.newInputStream(new File(TestOffice.SERVICE_FOLDER, "jdbc.properties").toPath()));
		return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"),
				properties.getProperty("password"));
	}

	@Override
	public void close() throws Exception {
		// Waiting for the VM to exit before killing the office keeps the service from reacting to
		// the office going away.
		process.destroy();
		process.waitFor();
		TestOffice.kill(folder, officePort);
	}
}
