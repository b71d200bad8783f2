/*
 * Stand-in for android.net.http.AndroidHttpClient, which later Android platforms dropped and no
 * registry serves. Written from its callers here (main.comm.ServerLink, shared.ServerUplink), with
 * only the members they use: it hands each request on to Apache HttpClient 4.5 (a DefaultHttpClient,
 * whose HttpParams the callers tune), sends the given user agent, and gzips a request body when it
 * is at least getMinGzipSize bytes long.
 */
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {
	/** Shorter bodies go out as they are: gzip's own header and trailer would outweigh the gain. */
	private static final long MIN_GZIP_SIZE = 256;
	/**
	 * 20 s here; the platform client uses 60 s for both timeouts.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 20 * 1000;

	private final DefaultHttpClient mClient;

	private AndroidHttpClient(DefaultHttpClient client) {
		mClient = client;
	}

	/** A client sending userAgent, with 20 s connect and read timeouts until getParams changes them. */
	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT_MS);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(new DefaultHttpClient(params));
	}

	/** The smallest body, in bytes, that getCompressedEntity gzips. */
	public static long getMinGzipSize(ContentResolver resolver) {
		return MIN_GZIP_SIZE;
	}

	/**
	 * An entity holding data, gzipped (and marked with a gzip content encoding) when it is at least
	 * getMinGzipSize bytes long, else as it is.
	 */
	public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver)
			throws IOException {
		if (data.length < getMinGzipSize(resolver)) {
			return new ByteArrayEntity(data);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		gzip.close();
		ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
		entity.setContentEncoding("gzip");
		return entity;
	}

	public HttpParams getParams() {
		return mClient.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		// Runs on any thread, while the platform client throws when called on the main thread.
		return mClient.execute(request);
	}

	/** Releases the connections; the client is not used afterwards. */
	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
