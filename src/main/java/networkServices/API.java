/*
 * Talks HTTP to a thermostat on its local network and to an account web service. checkStatStatus
 * polls the thermostat's /sys endpoint until the station reports success or a failure; failures
 * run resetStat, which posts a cleared configuration and then calls showCode to ask for a code
 * display. Account calls such as checkLogin, getUsersAccounts and listPremises send Basic
 * credentials built by createHeadersWithAuth. registerStatWithPremise fills an asset template with
 * premise and statInfo values and sends it, with retries. Polling shares two statics: startTime,
 * set when checkStatStatus starts at retry 0 and read by continueMethod, and
 * keepVerifyingStatStatus, a stop flag set from outside.
 */
package networkServices;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.solvalor.pro1wifi.AppDelegate;
import com.solvalor.pro1wifi.Application;

import dataTypes.Premise;
import dataTypes.RegistrationPayload;
import dataTypes.URLs;
import dataTypes.statInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API extends NetworkingBase {

	/**
	 * Result codes of checkStatStatus; STATUS_INCOMPLETE is returned only when polling is stopped
	 * through setKeepVerifyingStatStatus(false) before an outcome arrives.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_BAD_PW = 1;
	public static final int STATUS_DHCP_ERROR = 2;
	public static final int STATUS_OTHER_ERROR = 3;
	public static final int STATUS_INCOMPLETE = -1;

	private static final String TAG = "API";

	/**
	 * continueMethod accepts retry values 0 through 10, resetStat's POST loop makes at most 11
	 * attempts, and its showCode loop at most 10.
	 */
	private static final int RETRY_COUNT = 10;
	/**
	 * 1000 * 60 * 2 = 120000 ms, compared against the time elapsed since startTime.
	 */
	private static final long MAX_RETRY_TIME = 1000 * 60 * 2; // 2 minutes

	/**
	 * Set only when checkStatStatus is entered with retryCount 0 and cleared to 0 when the retry
	 * limit is hit, so each new polling run has to begin with retryCount 0.
	 */
	private static long startTime = 0;

	/**
	 * Volatile so that a change made on another thread is seen by the polling loop, which reads it
	 * once per iteration before its 5 s wait.
	 */
	private static volatile boolean keepVerifyingStatStatus = true;

	/**
	 * Blocks the calling thread: each iteration waits 5 s and then GETs /sys. The finally block
	 * adds one to retryCount on every pass, so a null response or a non-2xx code counts twice
	 * (once here, once in finally), while an empty body or a JSON error counts once.
	 */
	public static int checkStatStatus(int retryCount) {

		boolean statActivated = false;

		if (retryCount == 0) {
			startTime = System.currentTimeMillis();
		}

		String urlSpec = URLs.getInstance().getThermostatUrl() + "/sys";

		while (!statActivated) {

			// With retryCount starting at 0, passes 0 to 10 go ahead and pass 11 fails, so at most
			// 11 queries are made before the thermostat is reset and STATUS_OTHER_ERROR is
			// returned.
			if (!continueMethod(retryCount)) {
				startTime = 0;
				resetStat();
				return STATUS_OTHER_ERROR; // error code saying what happened
			}

			if (!keepVerifyingStatStatus) {
				return STATUS_INCOMPLETE;
			}

			try {
				// The wait runs before every query, including the first, so the first request goes
				// out about 5 s after the call.
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			HttpURLConnection connection = null;
			try {

				Log.d("API", "Trying to query stat...");

				AppDelegate.myLog("trying sys call: " + urlSpec);

				connection = openURLConnection(urlSpec, null, null, "GET");

				Log.d("API", "connected...");
				Log.d("API", "receiving data");

				AppDelegate.myLog("sys call attemptint go receive data: ");

				NetworkResponse resp = getResponseFromConnection(connection);
				if (resp == null) {

					AppDelegate.myLog("sys call response was null");
					retryCount++;
					continue;
				}

				AppDelegate.myLog("trying sys call response: " + (resp.getResponseString() == null ? "<NULL>"
						: resp.getResponseString()));

				int responseCode = resp.getStatusCode();
				// Any code outside 200..299 waits an extra 1.5 s before the next pass.
				if (responseCode < 200 || responseCode > 299) {

					Log.d("API", "Response code not in acceptable range, trying again");

					AppDelegate.myLog("Response code not in acceptable range, trying again");

					retryCount++;

					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					continue;
				}

				String jsonString = resp.getResponseString();

				Log.d("API", "Response: " + jsonString);

				// An empty body skips parsing; finally still counts the pass.
				if (TextUtils.isEmpty(jsonString)) {
					continue;
				}

				try {
					JSONObject obj = new JSONObject(jsonString);
					// Only a body whose "interface" is "uap" is examined; any other value falls
					// through and the loop queries again.
					if (obj.optString("interface", "").equals("uap")) {

						JSONObject conObj = obj.optJSONObject("connection");
						if (conObj == null) {
							continue;
						}

						JSONObject station = conObj.optJSONObject("station");

						if (station == null) {
							continue;
						}

						// optInt gives 0 when "status" is missing, which matches no case below and
						// leads to another pass.
						int status = station.optInt("status");

						Log.d("API", "status: " + status);

						// Status 2 is treated as activation and returns at once; finally still
						// disconnects.
						if (status == 2) {
							statActivated = true;
							return STATUS_OK;
						}

						// Each failure string resets the thermostat before returning, so the
						// caller receives the code only after resetStat has finished its retries.
						if (station.optString("failure", "").equals("auth_failed")) {
							resetStat();
							return STATUS_BAD_PW;
						}

						if (station.optString("failure", "").equals("dhcp")) {
							resetStat();
							return STATUS_DHCP_ERROR;
						}

						if (station.optString("failure", "").equals("other")) {
							resetStat();
							return STATUS_OTHER_ERROR;
						}

						// all others have been eliminated above so it must be
						// incomplete, keep trying
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {

					AppDelegate.myLog("JSONException:" + e.getMessage());

					e.printStackTrace();
				}

			} catch (MalformedURLException e) {

				e.printStackTrace();

				Log.d("API", "MalformedUrl:" + e.getMessage());

				AppDelegate.myLog("MalformedUrl:" + e.getMessage());

				continue;
			} catch (SocketTimeoutException e) {

				Log.d("API", "Timeout, trying again?");

				AppDelegate.myLog("Socket Timeout Exception" + e.getMessage());

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				continue;

			} catch (IOException e) {
				e.printStackTrace();

				Log.d("API", "IO Exception:" + e.getMessage());

				AppDelegate.myLog("IO Exception:" + e.getMessage());

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				continue;
			} finally {
				// Runs on every exit from the try, including continue and return, so the
				// connection is always released and the pass is counted.
				if (connection != null) {
					connection.disconnect();
				}

				retryCount++;
			}

		}

		if (statActivated == false) {

			Log.d("API", "calling reset stat");

			AppDelegate.myLog("sys call not good, resetting stat");

			resetStat();
		}

		return statActivated ? STATUS_OK : STATUS_OTHER_ERROR;
	}

	/**
	 * Returns false once retry exceeds 10 or more than 120000 ms have passed since startTime; for
	 * example retry 11 stops even if only 60 s have passed.
	 */
	private static boolean continueMethod(int retry) {

		long totalTime = System.currentTimeMillis() - startTime;
		if (retry > RETRY_COUNT || totalTime > MAX_RETRY_TIME) {
			return false;
		}

		return true;
	}

	/**
	 * Writes a station configuration with "configured" set to 0 to /sys, stopping at the first
	 * response below 300. A non-success response is retried with no delay; a timeout waits 3 s
	 * first. It goes on to showCode even when all 11 attempts fail.
	 */
	public static void resetStat() {

		int retryCount = 0;

		while (retryCount <= RETRY_COUNT) {

			String urlSpec = URLs.getInstance().getThermostatUrl() + "/sys";

			HttpURLConnection connection = null;
			try {
				connection = openURLConnection(urlSpec, "{\"connection\":{\"station\":{\"configured\":0}}}", null,
						"POST");
				Log.d("API", "reset stat...");

				// Reading the response code is what sends the request and waits for the reply.
				int responseCode = connection.getResponseCode();
				if (responseCode >= 300) {
					retryCount++;
					continue;
				}

				break;

			} catch (MalformedURLException e) {
				e.printStackTrace();

				Log.d("API", "MalformedUrl:" + e.getMessage());

				retryCount++;
			} catch (SocketTimeoutException e) {

				Log.d("API", "Timeout, trying again?");

				retryCount++;

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				continue;

			} catch (IOException e) {
				e.printStackTrace();

				Log.d("API", "IO Exception:" + e.getMessage());

				retryCount++;

			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

		}

		retryCount = 0;
		// Calls showCode until it returns true or 10 calls have been made; each failing call may
		// already sleep 3 s on a timeout or I/O error.
		while (!showCode() && retryCount < RETRY_COUNT) {
			retryCount++;
		}

		StatStore.getInstance().turnOnCode(null);
	}

	/**
	 * Makes one POST of a fixed code body to /dispCode and returns true only for a response code
	 * below 300; every error gives false, after a 3 s wait for timeouts and I/O errors.
	 */
	public static boolean showCode() {

		boolean ret = false;

		String jsonRequest = "{\"code\":\"0000\"}";
		String sysUrl = URLs.getInstance().getThermostatUrl() + "/dispCode";

		Log.d("debug", "connecting to " + sysUrl);

		AppDelegate.myLog("sending dispCode now");
		AppDelegate.myLog("body " + jsonRequest);

		HttpURLConnection connection = null;
		try {
			connection = openURLConnection(sysUrl, jsonRequest, null, "POST");

			int responseCode = connection.getResponseCode();
			AppDelegate.myLog("dispCode response: " + responseCode);
			if (responseCode < 300) {
				ret = true;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();

			Log.d("API", "MalformedUrl:" + e.getMessage());

		} catch (SocketTimeoutException e) {

			Log.d("API", "Timeout, trying again?");

			AppDelegate.myLog("sending dispCode now");
			AppDelegate.myLog("dispCode connectionTimeout: " + e.getMessage());

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();

			Log.d("API", "IO Exception:" + e.getMessage());

			AppDelegate.myLog("dispCode ioexception: " + e.getMessage());

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return ret;
	}

	/**
	 * Posts the email as JSON; only a 200 counts as success, so any other 2xx also gives false.
	 */
	public static boolean resetPassword(String username) {

		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("email", username);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		String urlString = URLs.getInstance().resetPassword();

		HttpURLConnection connection = null;

		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");
			connection = openURLConnection(urlString, requestObj.toString(), headers, "POST");
			int code = connection.getResponseCode();
			if (code == 200) {
				return true;
			}
			Log.d("API", "Failed to send resetPassord request. Code: " + code);
		} catch (IOException ex) {
			Log.d("API", "failed to connect to url: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return false;
	}

	public static String checkLogin(String userName, String password) {
		return checkLogin(userName, password, false);
	}

	/**
	 * Posts to /provClientDone at most 5 times, waiting 2 s after each failure. It returns early
	 * on a 200 or when the manager's isOnNet flag is already set; that flag is checked before each
	 * attempt.
	 */
	public static void disableAdHocNetwork() {

		String url = URLs.getInstance().getThermostatUrl() + "/provClientDone";
		HttpURLConnection connection = null;

		networkManager manager = networkManager.getInstance(Application.getAppContext());

		int retryCount = 0;

		while (true) {

			try {

				if (manager.isOnNet) {
					return;
				}

				connection = openURLConnection(url, null, null, "POST");
				connection.connect();
				int code = connection.getResponseCode();
				if (code == 200) {
					Log.d("API", "disableAdhocWorked");
					return;
				}
				Log.d("API", "disableAdhoc failed: " + code);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (Exception ex) {
				Log.d("API", "disableAdhoc failed: " + ex.getMessage());
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			// Pre-increment means attempts 1 to 5 run and the check after the fifth returns.
			if (++retryCount >= 5) {
				return;
			}
		}
	}

	/**
	 * Credentials travel in the Authorization header; the body's login value goes through
	 * JSONObject.quote so quotes in the name stay valid JSON. It returns the authentication_token
	 * and saves the names and email to preferences, or returns null on a code of 300 or more, an
	 * empty body, an I/O error, or a missing field, since getString throws JSONException.
	 */
	public static String checkLogin(String userName, String password, boolean fromProcessFlow) {

		String data = "{ \"api_user\": { \"login\": " + JSONObject.quote(userName)
				+ ", \"password\": \"YOUR_API_PASSWORD\"} }";

		Log.d("API", URLs.getInstance().checkUserLogin());
		AppDelegate.myLog("calling " + URLs.getInstance().checkUserLogin());

		String urlSpec = URLs.getInstance().checkUserLogin();
		Map<String, String> headers = createHeadersWithAuth(userName, password);

		// Content-Type is set only for the process-flow caller; the other path sends the body
		// without it.
		if (fromProcessFlow) {
			headers.put("Content-Type", "application/json");
		}

		HttpURLConnection connection = null;
		try {

			connection = openURLConnection(urlSpec, data, headers, "POST");
			NetworkResponse resp = getResponseFromConnection(connection);

			AppDelegate.myLog("responded with " + resp.getStatusCode());

			Log.d("API", "rsp = " + resp.getStatusCode());

			if (resp.getStatusCode() >= 300) {
				return null;
			}

			if (TextUtils.isEmpty(resp.getResponseString())) {
				return null;
			}

			JSONObject pUser = new JSONObject(resp.getResponseString()).getJSONObject("portal_user");
			String token = pUser.getString("authentication_token");
			String fname = pUser.getString("first_name");
			String lname = pUser.getString("last_name");

			SharedPreferences prefs = Application.getPreferences();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("firstName", fname);
			edit.putString("lastName", lname);
			edit.putString("email", userName);
			// commit writes the preferences synchronously before the token is returned.
			edit.commit();
			Log.d("checkUserName", "Has token returned.");
			return token;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return null;

	}

	/**
	 * Sends a GET to the same login URL with Basic credentials and returns the whole parsed body,
	 * or null on a code of 300 or more, an I/O error or a JSON error.
	 */
	public JSONObject getUsersAccounts(String userName, String password) {

		String urlSpec = URLs.getInstance().checkUserLogin();
		Map<String, String> headers = createHeadersWithAuth(userName, password);
		HttpURLConnection connection = null;
		try {

			connection = openURLConnection(urlSpec, null, headers, "GET");
			NetworkResponse resp = getResponseFromConnection(connection);

			AppDelegate.myLog("responded with " + resp.getResponseString());

			Log.d("API", "rsp = " + resp.getResponseString());

			if (resp.getStatusCode() >= 300) {
				return null;
			}
			return new JSONObject(resp.getResponseString());

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return null;
	}

	public static List<Premise> listPremises(String userName, String password) {

		Log.d("TAG", "API premises");

		List<Premise> premises = new ArrayList<Premise>();

		String urlSpec = URLs.getInstance().getPremises();
		Map<String, String> headers = createHeadersWithAuth(userName, password);
		HttpURLConnection connection = null;

		// Checked after each failed attempt: 4, 3, 2, 1 and 0 allow another try and -1 stops, so
		// at most 6 attempts are made, with no delay between them.
		int retries = 4;

		while (true) {
			try {

				connection = openURLConnection(urlSpec, null, headers, "GET");
				NetworkResponse resp = getResponseFromConnection(connection);

				AppDelegate.myLog("responded with " + resp.getResponseString());

				Log.d("TAG", "API premises responded with " + resp.getResponseString());

				Log.d("API", "rsp = " + resp.getResponseString());

				// an error status or an empty body is retried like a failed request
				if (resp.getStatusCode() < 300 && !TextUtils.isEmpty(resp.getResponseString())) {
					JSONArray array = new JSONArray(resp.getResponseString());
					premises.clear();  // an earlier attempt may have failed partway
					int length = array.length();
					for (int i = 0; i < length; i++) {
						JSONObject obj = array.getJSONObject(i);
						Premise p = new Premise(obj);
						premises.add(p);
					}

					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			if (retries-- < 0) {
				break;
			}
		}

		// All attempts failing returns an empty list, not null.
		return premises;
	}

	public static RegistrationPayload registerStatWithPremise(Premise premise, String username, String password) {

		RegistrationPayload ret = new RegistrationPayload();
		String xml = buildNewPropertyRequest(premise);
		String urlSpec = URLs.getInstance().getNewStatUrl();

		// Up to 13 attempts (retries 0 to 12), each failure followed by 10 s, so a run can last
		// over two minutes. A 200 whose message lacks "success" is retried; any other 200, or a
		// response marked not retryable, ends the loop; continue jumps to the while test.
		int retries = 0;
		do {
			registerStat requestTask = new registerStat();
			ret = requestTask.sendRequest(xml);
			if (ret.getResponseCode() == 200 || !ret.isRetryable()) {
				if (ret.getResponseCode() == 200 && ret.getMessage().contains("success") == false) {
					try {
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					retries++;
					continue;
				} else {
					break;
				}
			}
			try {
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retries++;
		} while (retries <= 12);

		return ret;
	}

	public static String openFile(String filename) {
		// Reads an asset as UTF-8; readLine drops line ends, so lines are joined with no
		// separator. An I/O error returns whatever was read, possibly an empty string.
		StringBuilder buf = new StringBuilder();
		InputStream json = null;
		BufferedReader in = null;
		try {
			json = Application.getAppContext().getAssets().open(filename);
			in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
			String str;

			while ((str = in.readLine()) != null) {
				buf.append(str);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeCloseable(in);
			closeCloseable(json);
		}

		return buf.toString();
	}

	/**
	 * Each placeholder in the template is replaced by an XML-escaped value from the premise or
	 * from statInfo, taken literally; a missing value leaves it empty.
	 */
	private static String buildNewPropertyRequest(Premise premise) {
		statInfo sInfo = statInfo.getInstance();
		// A missing template gives an empty string, so every replace below leaves it empty.
		String str = openFile("new_stat_existing_premise.txt");
		// String.replace swaps every literal occurrence, so a placeholder that appears twice is
		// filled both times.
		str = str.replace("xxacct_noxx", StringUtils.defaultString(StringEscapeUtils.escapeXml11(premise.getAccount_number())));
		str = str.replace("xxpremise_idxx", StringUtils.defaultString(StringEscapeUtils.escapeXml11(premise.getPremise_id())));
		str = str.replace("xxserial_numberxx", StringUtils.defaultString(StringEscapeUtils.escapeXml11(sInfo.uuid)));
		str = str.replace("xxxmpp_passwordxx", StringUtils.defaultString(StringEscapeUtils.escapeXml11(sInfo.frontPanelCode)));
		str = str.replace("xxdevice_display_namexx", StringUtils.defaultString(StringEscapeUtils.escapeXml11(sInfo.statName)));
		str = str.replace("xxdevice_typexx", StringUtils.defaultString(StringEscapeUtils.escapeXml11(sInfo.model)));
		str = str.replace("xxcontractor_telephonexx", StringUtils.defaultString(StringEscapeUtils.escapeXml11(sInfo.installerPhone)));
		str = str.replace("xxcontractor_namexx", StringUtils.defaultString(StringEscapeUtils.escapeXml11(sInfo.installerName)));
		return str;
	}

	/**
	 * Encodes "username:password" in Base64 with NO_WRAP so no newline ends up in the header
	 * value. Bytes use the platform default charset. The map is mutable so checkLogin can add
	 * Content-Type.
	 */
	private static Map<String, String> createHeadersWithAuth(String username, String password) {

		String bstring = username + ":" + password;
		String encoding = new String(Base64.encode(bstring.getBytes(), Base64.NO_WRAP));
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Basic " + encoding);
		return headers;
	}

	/**
	 * Passing false makes checkStatStatus return STATUS_INCOMPLETE on its next pass; nothing in
	 * this class sets it back to true, so callers must do so before polling again.
	 */
	public static void setKeepVerifyingStatStatus(boolean keepGoing) {
		keepVerifyingStatStatus = keepGoing;
	}

	private static SSLSocketFactory sf = null;

}
