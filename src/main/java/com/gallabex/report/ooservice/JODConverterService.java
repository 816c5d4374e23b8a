package com.gallabex.report.ooservice;

import com.gallabex.report.od.DocumentFormat;
import com.gallabex.report.oo.OpenOfficeHelper;
import com.gallabex.report.oo.OpenOfficeProxy;
import com.gallabex.util.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * JODConverterService posts documents to a JODConverter service in order to provide
 * document conversion.
 */
public class JODConverterService implements OpenOfficeProxy {

    private String baseUrl;

    /**
     * Constructs a {@link JODConverterService} for making multiple connections
     * 
     * @param baseUrl
     */
    public JODConverterService(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    
	private static final String BINARY_BODY_NAME = "data";

    @Override
	public byte[] prepareDocument(OOJob ooJob) throws Exception {
        // the target URL is the base URL followed by the extension of the output format
    	try (CloseableHttpClient client = HttpClients.createDefault()) {
    		DocumentFormat docFormat = OpenOfficeHelper.getDocumentFormatByFormatKey(ooJob.getOutputFormat());
    		HttpPost httpPost = new HttpPost(baseUrl + docFormat.getExtension());
    		String baseFileName = UUID.randomUUID().toString();
    		// the file is named with the extension of the input format, e.g. "doc" for "doc97"
    		String filePostfix = OpenOfficeHelper.getDocumentFormatByFormatKey(ooJob.getInputFormat()).getExtension();
    		File tmpFile = FileHelper.saveToTmpFile(ooJob.getData(), baseFileName, filePostfix);
    		HttpEntity multipart = MultipartEntityBuilder.create()
    				.addBinaryBody(BINARY_BODY_NAME, tmpFile)
    				.build();
    		httpPost.setEntity(multipart);
        
    		try (CloseableHttpResponse response = client.execute(httpPost)) {
    			try (InputStream inputStream = response.getEntity().getContent()) {
    				byte[] result = readAllBytes(inputStream);
    				int status = response.getStatusLine().getStatusCode();
    				if (status < 200 || status > 299) {
    					throw new IOException("Conversion service answered " + status + ": " + new String(result));
    				}
    				return result;
    			}
    		} finally {
    			// the file and the temporary folder that holds it
    			tmpFile.delete();
    			tmpFile.getParentFile().delete();
    		}
    	}
    }

    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			int len = 0;
			byte[] buffer = new byte[1024];
			while ((len = inputStream.read(buffer)) != -1 ) {
			    baos.write(buffer, 0, len);
			}
			return baos.toByteArray();
		}
	}
}
