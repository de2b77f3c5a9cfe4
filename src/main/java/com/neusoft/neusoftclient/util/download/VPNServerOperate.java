/*
 * Fetches a VPN user's client configuration from a server over HTTPS and stores it as local files.
 * A background thread from threadCreate4DownloadClientInfo calls downloadClientInfo, which gets
 * the JSON "data" object through getCurrentClientInfo, writes its ovpn, ca and resources parts to
 * the three configured paths, and then reports the outcome to a Handler. Every request posts the
 * same form, built by createLoginParams from the shared ConnectionInfo. The nested Utils class
 * performs the POST and rejects any reply whose code is not zero. The connection info and the
 * three paths must be set before any download or cache load.
 */
package com.neusoft.neusoftclient.util.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.neusoft.neusoftclient.ConnectionInfo;
import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.MessageDefine;
import com.neusoft.neusoftclient.MyRemoteResource;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.IOUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class perform communication between server & client by JSON data.
 */
public class VPNServerOperate {

	/**
	 * Server address and credentials, read by every request, so it must be set before any network
	 * call.
	 */
	private ConnectionInfo connInfo = null;
	
	/**
	 * Destination files for the OpenVPN profile, the CA text and the resource list JSON;
	 * loadRemoteResourcesFromCache reads the last one back.
	 */
	private String ovpnPath = null;
	private String caPath = null;
	private String rrPath = null;
	
	public VPNServerOperate() { }
	
	public VPNServerOperate(ConnectionInfo connInfo, 
			String ovpnPath, String caPath, String rrPath) {
		setConnectionInfo(connInfo);
		setOvpnPath(ovpnPath);
		setCaPath(caPath);
		setRemoteResourcePath(rrPath);
	}
	
	

	public ConnectionInfo getConnectionInfo() {
		return connInfo;
	}

	public void setConnectionInfo(ConnectionInfo connInfo) {
		this.connInfo = connInfo;
	}
	
	public String getOvpnPath() {
		return ovpnPath;
	}

	public void setOvpnPath(String ovpnPath) {
		this.ovpnPath = ovpnPath;
	}

	public String getCaPath() {
		return caPath;
	}

	public void setCaPath(String caPath) {
		this.caPath = caPath;
	}
	
	public String getRemoteResourcePath() {
		return rrPath;
	}

	public void setRemoteResourcePath(String rrPath) {
		this.rrPath = rrPath;
	}

	/**
	 *  create a new thread for downloading data from a remoteServer.
	 */
	public Thread threadCreate4DownloadClientInfo(final Handler handler, final Context context, final GlobalApp application
			, final SharedPreferences prefs) {
		// The thread is returned unstarted, so the caller must start it. Each run ends in one
		// handler message: SUCCESSFULLY_DOWNLOADED or FAILED_DOWNLOAD.
		Thread t = new Thread() { 
			public void run() {
				// The progress bar message is skipped when the app reports a restart, but the
				// success or failure message is still sent.
				if (false == application.isRestart()){
					//通知UI线程进行更新
					handler.obtainMessage(MessageDefine.SHOW_DOWNLOADING_PROGRESSBAR).sendToTarget();
				}
				
				try{
					boolean isLog = prefs.getBoolean("islog", false);
					if (isLog) {
						IOUtil.write2Log("Ready to download the configuration file.\n",context);
					}
					
					downloadClientInfo();  // 下载ovpn,ca,remoteResource
					
					if (isLog) {
						String toLogMessage = IOUtil.getLogDateTime() +
	        					"Configuration file has been downloaded successfully." +"\n";
						IOUtil.write2Log(toLogMessage,context);
					}
					
					handler.obtainMessage(MessageDefine.SUCCESSFULLY_DOWNLOADED).sendToTarget();
					
				}catch(Exception e){
					// '用户名或密码不正确'/'连接服务器失败'
					Log.e("ca", "download ca, opvn, resources error!\n",e);
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					// The raw message is logged before it is replaced by a localized one, and
					// unlike the success path this log write ignores the islog preference.
					String message = e.getMessage();
					IOUtil.write2Log(message, context);
					// Only these two exact server messages are localized. Any other text, such as
					// the fixed local download errors, is stored as it is under the "message"
					// preference before FAILED_DOWNLOAD is sent.
					if ("Authentication failed.".equals(message)) {
						message = context.getResources().getString(R.string.authentication_failed);
					} else if ("Server unreachable.".equals(message)) {
						message = context.getResources().getString(R.string.service_unreachable);
					}
					settings.edit().putString("message", message).commit();
					
					handler.obtainMessage(MessageDefine.FAILED_DOWNLOAD).sendToTarget();
					
				}
				
			}
		};
		return t;
	}
	
