package com.gallabex.util;

import java.io.IOException;
import java.util.Locale;

/**
 * Facts about the operating system and its processes.
 */
public class SystemHelper {

	private static String getOsName() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}

	public static boolean isWindows() {
		return getOsName().startsWith("windows");
	}

	public static boolean isLinux() {
		return getOsName().startsWith("linux");
	}

	public static boolean isMacOSX() {
		return getOsName().startsWith("mac os x");
	}

	/**
	 * Tells whether a process of the executable runs. Names are compared without their extension,
	 * so "soffice" also finds the "soffice.bin" process that the soffice launcher starts.
	 */
	public static boolean isRunning(String executable) {
		String name = FileHelper.removeExtension(executable);
		return ProcessHandle.allProcesses()
				.map(process -> process.info().command().orElse(null))
				.filter(command -> command != null)
				.anyMatch(command -> name.equalsIgnoreCase(FileHelper.getNameWithoutExtension(command)));
	}

	/**
	 * Starts the executable, found on the PATH, and returns without waiting for it.
	 */
	public static void startExecutableAsync(String executable) throws IOException {
		new ProcessBuilder(executable).inheritIO().start();
	}
}
