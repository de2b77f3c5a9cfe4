/*
 * Downloads a CA certificate on a worker thread and writes it to the path given by
 * Directory.getCaCertificateFilePath, reporting to the UI through Handler messages. run posts a
 * progress message, requestUrl sends an HTTP POST built by getNewHttpClient, and saveCertificate
 * reads the body line by line, extracts the certificate text with IOUtil.parseJson and writes it
 * out. Another thread can call setStop to end the read loop between lines. Whichever way
 * saveCertificate ends, it posts CLOSE_DOWNLOAD_THREAD, after which run posts
 * SUCCESSFULLY_DOWNLOADED or USER_EXIST.
 */
package com.neusoft.neusoftclient.util.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.neusoft.neusoftclient.Directory;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.MessageDefine;
import com.neusoft.neusoftclient.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpDownLoaderThread extends Thread {

	private final String TAG = HttpDownLoaderThread.class.getSimpleName();
	private GlobalApp application = null;
	/**
	 * volatile, so a value written by setStop on another thread is seen by the read loop.
	 */
	private volatile boolean bStop = false;
	private Handler handler = null;
	private String urlstr = null;
	private Context context;
	private SharedPreferences prefs = null;

	public HttpDownLoaderThread(Handler mHandler, String urlStr, Context c,
			GlobalApp application, SharedPreferences prefs) {
		handler = mHandler;
		urlstr = urlStr;
		context = c;
		this.application = application;
		this.prefs = prefs;
	}

	/**
	 * Takes effect only while body lines are being read; it does not interrupt the request or the
	 * file write.
	 */
	public void setStop(boolean bStop) {
		this.bStop = bStop;
	}

	@Override
	public void run() {
		// While the application reports a restart, no progress bar message is posted.
		if (!application.isRestart()) {
			handler.obtainMessage(MessageDefine.SHOW_DOWNLOADING_PROGRESSBAR)
					.sendToTarget();
		}
		// Passed into saveCertificate as null; its assignments go to its own parameters, so these
		// locals stay null.
		FileOutputStream fos = null;
		BufferedReader reader = null;
		InputStream receiveBody = requestUrl();
		if (receiveBody == null) {
			handler.obtainMessage(MessageDefine.FAILED_DOWNLOAD).sendToTarget();
			return;
		}

		// False covers a stop, a null parse result or any exception while reading or writing.
		boolean isCA = saveCertificate(fos, reader, receiveBody);
		if (isCA) {
			handler.obtainMessage(MessageDefine.SUCCESSFULLY_DOWNLOADED)
					.sendToTarget();
			// The success line is logged only when the "islog" preference is true; it defaults to
			// false.
			boolean isLog = prefs.getBoolean("islog", false);
			if (isLog) {
				String toLogMessage = IOUtil.getLogDateTime() + "Certificate is downloaded successfully.\n";
				IOUtil.write2Log(toLogMessage, context);
			}
		} else {
			handler.obtainMessage(MessageDefine.USER_EXIST).sendToTarget();
		}

	}

	private boolean saveCertificate(FileOutputStream fos, BufferedReader reader,
			InputStream inStream) {
		try {
			reader = new BufferedReader(new InputStreamReader(inStream));
			String line = null;
			StringBuilder builder = new StringBuilder();
			while((line = reader.readLine()) != null){
				// readLine strips line endings, so a newline is added back to keep the body's line
				// structure for parseJson.
				builder.append(line).append("\n"); 
				if(bStop){
					handler.obtainMessage(MessageDefine.FAILED_DOWNLOAD).sendToTarget();
					return false;
				}
			}
			IOUtil.closeIO(inStream);
			boolean isLog = prefs.getBoolean("islog", false);
			String caCertContent = IOUtil.parseJson(builder.toString(), context, isLog);
			// With nothing parsed, the file is left as it was.
			if (caCertContent == null) {
				return false;
			}
			File f = new File(Directory.getCaCertificateFilePath(context));
			if (!f.exists()) {
				// A failure here is only logged; any error from FileOutputStream below falls into
				// the catch and returns false.
				try {
					f.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, "create file:", e);
				}
			}
			// Opening without append replaces any earlier certificate content.
			fos = new FileOutputStream(f);
			fos.write(caCertContent.getBytes());
			fos.flush();
			IOUtil.closeIO(fos);
		} catch (Exception e) {
			return false;
		} finally {
			// Runs on every exit, so a stop posts FAILED_DOWNLOAD, then CLOSE_DOWNLOAD_THREAD, and
			// run then posts USER_EXIST.
			IOUtil.closeIO(inStream);
			IOUtil.closeIO(fos);
			handler.obtainMessage(MessageDefine.CLOSE_DOWNLOAD_THREAD)
					.sendToTarget();
		}
		return true;
	}

	/**
	 * Returns the response body stream only for status 200; any other status or an exception gives
	 * null.
	 */
	private InputStream requestUrl() {
		InputStream inStream = null;
		try {
			HttpClient client = getNewHttpClient();
			HttpPost post = new HttpPost(urlstr);
			HttpResponse response = client.execute(post);
			// A 404, for example, posts FAILED_DOWNLOAD here, and run posts it again when it sees
			// the null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				inStream = response.getEntity().getContent();
			} else {
				handler.obtainMessage(MessageDefine.FAILED_DOWNLOAD)
						.sendToTarget();
			}
		} catch (Exception e) {
			Log.e(TAG, "httpclient", e);
			inStream = null;
		}
		return inStream;
	}

	/**
	 * Builds a client that uses SSLSocketFactoryConfig over an empty key store for https on 443
	 * and a plain socket on 80, with browser-compatible hostname checks, HTTP/1.1, UTF-8 and a
	 * thread-safe connection manager.
	 */
	public HttpClient getNewHttpClient() {
		DefaultHttpClient client;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null initialises an empty key store; KeyStore requires a load before
			// use.
			trustStore.load(null, null);

			SSLSocketFactory sf = new SSLSocketFactoryConfig(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			// Set after the manager is built, but on the same params object that is passed to
			// DefaultHttpClient below.
			HttpConnectionParams.setConnectionTimeout(params, 5000);// 设置连接超时时间
			HttpConnectionParams.setSoTimeout(params, 10000);// 设置socket超时时间

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Any setup failure falls back to a default client without these timeouts or scheme
			// settings.
			client = new DefaultHttpClient();
		}
		return client;
	}

}
