package com.gallabex.report.oo;

import com.sun.star.io.BufferSizeExceededException;
import com.sun.star.io.IOException;
import com.sun.star.io.NotConnectedException;
import com.sun.star.io.XInputStream;
import com.sun.star.io.XSeekable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Wraps a byte array in an <code>XInputStream</code>.
 */
public class XInputStreamWrapper implements XInputStream, XSeekable {

	/**
	 * Position in the data where a reading of bytes starts.
	 */
	private int position = 0;

	/**
	 * Holds the data from which to read.
	 */
	private byte[] data;

	/**
	 * Creates a new {@link XInputStreamWrapper}.
	 * 
	 * @param allBytes
	 *        The bytes that can be read.
	 */
	public XInputStreamWrapper(byte[] allBytes) {
		// The array is kept, not copied, so later changes by the caller show through in reads.
		this.data = allBytes;
	}

	/**
	 * Creates a new {@link XInputStreamWrapper}.
	 * 
	 * @param is
	 *        The {@link InputStream} from which to first read all bytes into memory. After that these bytes can be read
	 *        like the other constructor would do directly.
	 * @throws IOException
	 */
	public XInputStreamWrapper(final InputStream is) throws IOException {
		// The whole stream is read into memory one byte at a time and is not closed here. A
		// java.io.IOException is rethrown as the UNO IOException with only its message.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int i;
			while ((i = is.read()) != -1) {
				baos.write(i);
				baos.flush();
			}
		} catch (java.io.IOException e) {
			throw new IOException(e.getMessage());
		}
		this.data = baos.toByteArray();
	}

	@Override
	public synchronized int readBytes(byte[][] buffer, int requestedBytes) throws NotConnectedException,
	        BufferSizeExceededException, IOException, RuntimeException {
		if (this.data != null) {

			// Requests are cut to what remains. Example: length 10, position 8, request 5 returns
			// 2 bytes and leaves the position at 10.
			final int available = this.available();

			int bytesToRead = 0;
			if (requestedBytes > available) {
				bytesToRead = available;
			} else {
				bytesToRead = requestedBytes;
			}

			// buffer[0] is replaced by an array of exactly the bytes read, which has zero length
			// at the end of the data.
			buffer[0] = new byte[bytesToRead];

			for (int i = 0; i < bytesToRead; i++) {
				buffer[0][i] = this.data[this.position++];
			}

			return bytesToRead;

		} else {
			// Null data behaves like an empty stream.
			buffer[0] = new byte[0];
			return 0;
		}
	}

	@Override
	public int readSomeBytes(byte[][] buffer, int requestedBytes) throws NotConnectedException,
	        BufferSizeExceededException, IOException {
		return readBytes(buffer, requestedBytes);
	}

	@Override
	public void skipBytes(int n) throws NotConnectedException, BufferSizeExceededException, IOException {
		// Skipping past the end stops at the end. Example: length 10, position 8, skip 5 gives
		// position 10.
		this.position += n;

		if (this.position > this.data.length) {
			this.position = this.data.length;
		}
	}

	@Override
	public int available() throws NotConnectedException, IOException {
		int available = 0;
		if (this.data != null) {
			available = this.data.length - this.position;
		}
		if (available < 0) {
			available = 0;
		}
		return available;
	}

	@Override
	public void closeInput() throws NotConnectedException, IOException {
		// Closing only moves the position to the end, so later reads return zero bytes until seek
		// moves it back.
		this.position = this.data.length;
	}

	@Override
	public void seek(long location) throws com.sun.star.lang.IllegalArgumentException, IOException {
		if (this.data != null) {
			if (location < 0) {
				throw new com.sun.star.lang.IllegalArgumentException();
			} else if (location > this.data.length) {
				this.position = this.data.length;
			} else {
				this.position = (int) location;
			}
		}
	}

	@Override
	public long getPosition() throws IOException {
		return this.position;
	}

	@Override
	public long getLength() throws IOException {
		if (this.data != null) {
			return this.data.length;
		} else {
			return 0;
		}
	}
}
