/*
 * Static helpers for the VPN client's local files, its shell queries and its server replies; no
 * instance is ever created. Config handling copies the bundled client.ovpn template into storage
 * and then rewrites its remote lines with an address kept in preferences. Log handling appends
 * timestamped lines, trims the log to its last 1000 lines after every append, and can copy the log
 * to the SD card. getDns and getNetworkSegment run shell commands through the shared static
 * process field, which each of them destroys and clears when it finishes. Other helpers read
 * assets, parse the X.509 CA file into a CertificateContent, and parse the server's JSON login
 * reply.
 */
package com.neusoft.neusoftclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.neusoft.neusoftclient.CertificateContent;
import com.neusoft.neusoftclient.Directory;
import com.neusoft.neusoftclient.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IOUtil {
	/**
	 * Log tag shared by most error messages in this class.
	 */
	private static String TAG = IOUtil.class.getSimpleName();
	public final static int DEF_HTTPS_PORT = 10442;
	/**
	 * Child process of the shell query currently running in getDns or getNetworkSegment; each
	 * attempt destroys it and sets it back to null in its finally block.
	 */
	private static Process process = null;
	/**
	 * Public and mutable port setting, starting at DEF_HTTPS_PORT; nothing in this class reads it.
	 */
	public static int HTTPS_PORT = DEF_HTTPS_PORT;

	/**
	 * 关闭流
	 * 
	 * @param c
	 */
	public static void closeIO(Closeable c) {
		// Accepts null so that callers can close, in finally blocks, streams that may never have
		// been opened; a failed close is logged and not rethrown.
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "closeIO:", e);
		}
	}

	public static void setIpToNeusoftclient(final Context ctx,
			SharedPreferences connNameAndIpPres, String connectionName) {
		// If the config file is absent, the client.ovpn template is copied first, because
		// write2Ovpn only edits a file that already exists. The IP is the preference stored under
		// connectionName, and it falls back to an empty string.
		if (!isFileExist(Directory.getVpnConfigFilePath(ctx, "neusoftclient"))) {
			createConfigFile(ctx, "neusoftclient.ovpn");
		}
		write2Ovpn(connNameAndIpPres.getString(connectionName, ""), "neusoftclient", ctx);
	}

	/**
	 * 
	 * @param attach
	 *            为true时从getprop中读取net.dns1和net.dns2
	 * @return
	 */
	public static String getDns(boolean attach) {
		boolean retry = true;
		BufferedReader lnr = null;
		StringBuilder buffer = new StringBuilder();
		int c = 0;
		// Runs getprop up to 10 times and stops after the first attempt that yields a non-empty
		// DNS value. When attach is false retry never clears, so all 10 attempts run and the
		// result is an empty string.
		while (retry && c < 10) {
			c++;
			try {
				process = Runtime.getRuntime().exec("getprop\n");
				// The buffer is reset on every attempt, so a failed or empty attempt leaves
				// nothing behind in the result.
				buffer = new StringBuilder();
				lnr = new LineNumberReader(new InputStreamReader(
						process.getInputStream()));
				String line = "";
				while ((line = lnr.readLine()) != null) {

					if (attach) {

						if (line.indexOf("[net.dns1]") != -1) {
							String temp = line.split(":")[1].trim();
							String dns = temp.substring(1, temp.length() - 1);
							if (!dns.equals("")) {
								buffer.append(dns);
								retry = false;
							}
						}

						if (line.indexOf("[net.dns2]") != -1) {
							String temp = line.split(":")[1].trim();
							String dns = temp.substring(1, temp.length() - 1);
							if (!dns.equals("")) {
								// The second server is put on its own line, so the result has the
								// form "dns1\ndns2".
								buffer.append("\n").append(dns);
								retry = false;
							}
						}

					}

				}

			} catch (Exception e) {
				Log.e(TAG, "getDns:", e);
			} finally {
				IOUtil.closeIO(lnr);
				if (process != null) {
					process.destroy();
				}
				process = null;
			}
		}
		return buffer.toString();
	}

	/**
	 * 用ip route读出内网网段
	 * 
	 * @return
	 */

	public static List<String> getNetworkSegment() {
		boolean retry = true;
		int c = 0;
		List<String> netWorkList = new ArrayList<String>();
		BufferedReader lnr = null;
		// Runs "ip route" up to 10 times until at least one route through the tun0 interface is
		// found; if none is ever found, an empty list is returned.
		while (retry && c < 10) {
			c++;
			try {
				process = Runtime.getRuntime().exec("ip route\n");
				lnr = new LineNumberReader(
						new InputStreamReader(process.getInputStream()));
				String line = "";
				String standard = "dev tun0";
				netWorkList = new ArrayList<String>();
				while ((line = lnr.readLine()) != null) {

					if (line.indexOf(standard) != -1) {
						netWorkList.add(line.split(" ")[0]);
						retry = false;

					}
				}

			} catch (Exception e) {
				Log.w(TAG, "getNetworkSegment:", e);

			} finally {
				IOUtil.closeIO(lnr);
				if (process != null) {
					process.destroy();
				}
				process = null;
			}
		}

		return netWorkList;
	}

	/**
	 * 写入日志
	 */
	public static synchronized void write2Log(String logStr, Context context) {
		Log.d(TAG, logStr);

		File logFile = new File(Directory.getLogFilePath(context));

		FileOutputStream fos = null;

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "write2Log:", e);
			}
		}

		try {
			// Opened in append mode, so earlier entries stay, and a newline is added if the entry
			// lacks one so that every entry keeps its own line.
			fos = new FileOutputStream(logFile, true);
			fos.write(logStr.getBytes());
			if (!logStr.endsWith("\n")) {
				fos.write("\n".getBytes());
			}

			fos.flush();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "write2Log:", e);
		} catch (IOException e) {
			Log.e(TAG, "write2Log:", e);
		} finally {
			IOUtil.closeIO(fos);
		}

		// 日志超过1000行时只保留最后的部分
		saveLogFile(context, 1000);
	}

	/**
	 * 将配置文件中remote行的IP地址修改为当前IP，端口号统一为10443
	 * 
	 * @param ip
	 * @param fileName
	 */
	public static void write2Ovpn(String ip, String fileName, Context context) {
		File file = new File(Directory.getVpnConfigFilePath(context, fileName)); // 文件路径

		BufferedReader reader = null;

		PrintWriter writer = null;
		try {
			// 加载文件
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));

			StringBuilder updateConfigInfo = new StringBuilder();

			String tempString = "";

			// 读出并修改文件
			while ((tempString = reader.readLine()) != null) {
				// Every line that starts with "remote" is replaced with "remote <ip> 10443"; all
				// other lines are copied unchanged, each ending in "\n".
				if (tempString.startsWith("remote")) {
					updateConfigInfo.append("remote " + ip + " 10443").append("\n");
				} else {
					updateConfigInfo.append(tempString).append("\n");
				}

			}

			// The writer is only opened after the whole file has been read, because opening a
			// PrintWriter on the file truncates it at once.
			writer = new PrintWriter(file);

			writer.write(updateConfigInfo.toString().toCharArray());
			writer.flush();

		} catch (FileNotFoundException e) {
			Log.e(TAG, "write2Ovpn:", e);
		} catch (IOException e) {
			Log.e(TAG, "write2Ovpn:", e);
		} finally {
			IOUtil.closeIO(reader);
			IOUtil.closeIO(writer);
		}

	}

	/**
	 * 获取版本号
	 * 
	 * @param ctx
	 *            上下文
	 * 
	 * @return 版本号
	 */
	public static String getVersionCode_old(Context ctx) {
		// Returns the first line of the version.txt asset, or an empty string if that asset can't
		// be read.
		String versionCode = new String();
		BufferedReader br = null;

		try {
			InputStream is = ctx.getAssets().open("version.txt");
			br = new BufferedReader(new InputStreamReader(is));
			versionCode = br.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtil.closeIO(br);
		}

		return versionCode;
	}

	/**
	 * 获得版本信息
	 * 
	 * @param ctx
	 * @return
	 */

	public static String getVersionCode(Context ctx) {
		String s;
		try {
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);

			// With versionName "2.1" and versionCode 35 this gives "2.1 (build 35)"; a versionCode
			// of 0 gives just "2.1". Any failure yields "1.0.0".
			s = (info.versionCode == 0) ? String.format("%s", info.versionName)
					: String.format("%s (build %s)", info.versionName,
							info.versionCode);

		} catch (Exception ex) {
			s = "1.0.0";
		}

		return s;
	}

	public static StringBuilder getAboutInfo(Context ctx, String assetsFile) {

		InputStream is = null;
		BufferedReader br = null;
		// Holds every line of the asset with a "\n" after each one; null is returned instead if
		// the asset can't be opened or read.
		StringBuilder contentInfo = new StringBuilder();
		try {
			is = ctx.getAssets().open(assetsFile);
			br = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while ((line = br.readLine()) != null) {
				contentInfo.append(line).append("\n");
			}

		} catch (IOException e) {
			Log.d("getAboutInfo", assetsFile, e);
			return null;
		} finally {
			if (br != null) {
				IOUtil.closeIO(br);
			}
			if (is != null) {
				IOUtil.closeIO(is);
			}

		}
		return contentInfo;
	}

	/**
	 * 获得CA证书信息
	 * 
	 * @param context
	 * @return
	 */
	public static CertificateContent getCertificateInfo(Context context) {
		CertificateContent certificateContent = null;

		File oFile = new File(Directory.getCaCertificateFilePath(context));

		// Returns null when no CA file is stored. It also stays null when the factory or the parse
		// throws a CertificateException, or when the file can't be opened.
		if (!oFile.exists()) {
			return null;
		}

		FileInputStream fin = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");// CA证书的形式为X.509
			fin = new FileInputStream(oFile);
			Certificate c = cf.generateCertificate(fin);
			X509Certificate t = (X509Certificate) c;
			certificateContent = new CertificateContent();

			CertificateAnalysis.setAnalysisSubject(t.getSubjectDN().getName(),
					certificateContent);

			CertificateAnalysis.setAnalysisIssuer(t.getIssuerDN().getName(),
					certificateContent);

			// Both validity dates are formatted as year-month-day without a time part, in the
			// device's default time zone.
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");

			// 获得证书有效期的起始时间
			String before = dt.format(t.getNotBefore());
			certificateContent.setNot_valid_before(before);
			// 获得证书有效期的结束时间
			String after = dt.format(t.getNotAfter());
			certificateContent.setExpire(after);

			// The serial number is written in lowercase hex, so a serial of 255 is stored as "ff".
			certificateContent.setSerial_number(t.getSerialNumber()
					.toString(16));// 证书序列号

			certificateContent.setSignature_algorithm(t.getSigAlgName());// 证书签名算法
		} catch (FileNotFoundException e) {
			Log.e(TAG, "IOUtil:" + e.getMessage());
		} catch (CertificateException e) {
			Log.e(TAG, "IOUtil:" + e.getMessage());
		} finally {
			IOUtil.closeIO(fin);
		}

		return certificateContent;

	}

	public static void getFile(Context cxt, String path, String file) {
		File oFile = new File(path);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = cxt.getAssets().open(file);
			// Creates or overwrites the file at path with a byte-for-byte copy of the named asset.
			fos = new FileOutputStream(oFile);
			// The loop keeps reading until end of stream.
			byte[] buf = new byte[4096];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();

		} catch (IOException e) {
			Log.e(TAG, "getFile:", e);
		} finally {
			IOUtil.closeIO(is);
			IOUtil.closeIO(fos);
		}
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isFileExist(String path) {
		File oFile = new File(path);
		return oFile.exists();
	}

	/**
	 * 路径转义
	 * 
	 * @param path
	 * @return
	 */
	public static String escape(String path) {
		// Backslashes are escaped first, so the backslashes added for quotes and spaces are not
		// doubled again; "a b" becomes "a\ b".
		return path.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace(" ", "\\ ");
	}

	/**
	 * 删除证书文件
	 * 
	 * @param context
	 */
	public static void deleteCA(Context context) {
		File file = new File(Directory.getCaCertificateFilePath(context));
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 日志文件超过1000行时只保留最后1000行
	 */
	public static void saveLogFile(Context context, int countNum) {

		// Keeps only the last 1000 lines, the limit hard-coded below. With 1005 lines, indices 5
		// to 1004 are written back.
		File logFile = new File(Directory.getLogFilePath(context));
		FileReader fr = null;
		LineNumberReader lnr = null;
		FileWriter fw = null;
		BufferedWriter bw = null;
		Map<Integer, String> logMap = new HashMap<Integer, String>();
		int logCount = 0;
		if (logFile.exists()) {
			try {
				fr = new FileReader(logFile);
				lnr = new LineNumberReader(fr);
				String line;// 读取行
				while (null != (line = lnr.readLine())) {
					// Lines are rewritten ending in "\r\n"; readLine strips that ending, so
					// repeated trims do not pile up extra line breaks.
					line += "\r\n";
					logMap.put(logCount, line);
					logCount += 1;
				}
				if (logCount > 1000) {
					// The FileWriter truncates the log, so it is created only after every line has
					// been read into logMap.
					fw = new FileWriter(logFile);
					bw = new BufferedWriter(fw);
					StringBuffer sb = new StringBuffer(1000);
					for (int i = logCount - 1000; i < logCount; i++) {
						sb.append(logMap.get(i));
					}
					bw.write(sb.toString());
					bw.flush();

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtil.closeIO(lnr);
				IOUtil.closeIO(fr);
				IOUtil.closeIO(bw);
				IOUtil.closeIO(fw);
			}

		}
	}

	/**
	 * 创建配置文件
	 */
	public static void createConfigFile(Context context, String configFileName) {
		// Copies the client.ovpn asset into the cache directory under configFileName, overwriting
		// any existing file and ending every line with "\n".
		File oFile = new File(context.getCacheDir(), configFileName);
		InputStreamReader isr = null;
		FileWriter fw = null;
		BufferedReader br = null;
		try {
			isr = new InputStreamReader(context.getResources().getAssets()
					.open("client.ovpn"));
			br = new BufferedReader(isr);
			fw = new FileWriter(oFile);
			StringBuilder buf = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				buf.append(line).append("\n");
			}
			fw.write(buf.toString());
			fw.flush();
		} catch (IOException e) {
			Log.e(TAG, "createConfigFile:", e);
		} finally {
			closeIO(isr);
			closeIO(fw);
			closeIO(br);
		}
	}

	public static void deleteFile(String configFileName, Context context) {
		File oFile = new File(
				Directory.getVpnConfigFilePath(context, configFileName));
		if (oFile.exists())
			oFile.delete();
	}

	public static void modifyFileName(String oldName, String newName,
			Context context) {

		File oldFile = new File(
				Directory.getVpnConfigFilePath(context, oldName));
		String parentPath = oldFile.getParent();
		// The renamed file stays in the same directory and always ends in ".ovpn", so newName must
		// be passed without that extension.
		File newFile = new File(parentPath + "/" + newName + ".ovpn");
		oldFile.renameTo(newFile);

	}

	public static boolean isCAExist(Context context) {
		File oFile = new File(Directory.getCaCertificateFilePath(context));
		return oFile.exists();
	}

	public static String parseJson(String json, Context ctx, boolean isLog) {
		String certificate = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// A code other than 0 means failure: the message is stored in default preferences
			// under "message" and null is returned. Code 0 returns data.certificate. A malformed
			// reply, or a missing field, is logged and also returns null.
			int result = jsonObject.getInt("code");
			if (result != 0) {

				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(ctx);

				String servicePromptStr = jsonObject.getString("message");
				// 返回信息为错误
				String failedInfo = new String();
				// The two known server messages are replaced with localized strings, and any other
				// message is stored as it stands. Only an authentication failure is written to the
				// log file.
				if ("Authentication failed.".equals(servicePromptStr)) {
					Log.e("vpn", "IOUtil receive 'Authentication failed.'");
					failedInfo = ctx.getResources().getString(
							R.string.authentication_failed);

					if (isLog) {
						// 写Log
						String logStr = IOUtil.getLogDateTime()
								+ "Authentication failed." + "\n";

						write2Log(logStr, ctx);

					}

				} else if ("Server unreachable.".equals(servicePromptStr)) {
					Log.e("vpn", "IOUtil receive 'Server unreachable.'");
					failedInfo = ctx.getResources().getString(
							R.string.service_unreachable);

				} else {
					failedInfo = servicePromptStr;
				}

				settings.edit().putString("message", failedInfo).commit();

				certificate = null;
			} else {
				if (isLog) {
					// 写Log
					String logStr = IOUtil.getLogDateTime()
							+ "Authentication successfully." + "\n";

					write2Log(logStr, ctx);

				}

				JSONObject jsonObject2 = jsonObject.getJSONObject("data");
				certificate = jsonObject2.getString("certificate");
				certificate.replace("\n", "");
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseJson:", e);
		}
		return certificate;
	}

	/**
	 * 返回日志输出的时间
	 * 
	 * @return
	 */
	public static String getLogDateTime() {
		String date = "yyyy|MM|d|HH:mm:ss|EEE";
		// 获取当前时间
		Calendar calendar = Calendar.getInstance();
		// Locale.US keeps the weekday abbreviation in English. The parts after splitting on "|"
		// are year, month, day without padding, time, and weekday.
		SimpleDateFormat sdf = new SimpleDateFormat(date, Locale.US);
		String result = sdf.format(calendar.getTime());
		String[] results = result.split("[|]");
		// 星期+月+日+时间+年
		Date d = new Date();
		String datetime = d.toString();
		// Date.toString starts with the weekday followed by the month, so characters 4 to 6 are
		// the English month abbreviation.
		String month_day = datetime.substring(4, 7);
		String outdatetime = "";
		int day = Integer.valueOf(results[2]);
		// A single-digit day gets two spaces before it, so day 5 lines up with day 15. The result
		// is weekday, month, day, time and year, followed by a trailing space.
		if (10 > day) {
			outdatetime = results[4] + " " + month_day + "  " + results[2]
					+ " " + results[3] + " " + results[0] + " ";
		} else {
			outdatetime = results[4] + " " + month_day + " " + results[2] + " "
					+ results[3] + " " + results[0] + " ";
		}

		return outdatetime;

	}

	/**
	 * 检测是否为合法的IPv4地址
	 * 
	 * @param ip
	 * @return
	 */
	public static boolean checkIPV4(String ip) {
		String rexp = "((25[0-5]|2[0-4]\\d|1\\d{2}|0?[1-9]\\d|0?0?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d{2}|0?[1-9]\\d|0?0?\\d)";

		Pattern pat = Pattern.compile(rexp);
		Matcher mat = pat.matcher(ip);
		return mat.matches();
	}


	public static String getLogFile(File logPath) {


		// Returns null only when the file is missing. A read error is logged, and whatever text
		// was read before it is returned.
		if (!logPath.exists()) {
			return null;
		}

		StringBuilder buf = new StringBuilder(1000);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(logPath));
			String line = null;
			while ((line = br.readLine()) != null) {
				buf.append(line).append("\n");
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "LogActivity:", e);
		} catch (IOException e) {
			Log.e(TAG, "LogActivity:", e);
		} finally {
			IOUtil.closeIO(br);
		}


		return buf.toString();

	}


	/**
	 * Returns -1 when the SD card path is missing and -2 when there is no local log. Otherwise it
	 * returns 0, even when the copy itself fails.
	 */
	public static int dirLogWriteToSDCard(Context ctx) {
		File SDCardPath = new File(Directory.getSDCardPath());

		if (!SDCardPath.exists()) {
			return -1;
		}

		File file = new File(Directory.getLogFilePath(ctx));
		File rvpnLog = new File(Directory.getSDCardLogFilePath());

		// Any earlier copy on the SD card is deleted first, and a new empty file is created only
		// when there is a local log to copy into it.
		if (rvpnLog.exists()) {
			rvpnLog.delete();
		}

		if (!rvpnLog.exists()) {
			if (file.exists()) {
				try {
					rvpnLog.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!file.exists()) {
			return -2;
		}


		FileReader fr = null;
		BufferedReader br = null;
		String line = null;
		StringBuffer sb = new StringBuffer();
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			while (null != (line = br.readLine())) {
				sb.append(line);
				sb.append("\n");
			}

			fw = new FileWriter(rvpnLog);
			bw = new BufferedWriter(fw);
			bw.write(sb.toString());
			bw.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtil.closeIO(br);
			IOUtil.closeIO(fr);
			IOUtil.closeIO(bw);
			IOUtil.closeIO(fw);
		}
		return 0;
	}

	public static void deleteSDCardLogFile() {
		File sdCardLog = new File(Directory.getSDCardLogFilePath());
		if (sdCardLog.exists()) {
			// If the file can't be deleted, it is overwritten with a single newline so its old
			// contents are gone; failures there are ignored.
			if (!sdCardLog.delete()) {
				try {
					FileWriter fw = new FileWriter(sdCardLog);
					fw.write("\n");
					fw.close();
				} catch (Exception e) {

				}
			}
		}
	}

}