	/**
	 * get JSON information from a server.
	 * @return jsonData JSONObject
	 * @throws Exception
	 */
	private JSONObject getCurrentClientInfo() throws Exception{
		String ip = connInfo.getIp();
		String url = null;
		JSONObject jsonResult = null;
		try {
			//port 443
			url = String.format("https://%s/e/vpn/VPNUser.getCurrentClientInfo.json", ip);
			jsonResult = Utils.request2Json(url, createLoginParams());
			return jsonResult.getJSONObject("data");
		} catch (Exception e) {
			// 未指定端口时改用10442重试; a refused login is not retried
			if(ip.indexOf(":") > 0 || "Authentication failed.".equals(e.getMessage())) {
				throw e;
			}else{
				url = String.format("https://%s:%s/e/vpn/VPNUser.getCurrentClientInfo.json", ip,
						IOUtil.DEF_HTTPS_PORT);
				jsonResult = Utils.request2Json(url, createLoginParams());
				return jsonResult.getJSONObject("data");
			}
		}
	}

	/**
	 * download JSON information from a server. The information include opvn info, ca info, remoteResource info.
	 * @throws Exception
	 */
	public void downloadClientInfo() throws Exception {
		
		// Network and server errors propagate from here before any file is opened, so the existing
		// local files stay untouched.
		JSONObject data = getCurrentClientInfo();
		FileWriter fw = null;
		try {
			
			//下载ovpn文件,不用自建的ovpn产生逻辑
			fw = new FileWriter(ovpnPath);
			// replaceAll treats its first argument as a regex, so each dot matches any character
			// when the package name in the profile text is rewritten.
			String ovpn = data.getString("ovpn").replaceAll("com.freerdp.afreerdp", "com.neusoft.neusoftclient");
			fw.write(ovpn);
			fw.close();
				
		} catch (Exception e) {
			Log.e("ovpn", "",e);
			// This close covers a failure between opening and the explicit close; the original
			// cause is logged and replaced by a fixed message.
			IOUtil.closeIO(fw);
			throw new Exception("client config file is downloaded failed!");
		}
		
		// If this step fails, the ovpn file has already been rewritten while the CA file has not.
		try {
			
			//下载CA文件
			fw = new FileWriter(caPath);
			fw.write(data.getString("ca"));
			fw.close();
			
				
		} catch (Exception e) {
			Log.e("ovpn", "",e);
			IOUtil.closeIO(fw);
			throw new Exception("Certificate is downloaded failed!");
		}
		
		// downloadResources
		String resourcesStr = "[]";
		try {
			resourcesStr = data.getJSONArray("resources").toString();
		} catch (Exception e) {
			Log.w("vpn", "parse resources key error", e);
		}
		// Unlike the two writes above, a failure here propagates with its original exception
		// instead of a fixed message.
		fw = new FileWriter(rrPath);
		fw.write(resourcesStr);
		fw.close();
	    
	}
	
	/**
	 * get remote resources needed by a user.
	 * @return resultList List<MyRemoteResource>
	 * @throws Exception
	 */
	public List<MyRemoteResource> getRemoteResources() throws Exception {
	    // Unlike getCurrentClientInfo, this request has no fallback port, and its "data" must be
	    // an array of resource objects.
	    String url = String.format("https://%s/e/vpn/VPNUser.getCurrentResourceList.json", connInfo.getIp());
		JSONObject result = Utils.request2Json(url, createLoginParams());
		
		List<MyRemoteResource> resultList = new ArrayList<MyRemoteResource>();
		JSONArray jsonArray = result.getJSONArray("data");
		// Every entry is kept here, with none of the type filtering that the cache loader applies.
		for (int i = 0; i < jsonArray.length(); i++) {
			MyRemoteResource mb = MyRemoteResource.createInstance(jsonArray.getJSONObject(i));
			resultList.add(mb);
		}
		return resultList;
	}
	
