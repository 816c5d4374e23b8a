package com.gallabex.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * File names, saving, and handing files to the operating system's opener and printer. The methods
 * are static; the instance is what the script variables offer as "fileHelper" and "fh".
 */
public class FileHelper {

	private static final FileHelper INSTANCE = new FileHelper();

	public static FileHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the name after the last '/' or '\', e.g. "report.odt" for "/tmp/report.odt"
	 */
	public static String getName(String path) {
		if (path == null) {
			return null;
		}
		int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(separator + 1);
	}

	/**
	 * @return the path without the extension of its name, e.g. "media/image1" for "media/image1.jpg"
	 */
	public static String removeExtension(String path) {
		if (path == null) {
			return null;
		}
		int dot = getExtensionDot(path);
		return dot < 0 ? path : path.substring(0, dot);
	}

	/**
	 * @return the extension without its dot, e.g. "jpg" for "media/image1.jpg", or null when the name has none
	 */
	public static String getExtension(String path) {
		if (path == null) {
			return null;
		}
		int dot = getExtensionDot(path);
		return dot < 0 ? null : path.substring(dot + 1);
	}

	public static String getNameWithoutExtension(String path) {
		return removeExtension(getName(path));
	}

	private static int getExtensionDot(String path) {
		int dot = path.lastIndexOf('.');
		int nameStart = path.length() - getName(path).length();
		return dot > nameStart ? dot : -1;
	}

	/**
	 * Writes the bytes to the file of that name in the directory, which is created if needed.
	 */
	public static File saveTo(File directory, String fileName, byte[] content) throws IOException {
		Files.createDirectories(directory.toPath());
		File file = new File(directory, fileName);
		Files.write(file.toPath(), content);
		return file;
	}

	public static File saveToTmpFile(byte[] content, String baseFileName, String filePostfix) throws IOException {
		return saveToTmpFile(content, baseFileName, filePostfix, false);
	}

	/**
	 * Writes the bytes to the file baseFileName.filePostfix in a new temporary directory, so the
	 * file keeps its name.
	 */
	public static File saveToTmpFile(byte[] content, String baseFileName, String filePostfix, boolean deleteOnExit)
			throws IOException {
		File directory = Files.createTempDirectory("report").toFile();
		String fileName = filePostfix != null ? baseFileName + "." + filePostfix : baseFileName;
		if (deleteOnExit) {
			// deleted in reverse order of registration: the file first, then its directory
			directory.deleteOnExit();
			new File(directory, fileName).deleteOnExit();
		}
		return saveTo(directory, fileName, content);
	}

	/**
	 * Opens the file with the desktop's opener: xdg-open on Linux, open on Mac OS X.
	 */
	public static void open(File file) throws IOException {
		if (SystemHelper.isWindows()) {
			Desktop.getDesktop().open(file);
		} else {
			run(SystemHelper.isMacOSX() ? "open" : "xdg-open", file.getPath());
		}
	}

	/**
	 * Prints the file with the lp command, to the named printer or, without a name, to the default
	 * printer.
	 */
	public static void print(File file, String printer) throws IOException {
		if (SystemHelper.isWindows()) {
			Desktop.getDesktop().print(file);
			return;
		}
		List<String> command = new ArrayList<String>();
		command.add("lp");
		if (StringHelper.isNotEmpty(printer)) {
			command.add("-d");
			command.add(printer);
		}
		command.add(file.getPath());
		run(command.toArray(new String[0]));
	}

	private static void run(String... command) throws IOException {
		// the output goes where this VM's goes, so a program that the command leaves running
		// cannot block on a full pipe
		Process process = new ProcessBuilder(command).inheritIO().start();
		try {
			int exitValue = process.waitFor();
			if (exitValue != 0) {
				throw new IOException(String.join(" ", command) + " failed with exit value " + exitValue);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(String.join(" ", command) + " was interrupted", e);
		}
	}
}
