package com.gallabex.report.oo;

import com.gallabex.report.od.DocumentFormat;
import com.gallabex.util.SystemHelper;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Holds helper methods regarding integrations with OpenOffice products.
 */
public class OpenOfficeHelper {

	private static final Logger log = Logger.getLogger("global"); //$NON-NLS-1$

	public static final String OO_EXECUTABLE_WINDOWS = "soffice.exe"; //$NON-NLS-1$
	public static final String OO_EXECUTABLE_LINUX = "soffice"; //$NON-NLS-1$
	public static final String OO_EXECUTABLE_MAC_OS_10 = "soffice"; //$NON-NLS-1$

	/**
	 * Gets the executable name of the OpenOffice process for the operating system of this VM. Returns NULL if no
	 * executable is known for the operating system.
	 */
	public static String getOpenOfficeExecutable() {
		// Stays null on any system other than Windows, Linux or Mac OS X, and callers must allow
		// for that.
		String executable = null;

		if (SystemHelper.isWindows()) {
			executable = OO_EXECUTABLE_WINDOWS;
		} else if (SystemHelper.isLinux()) {
			executable = OO_EXECUTABLE_LINUX;
		} else if (SystemHelper.isMacOSX()) {
			executable = OO_EXECUTABLE_MAC_OS_10;
		}

		return executable;
	}

	/**
	 * Tests if OpenOffice is already running. Returns NULL if no Executable can be tested (not found or for operating
	 * system of this VM).
	 */
	public static Boolean isOpenOfficeRunning() {
		// Three states: null means no executable is known for this system, which is not the same
		// as "not running".
		Boolean result = null;

		String executable = getOpenOfficeExecutable();
		if (executable != null) {
			result = SystemHelper.isRunning(executable);
		}

		return result;
	}

	/**
	 * Starts OpenOffice in background.
	 * 
	 * @throws IOException
	 *             if the OpenOffice executable for the operating system of this VM could not be started
	 */
	public static void startOpenOffice() throws IOException {
		String executable = getOpenOfficeExecutable();
		// On an unknown system nothing is started and no exception is thrown.
		if (executable != null) {
			log.info("Starting OpenOffice executable " + executable); //$NON-NLS-1$
			SystemHelper.startExecutableAsync(executable);
		}
	}

	public static DocumentFormat getDocumentFormatByFormatKey(String formatKey) {
		// The lookup ignores case, so "PDF" and "pdf" both match. An unknown key gives null, and a
		// null key throws NullPointerException.
		return OpenOfficeConstants.FORMAT_KEYS_AND_DOCUMENT_FORMAT_MAP.get(formatKey.toUpperCase());
	}

	public static DocumentFormat getDocumentFormatByFileExtension(String fileExtension) {
		return OpenOfficeConstants.EXTENSION_AND_DOCUMENT_FORMAT_MAP.get(fileExtension.toUpperCase());
	}

	/**
	 * Example: "xls" gives "xls97", and "XLSX" gives "xlsx".
	 */
	public static String getFormatKeyByFileExtension(String fileExtension) {
		String formatKey = null;
		DocumentFormat documentFormat = getDocumentFormatByFileExtension(fileExtension);
		if (documentFormat != null) {
			formatKey = documentFormat.getFormatKey();
		}
		return formatKey;
	}

	/**
	 * Example: "doc97" gives "doc". An unknown key gives null.
	 */
	public static String getFileExtensionByFormatKey(String formatKey) {
		String fileExtension = null;
		DocumentFormat documentFormat = getDocumentFormatByFormatKey(formatKey);
		if (documentFormat != null) {
			fileExtension = documentFormat.getExtension();
		}
		return fileExtension;
	}

	public static DocumentFormat[] getAvailableDocumentFormats(DocumentFormat templateFormat) {
		DocumentFormat[] availableDocumentFormats = null;
		// Formats are compared by identity; the constants are the DocumentFormat enum's, and any
		// other format gets the empty array. The result is never null.
		if (templateFormat == OpenOfficeConstants.DOC_FORMAT_ODS) {
			// The shared constant array is returned as is, so writes by a caller change it for
			// every later caller.
			availableDocumentFormats = OpenOfficeConstants.ODS_CONVERT_FORMATS;
		} else if (templateFormat == OpenOfficeConstants.DOC_FORMAT_ODT) {
			availableDocumentFormats = OpenOfficeConstants.ODT_CONVERT_FORMATS;
		} else if (templateFormat == OpenOfficeConstants.DOC_FORMAT_ODG) {
			availableDocumentFormats = OpenOfficeConstants.ODG_CONVERT_FORMATS;
		} else {
			availableDocumentFormats = new DocumentFormat[] {};
		}
		return availableDocumentFormats;
	}
}
