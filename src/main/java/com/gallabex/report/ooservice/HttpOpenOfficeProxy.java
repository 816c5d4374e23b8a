package com.gallabex.report.ooservice;

import com.gallabex.report.oo.OpenOfficeProxy;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Simple implementation of {@link OpenOfficeProxy} for use on the client side, i.e. without providing an
 * {@link OOServiceManager}, but communicating with a free configured {@link HttpOpenOfficeHandler}.
 */
public class HttpOpenOfficeProxy implements OpenOfficeProxy {

	private String address;
 
	/**
	 * Constructs a {@link HttpOpenOfficeProxy}.
	 * 
	 * @param scheme
	 *            to connect with, normally <em>https</em> or <em>http</em>
	 * @param host
	 *            to connect with, like <em>myhost.example</em>
	 * @param port
	 *            to connect with, like <em>8443</em>
	 */
	public HttpOpenOfficeProxy(String scheme, String host, String port) {
		this.address = scheme + "://" + host + ":" + port + "/ooproxy/";
	}

	@Override
	public byte[] prepareDocument(OOJob ooJob) throws Exception {
		URL url = new URL(address);
		
		HttpURLConnection connection;

		/*
		 * Serialize ooJob as byte array
		 */
		System.out.println("HttpOpenOfficeProxy - Serializing OOJob to byteArrayOutputStream");
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(byteArrayOutputStream);
		oos.writeObject(ooJob);
		oos.close();
		byte[] ooJobAsByteArray = byteArrayOutputStream.toByteArray();
		System.out.println("HttpOpenOfficeProxy - Got byteArray of length " + ooJobAsByteArray.length);

		/*
		 * Opening connection
		 */
		System.out.println("HttpOpenOfficeProxy - Opening connection to " + url);
		connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(2000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Length", String.valueOf(ooJobAsByteArray.length));
		connection.setFixedLengthStreamingMode(ooJobAsByteArray.length);
		connection.setInstanceFollowRedirects(false);

		/*
		 * Send the ooJob
		 */
		System.out.println("HttpOpenOfficeProxy - Sending ooJob as byteArray to " + url);
		OutputStream outputStream = connection.getOutputStream();
		outputStream.write(ooJobAsByteArray);
		outputStream.close();

		/*
		 * Receive the response and convert it to a byte array
		 */
		int contentLength = connection.getContentLength();
		System.out.println("HttpOpenOfficeProxy - ContentLength to read: " + contentLength + ", getting inputStream for reading");
		InputStream inputStream = connection.getInputStream();
		byte[] buffer = new byte[contentLength];
		
		int read = 0;

		try (inputStream) {
			do {
				System.out.println("Bytes read from inputStream: " + read);
				int bytes = inputStream.read(buffer, read, contentLength - read);
				if (bytes < 0) {
					throw new EOFException("Response ended after " + read + " of " + contentLength + " bytes");
				}
				read += bytes;
			} while (read < contentLength);
		}

		System.out.println("HttpOpenOfficeProxy - Received conversion result as byteArray of length " + buffer.length);
		return buffer;
	}

	@Override
	public String toString() {
		return "HttpOpenOfficeProxy [address=" + address + "]";
	}
}
