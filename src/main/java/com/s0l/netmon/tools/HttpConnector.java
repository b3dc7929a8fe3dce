/*
 * encodeMIME packs named byte parts into one multipart body, and doRequest posts such a body with
 * a content type naming the same BOUNDARY, returning the response bytes.
 */
package com.s0l.netmon.tools;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Posts multipart/form-data bodies, as the location services take them. Failures throw.
 */
public class HttpConnector {
	private static final String BOUNDARY = "NetMonBoundary0123456789";

	/**
	 * One part per entry: names[i] is the form field, fileNames[i] its file name and contents[i]
	 * its bytes.
	 */
	public static byte[] encodeMIME(String[] names, String[] fileNames, byte[][] contents) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Indexes follow names, so fileNames and contents need at least as many entries; with
		// empty names the body is only the closing line.
		for (int i = 0; i < names.length; i++) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + names[i]
					+ "\"; filename=\"" + fileNames[i] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(contents[i]);
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	public static byte[] doRequest(String url, byte[] body) throws IOException {
		Request request = new Request.Builder()
				.url(url)
				.post(RequestBody.create(MediaType.parse("multipart/form-data; boundary=" + BOUNDARY), body))
				.build();
		// A fresh client per call; execute() blocks until the answer arrives, so callers must be
		// off the main thread.
		Response response = new OkHttpClient().newCall(request).execute();
		// Any status outside 200 to 299 becomes an IOException carrying the code and URL.
		if (!response.isSuccessful())
			throw new IOException("HTTP " + response.code() + " from " + url);
		return response.body().bytes();
	}
}
