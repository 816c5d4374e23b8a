/*
 * Adapts a java.io OutputStream to the UNO XOutputStream interface so office components can write
 * into it, with each call passing straight through to the wrapped stream. Java IO failures are
 * printed and rethrown as UNO IOExceptions carrying the original exception's toString, because
 * these methods can only declare UNO exceptions.
 */
package com.gallabex.report.oo;

import com.sun.star.io.BufferSizeExceededException;
import com.sun.star.io.IOException;
import com.sun.star.io.NotConnectedException;
import com.sun.star.io.XOutputStream;

import java.io.OutputStream;

/**
 * Wraps a {@link OutputStream} into a class implementing
 * {@link XOutputStream}.
 */
public class XOutputStreamWrapper implements XOutputStream {

	public XOutputStreamWrapper(final OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	@Override
	public void writeBytes(byte[] bytes)
			throws NotConnectedException, BufferSizeExceededException, IOException {
		try {
			this.outputStream.write(bytes);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		}
	}

	@Override
	public void flush() throws NotConnectedException, BufferSizeExceededException, IOException {
		try {
			this.outputStream.flush();
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		}
	}

	@Override
	public void closeOutput() throws NotConnectedException, BufferSizeExceededException, IOException {
		try {
			this.outputStream.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		}
	}

	/**
	 * Set once by the constructor; only closeOutput closes it.
	 */
	private OutputStream outputStream;
}
