/*
 * Holds a zip entry together with its bytes; only the bytes can be swapped afterwards.
 */
package com.gallabex.report.od;

import java.util.zip.ZipEntry;

/**
 * Simple class which contains an ZipEntry-Object and a byte[]-Object
 */
public class ZipElement {
	private ZipEntry zipEntry = null;
	private byte[] buffer = null;

	public ZipElement(ZipEntry zipEntry, byte[] buffer) {
		this.zipEntry = zipEntry;
		this.buffer = buffer;
	}

	public ZipEntry getZipEntry() {
		return zipEntry;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Leaves the stored ZipEntry unchanged, so its size fields may no longer match the new buffer.
	 */
	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

}
