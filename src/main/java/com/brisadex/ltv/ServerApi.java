/*
 * Client for the app's backend. Most calls wrap their arguments in a SoapObject and go through
 * callSoapService, which posts a SOAP 1.1 envelope to one service endpoint and returns the
 * response as text, or null on any failure. Token renewal, public IP lookup and debug-log upload
 * use plain HTTP through Volley instead, blocking the calling thread on a RequestFuture for up to
 * 20 seconds; AppUtils and CrashHandler call them from their own threads. Calls that identify the
 * device add a MAC address from getCachedDeviceMac, which reads it once and keeps it for the life
 * of the process.
 */
package com.brisadex.ltv;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brisadex.ltv.prefs.AccountPrefs;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ServerApi
{
	/**
	 * Empty until getCachedDeviceMac first fills it, then reused.
	 */
	private static String cachedMac = "";

	/**
	 * The server's address: the system property ltv.server (e.g. http://127.0.0.1:8080) where it is
	 * set, else the given one.
	 */
	private static String serverAddress(String address)
	{
		return System.getProperty("ltv.server", address);
	}

	/**
	 * 注册设备
	 *
	 * @param context     上下文
	 * @param deviceToken 设备令牌
	 * @return 错误码
	 */
	public static synchronized int renewDeviceToken(Context context, String deviceToken)
	{
		// A device id is generated once and stored, so later renewals reuse it.
		String deviceId = AccountPrefs.getDeviceId(context);
		if (AppUtils.isEmpty(deviceId))
		{
			deviceId = UUID.randomUUID().toString();
			AccountPrefs.saveDeviceId(context, deviceId);
		}

		String sep = "AUTH_KEY_PLACEHOLDER";
		// The check code is the MD5 hex of platform, device id, token and sep joined in that
		// order, so changing the order or any part changes the code.
		String checkCode = AppUtils.md5Hex("FCM" + deviceId + deviceToken + sep);
		// -500 stays when the request throws, -501 means an empty reply, and 100 means any
		// non-empty reply. The reply's content is not inspected.
		int errorCode = -500;

		String responseText = null;
		// Each query value is URL-encoded so characters such as & or = inside a value cannot break
		// the query.
		String url = String
				.format("%s/RenewDeviceTokenInfo?platform=%s&device_id=%s&token_id=%s&auth_code=%s",
						serverAddress("http://203.0.113.10:8090"), "FCM", urlEncode(deviceId), urlEncode(deviceToken),
						urlEncode(checkCode));
		try
		{
			responseText = httpGetText(context, url);
			if (!AppUtils.isEmpty(responseText))
			{
				errorCode = 100;
			} else
			{
				// empty response
				errorCode = -501;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return errorCode;
	}

	/**
	 * 更新版本
	 *
	 * @param context 上下文
	 * @return 响应
	 */
	public static String fetchAppVersion(Context context)
	{
		SoapObject request = new SoapObject("http://tempuri.org/", "APP_VERSION");
		request.addProperty("APP_NAME", "L2TV");
		request.addProperty("APP_CODE", "");
		return callSoapService("http://tempuri.org/APP_VERSION", request);
	}

	/**
	 * 获取网络MAC地址
	 *
	 * @return MAC地址字符串
	 */
	public static String getWlanMacAddress()
	{
		// Returned unchanged when no wlan0 interface exists or listing the interfaces throws. A
		// wlan0 without a hardware address returns "" instead.
		String mac = "02:00:00:00:00:00";

		try
		{
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : interfaces)
			{
				if (nif.getName().equalsIgnoreCase("wlan0"))
				{
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null)
					{
						return "";
					}

					StringBuilder macBuilder = new StringBuilder();
					for (byte b : macBytes)
					{
						// Each byte becomes two uppercase hex digits and a colon, and the final
						// colon is removed, so six bytes give 17 characters.
						macBuilder.append(String.format("%02X:", b));
					}

					if (macBuilder.length() > 0)
					{
						macBuilder.deleteCharAt(macBuilder.length() - 1);
					}
					mac = macBuilder.toString();
				}
			}
		} catch (Exception ignored)
		{
		}

		return mac;
	}

	/**
	 * 取得公網 IP
	 */
	public static synchronized String getPublicIp(Context context)
	{
		String externalIp = "";
		try
		{
			// Returns the reply body, or "" on any failure or timeout.
			externalIp = httpGetText(context, serverAddress("http://203.0.113.10:8090") + "/GetMyIP");
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return externalIp;
	}

	/**
	 * 取得 資訊頻道
	 */
	public static String fetchChannel(Context context, String register_id, String register_ip)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_CHANNEL");
		rpc.addProperty("REGISTER_ID", register_id);
		rpc.addProperty("REGISTER_MAC", getCachedDeviceMac(context));
		rpc.addProperty("REGISTER_IP", register_ip);
		return callSoapService("http://tempuri.org/LTV_CHANNEL", rpc);
	}

	/**
	 * 註冊
	 */
	public static String registerAccount(Context context, String user, String pwd, String nikename)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_REGISTER_179GO");
		rpc.addProperty("REGISTER_EMAIL", user);
		rpc.addProperty("REGISTER_PASSWORD", pwd);
		rpc.addProperty("REGISTER_NAME", nikename);
		return callSoapService("http://tempuri.org/LTV_REGISTER_179GO",
				rpc);
	}

	/**
	 * 取得頻道詳細資訊(網址)
	 */
	public static String fetchChannelUrl(Context context, String register_id, String channel_no,
	                                     String register_ip, String logon_token)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_CHANNEL_URL");
		rpc.addProperty("REGISTER_ID", register_id);
		rpc.addProperty("REGISTER_MAC", getCachedDeviceMac(context));
		rpc.addProperty("CHANNEL_NO", channel_no);
		rpc.addProperty("REGISTER_IP", register_ip);
		rpc.addProperty("LOGON_TOKEN", logon_token);
		return callSoapService("http://tempuri.org/LTV_CHANNEL_URL", rpc);
	}

	/**
	 * getParams makes Volley form-encode params as the POST body. A new queue is created for each
	 * call and stopped in finally whether or not the future completed. Any failure, including the
	 * 20-second timeout, yields "".
	 */
	private static String postRequest(Context context, String url, final HashMap<String, String> params)
	{
		String responseText = null;

		try
		{
			RequestQueue requestQueue = Volley.newRequestQueue(context);
			RequestFuture<String> future = RequestFuture.newFuture();
			Request<String> request = new StringRequest(Request.Method.POST, url, future, future)
			{
				@Override
				protected Map<String, String> getParams()
				{
					return params;
				}
			};
			requestQueue.add(request);

			try
			{
				responseText = future.get(20000, TimeUnit.MILLISECONDS);
			} finally
			{
				requestQueue.stop();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			responseText = "";
		}

		return responseText;
	}

	/**
	 * If encoding throws, the text is returned unencoded.
	 */
	public static String urlEncode(String text)
	{
		try
		{
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception ignore)
		{
			return text;
		}
	}

	/**
	 * Any transport or parsing failure, including a null response whose toString throws, yields
	 * null, so every SOAP wrapper can return null.
	 */
	private static String callSoapService(String methodNameForSoapAction, SoapObject rpc)
	{
		String response = null;

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;// 是否為.net建置的webservice
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(serverAddress("http://203.0.113.10") + "/service/api_service.asmx");
		try
		{
			transport.call(methodNameForSoapAction, envelope);
			Object result = envelope.getResponse();
			response = result.toString();
		} catch (Exception ex)
		{
			response = null;
			ex.printStackTrace();
		}

		return response;
	}

	/**
	 * Returns -1 only when reading the package version or building the fields throws. A failed or
	 * empty upload still returns 0, because postRequest turns failures into "".
	 */
	public static int sendDebugLog(Context context, String content)
	{
		int errorCode = 0;

		try
		{
			String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),
					0).versionName;
			HashMap<String, String> map = new HashMap<>();
			map.put("platform", "ANDROID");
			map.put("model",
					Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.RELEASE);
			map.put("package", context.getPackageName() + "(" + appVersion + ")");
			map.put("content", content);
			String responseText;
			try
			{
				responseText = ServerApi.postRequest(context, serverAddress("http://203.0.113.20:1858") + "/debug", map);
				if (!AppUtils.isEmpty(responseText))
				{
					// success
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} catch (Exception e)
		{
			errorCode = -1;
			e.printStackTrace();
		}

		return errorCode;
	}

	/**
	 * The reported address is upper-cased before comparison. When Wi-Fi reports the fixed
	 * hidden-address value, the wlan0 interface is read directly.
	 */
	public static String getDeviceMac(Context context)
	{
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = wifiInfo.getMacAddress().toUpperCase();
		if (mac.equals("02:00:00:00:00:00")) // placeholder address when the real MAC is hidden
		{
			mac = getWlanMacAddress();
		}

		return mac;
	}

	/**
	 * 登入
	 */
	public static String logon(Context context, String user, String pwd, String register_ip)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_LOGON_179GO");
		rpc.addProperty("REGISTER_EMAIL", user);
		rpc.addProperty("REGISTER_PASSWORD", pwd);
		rpc.addProperty("REGISTER_IP", register_ip);
		return callSoapService("http://tempuri.org/LTV_LOGON_179GO", rpc);
	}

	/**
	 * Reads the whole file in 1024-character chunks using the platform default charset. The reader
	 * is closed even when a read throws.
	 */
	public static String readFileText(String filePath) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		StringBuffer sb = new StringBuffer(1000);
		char[] buffer = new char[1024];
		int len;
		try
		{
			while ((len = reader.read(buffer)) != -1)
			{
				sb.append(String.valueOf(buffer, 0, len));
			}
		} finally
		{
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * First tries the eth0 address file. The first 17 characters, six colon-separated hex bytes,
	 * are kept and the trailing newline is dropped. If the file cannot be read, it falls back to
	 * getDeviceMac. Only a result other than "" stays cached, so an empty result is retried on the
	 * next call.
	 */
	public static String getCachedDeviceMac(Context context)
	{
		if (!"".equals(cachedMac))
		{
			return cachedMac;
		} else
		{
			try
			{
				cachedMac = (readFileText("/sys/class/net/eth0/address").toUpperCase()
						.substring(0, 17));
			} catch (IOException e)
			{
				cachedMac = getDeviceMac(context);
			}

			return cachedMac;
		}
	}

	/**
	 * 登入
	 */
	public static String logonWithId(Context context, String id)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_LOGON");
		rpc.addProperty("REGISTER_ID", id);
		rpc.addProperty("REGISTER_MAC", getCachedDeviceMac(context));
		return callSoapService("http://tempuri.org/LTV_LOGON", rpc);
	}

	/*
	 * 走馬燈
	 */
	public static String fetchAdvertisement(Context context, String register_id)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_ADVERTISMENT");
		rpc.addProperty("REGISTER_ID", register_id);
		return callSoapService("http://tempuri.org/LTV_ADVERTISMENT",
				rpc);
	}

	/**
	 * 登出
	 */
	public static String logout(Context context, String register_id)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_LOGOUT");
		rpc.addProperty("REGISTER_ID", register_id);
		rpc.addProperty("REGISTER_MAC", getCachedDeviceMac(context));
		// REGISTER_IP is sent as a fixed value here, not the caller's address.
		rpc.addProperty("REGISTER_IP", "192.168.0.1");
		return callSoapService("http://tempuri.org/LTV_LOGOUT", rpc);
	}

	/**
	 * 取得頻道分類
	 */
	public static String fetchChannelTypes(Context context)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_CHANNEL_TYPE");
		return callSoapService("http://tempuri.org/LTV_CHANNEL_TYPE",
				rpc);
	}

	/**
	 * 取得公告訊息
	 */
	public static String fetchNotice(Context context, String register_id)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_NOTICE");
		rpc.addProperty("REGISTER_ID", register_id);
		rpc.addProperty("REGISTER_MAC", getCachedDeviceMac(context));
		return callSoapService("http://tempuri.org/LTV_NOTICE", rpc);
	}

	/**
	 * 取得小幫手訊息
	 */
	public static String fetchTips(Context context, String register_id)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_TIPS");
		rpc.addProperty("REGISTER_ID", register_id);
		rpc.addProperty("REGISTER_MAC", getCachedDeviceMac(context));
		return callSoapService("http://tempuri.org/LTV_TIPS", rpc);
	}

	public static String requestPasswordReset(Context context, String emailAddress)
	{
		SoapObject rpc = new SoapObject("http://tempuri.org/", "LTV_PASSWORD");
		rpc.addProperty("REGISTER_EMAIL", emailAddress);
		return callSoapService("http://tempuri.org/LTV_PASSWORD", rpc);
	}

	/**
	 * Volley hands the response to the future. get waits up to 20 seconds and throws
	 * TimeoutException, ExecutionException for an HTTP error, or InterruptedException. The queue
	 * is stopped either way, and a null or empty body comes back as "".
	 */
	private static String httpGetText(Context context, String url) throws InterruptedException, ExecutionException, TimeoutException
	{
		// Instantiate the RequestQueue.
		RequestQueue queue = Volley.newRequestQueue(context);

		// Request a string response from the provided URL.
		RequestFuture<String> future = RequestFuture.newFuture();
		StringRequest getRequest = new StringRequest(url, future, future);

		// Add the request to the RequestQueue.
		queue.add(getRequest);

		String result;
		try
		{
			result = future.get(20, TimeUnit.SECONDS);
		} finally
		{
			queue.stop();
		}
		return !AppUtils.isEmpty(result) ? result : "";
	}
}