	/**
	 * load remote resources from local directory.
	 * @return List<MyRemoteResource>
	 * @throws Exception
	 */
	public List<MyRemoteResource> loadRemoteResourcesFromCache() throws Exception {
		
		FileReader fr = new FileReader(rrPath);
		BufferedReader br = new BufferedReader(fr);
		StringBuilder sb = new StringBuilder();
		// Lines are joined without separators, which leaves JSON text parseable because newlines
		// only separate tokens.
		for(String line; (line = br.readLine()) != null;) {
			sb.append(line);
		}
		br.close();
		String content = sb.toString();
		JSONArray jsonArray = new JSONArray(content);
		List<MyRemoteResource> resultList = new ArrayList<MyRemoteResource>();
		if(jsonArray != null){
			for (int i = 0; i < jsonArray.length(); i++) {
				MyRemoteResource mb = MyRemoteResource.createInstance(jsonArray.getJSONObject(i));
				// Keeps only entries whose type starts with "http" and whose url is non-empty; for
				// example "https" passes while "rdp" fails. A null type throws here.
				if (!mb.getType().equals("rdp") && mb.getType().startsWith("http")) {
					if(mb.getUrl() != null && !mb.getUrl().equals("")) {
						resultList.add(mb);
					}
				}
			}
		}
		Log.i("vpn", String.format("resource size :%d",resultList.size()));
		return resultList;
	}
	
	/**
	 * using login info to create an list of NameValuePair for accessing a remoteserver.
	 * @return List<NameValuePair>
	 * @throws JSONException
	 */
	private List<NameValuePair> createLoginParams() throws JSONException {
		
		// The credentials travel as a JSON string inside the login_data form field, while the path
		// values carry literal double quotes so that they read as JSON string literals.
		JSONObject login_data = new JSONObject();
		login_data.put("username", connInfo.getUsername());
		login_data.put("password", connInfo.getPassword());
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("login_path", "\"vpn/VPNUser.login\""));
		 
		params.add(new BasicNameValuePair("login_data", login_data.toString()));	
		params.add(new BasicNameValuePair("logout_path", "\"vpn/VPNUser.logout\""));
		// logout_data is the quoted JSON string "{}", not an object.
		params.add(new BasicNameValuePair("logout_data", "\"{}\""));
		
		return params;
	}
	
	/**
	 * a Utils class for Http communication.
	 */
	static class Utils {
		/**
		 * request2Str builds a new client and connection manager on every call. Any setup error
		 * falls back to a plain DefaultHttpClient, which has neither the custom SSL factory nor
		 * the timeouts.
		 */
		public static HttpClient createDefaultHttpClient() {
			DefaultHttpClient httpClient;
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with null arguments creates an empty key store, which is then handed to
				// SSLSocketFactoryConfig.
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
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						params, registry);
				// Allows 5 s to connect and 10 s of socket read inactivity, set on the same params
				// object that is passed to the client.
				HttpConnectionParams.setConnectionTimeout(params, 5000);
				HttpConnectionParams.setSoTimeout(params, 10000);
				httpClient = new DefaultHttpClient(ccm, params);
			} catch (Exception e) {
				httpClient = new DefaultHttpClient();
			}
			return httpClient;
		}
		
		/**
		 * Each line gets a trailing newline, so a non-empty result ends with one. The stream is
		 * closed in every case, and any read error is wrapped as an IOException.
		 */
		public static String read2Str(InputStream inStream) throws IOException {
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream));
				StringBuffer sb = new StringBuffer();
				for (String line = null; (line = reader.readLine()) != null;) {
					sb.append(line).append('\n');
				}
				return sb.toString();
			} catch (Exception e) {
				throw new IOException("read2Str", e);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (Exception e) {
					}
				}
			}
		}
		
		public static JSONObject parseJson(String str) throws Exception {
			JSONObject result = new JSONObject(str);
			// A reply like {"code":0,...} passes. Any non-zero code throws with the server's
			// message text, which is how "Authentication failed." reaches the callers that compare
			// it. A missing code key throws a JSONException.
			if(result.getInt("code") != 0) {
				throw new Exception(result.getString("message"));
			}
			return result;
		}
		
		public static JSONObject request2Json(String url, List<NameValuePair> params) throws Exception {
			try {
				String content = request2Str(url, params);
				return parseJson(content);
			} catch(Exception e) {
				throw e;
			 }
		}
		
		/**
		 * The HTTP status is only logged, not checked, so an error page body is still returned and
		 * then fails in parseJson.
		 */
		public static String request2Str(String url, List<NameValuePair> params) throws Exception {
			HttpClient httpClient = createDefaultHttpClient();
			
			String content = null;
			try {
				// 鉴权
				Log.i("vpn",url);
				HttpPost httpRequest = new HttpPost(url);
				httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
				
				HttpResponse httpResponse;
				try {
					httpResponse = httpClient.execute(httpRequest);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					Log.d("vpn", "http statusCode=" + statusCode);
					content = read2Str(httpResponse.getEntity().getContent());
					Log.i("vpn", content);
				} catch (Exception e) {
					throw e;
				}
				
				
				
			} catch(Exception e) {
				throw e;
			}
			return content;
		}
	}

}
