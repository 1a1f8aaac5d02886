/*
 * Fills an XML template read through API.openFile with a user's names, billing and premise
 * addresses and device details, posts it over HTTP with basic authentication, and turns the reply
 * into a RegistrationPayload. Text values pass through xmlEncode, stringReplace swaps each
 * placeholder, and hashIt builds the account and premise identifiers with a 31-multiplier string
 * hash. register both builds and sends, getRegistrationPayloadForNewAddress only builds the same
 * text, and sendRequest only sends a prepared string. Each send gets a new client from
 * getNewHttpClient, and a 500 reply can raise an error broadcast.
 */
package networkServices;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.solvalor.pro1wifi.AppDelegate;
import com.solvalor.pro1wifi.Application;

import dataTypes.Address;
import dataTypes.RegistrationPayload;
import dataTypes.URLs;
import dataTypes.UserInfo;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class registerStat {
	/**
	 * Log tag for most debug output in this class; register and sendRequest also log under TAG
	 * plus " - register".
	 */
	private final static String TAG = "debug";
	
	
    /**
     * Builds the premise identifier by joining the email and the five address fields with no
     * separator, so different splits of the same characters hash alike. Java string concatenation
     * writes a null field as the text null before the one-argument overload hashes the result.
     */
    public String hashIt(String useremail, Address address) {
    	
    	String concatenatedAddress = useremail + address.street1 + address.street2 + address.city + address.state + address.zip;
    	return hashIt(concatenatedAddress);
    }
    
    /**
     * Returns, as decimal text, the hash of the input after spaces are removed, so spacing never
     * changes the result. The int wraps on overflow and can be negative. Example: "a b" becomes
     * "ab"; h is 97 after a, then 97*31+98 = 3105, so the result is "3105".
     */
    public String hashIt(String concatenatedAddress) {
    	
    	Log.d(TAG, "started with " + concatenatedAddress);
    	String noSpaces = stringReplace(concatenatedAddress, " ", "");
    	Log.d(TAG, "removed spaces and have " + noSpaces);
	    int h = 0;
	    // h * 31 + c for each character
	    for (char c : noSpaces.toCharArray()) {
	        h = (h << 5) - h + c;
	    }
	    Log.d(TAG, "resulting in hash" + h);
	    return "" + h;
	}
    
    // lookFor is a regular expression
    public String stringReplace(String Orig, String lookFor, String replaceWith) {
    	
    	// Splits on the pattern and rejoins the pieces with replaceWith inserted literally between
    	// them. Example: "a b c" split on a space gives a, b, c, and with "" this yields "abc".
    	// String.split drops trailing empty pieces, so a match at the very end of Orig is removed
    	// and gets no replacement. An empty Orig gives an empty result.
    	String[] parts = Orig.split(lookFor);
    	String rv = "";
    	
    	// A null replacement counts as empty, so the pieces are simply joined; xmlEncode can pass
    	// null through to this point.
    	if (replaceWith == null) {
    		replaceWith = "";
    	}
    	for (int i=0; i<parts.length; i++) {
    		rv += parts[i];
    		if (i+1 < parts.length) {
    			rv += replaceWith;
    		}
    	}
    	
    	return rv;
    }
    
    /**
     * Returns a client with HTTP on port 80, HTTPS on 443, a thread-safe connection manager,
     * HTTP/1.1, UTF-8 content and the timeouts below.
     */
    public HttpClient getNewHttpClient() {
		DefaultHttpClient ret = null;
    	try {
		    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	
		    HttpParams params = new BasicHttpParams();
		    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, "UTF-8");
	
		    SchemeRegistry registry = new SchemeRegistry();
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    registry.register(new Scheme("https", sf, 443));
	
		    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		    
		    // The connect timeout is 4000 ms and the read timeout is 6000 ms. They are written
		    // into the same params object that is passed to the client below, so they take effect
		    // even though the connection manager was built first.
		    int timeoutConnection = 4000;
		    HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		    int timeoutSocket = 6000;
		    HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		    
		    
		    ret = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
		    // If any setup step throws, the caller still gets a non-null client, but a default one
		    // without these timeouts or scheme settings.
		    ret = new DefaultHttpClient();
		}
		return ret;
	}
  
    /**
     * Returns the filled registration XML without sending it. It changes userInfo: an empty
     * billing or premise street2 is set to "NA" on the object itself. street2, installerPhone and
     * installerName must be non-null, because length() is called on them.
     */
    public String getRegistrationPayloadForNewAddress(UserInfo userInfo, Context context) {
    	
    	
    	String payload = API.openFile("xml_login.txt");
    	
    	
    	
    	// The account number hashes only the email, and premise_id below also hashes the premise
    	// address. Two premises under one email therefore share acct_no but get different
    	// premise_id values.
    	payload = stringReplace(payload, "\\{\\{acct_no\\}\\}", hashIt(userInfo.email));	    	// hash of email
    	payload = stringReplace(payload, "\\{\\{first_name\\}\\}", xmlEncode(userInfo.firstName));	// first name
    	payload = stringReplace(payload, "\\{\\{last_name\\}\\}", xmlEncode(userInfo.lastName));	    	// last name
    	payload = stringReplace(payload, "\\{\\{billing_acct_addr1\\}\\}", xmlEncode(userInfo.billingAddress.street1));	    		// street
    	if (userInfo.billingAddress.street2.length() == 0) {
    		userInfo.billingAddress.street2 = "NA";
    	}
    	payload = stringReplace(payload, "\\{\\{billing_acct_addr2\\}\\}", xmlEncode(userInfo.billingAddress.street2));	    		// street2
    	payload = stringReplace(payload, "\\{\\{billing_city\\}\\}", xmlEncode(userInfo.billingAddress.city));			// city
    	payload = stringReplace(payload, "\\{\\{billing_state\\}\\}", xmlEncode(userInfo.billingAddress.state));		// state
    	payload = stringReplace(payload, "\\{\\{billing_zip\\}\\}", xmlEncode(userInfo.billingAddress.zip));			// zip
    	// The "NA" default has to be set before premise_id is hashed, because street2 is part of
    	// that hash. Setting it later would change the identifier for addresses that have no
    	// second line.
    	if (userInfo.stat.location.street2.length() == 0) {
    		userInfo.stat.location.street2 = "NA";
    	}
    	// Hash output holds only digits and an optional minus sign, so it goes in without
    	// xmlEncode.
    	payload = stringReplace(payload, "\\{\\{premise_id\\}\\}", hashIt(userInfo.email, userInfo.stat.location));			// hash of user.email + street1 + street2 + city + state + zip
    	payload = stringReplace(payload, "\\{\\{premise_addr1\\}\\}", 	xmlEncode(userInfo.stat.location.street1));
    	payload = stringReplace(payload, "\\{\\{premise_addr2\\}\\}", xmlEncode(userInfo.stat.location.street2));
    	payload = stringReplace(payload, "\\{\\{premise_city\\}\\}", xmlEncode(userInfo.stat.location.city));
    	payload = stringReplace(payload, "\\{\\{premise_state\\}\\}", xmlEncode(userInfo.stat.location.state));
    	payload = stringReplace(payload, "\\{\\{premise_zip\\}\\}", xmlEncode(userInfo.stat.location.zip));
    	payload = stringReplace(payload, "\\{\\{uuid\\}\\}", xmlEncode(userInfo.stat.uuid));	    					// The UUID of the STAT
    	payload = stringReplace(payload, "\\{\\{device_display_name\\}\\}", xmlEncode(userInfo.stat.statName));	// The STAT name
    	
    	if (userInfo.stat.installerPhone.length() == 0) {
    		userInfo.stat.installerPhone = "";
    	}
    	payload = stringReplace(payload, "\\{\\{contractor_telephone\\}\\}", xmlEncode(userInfo.stat.installerPhone));
    	if (userInfo.stat.installerName.length() == 0) {
    		userInfo.stat.installerName = "";
    	}
    	payload = stringReplace(payload, "\\{\\{contractor_name\\}\\}", xmlEncode(userInfo.stat.installerName));
    	
    	payload = stringReplace(payload, "\\{\\{device_type\\}\\}", xmlEncode(userInfo.stat.model));
    	payload = stringReplace(payload, "\\{\\{portal_first_name\\}\\}", xmlEncode(userInfo.firstName));  	// first name
    	payload = stringReplace(payload, "\\{\\{portal_last_name\\}\\}", xmlEncode(userInfo.lastName));	    	// last name
    	payload = stringReplace(payload, "\\{\\{portal_email\\}\\}", xmlEncode(userInfo.email));
    	payload = stringReplace(payload, "\\{\\{xmpp_password\\}\\}", xmlEncode(userInfo.stat.frontPanelCode));		// front panel code
    	
    	
    	return payload;
    }

	/**
	 * Builds the same XML as getRegistrationPayloadForNewAddress, with the same changes to
	 * userInfo, then posts it to the new-device URL and maps the reply into a RegistrationPayload.
	 * The substitutions below must stay in step with that method so both produce the same
	 * document.
	 */
	public RegistrationPayload register(UserInfo userInfo, Context context) {
    	
    	
    	
    	String payload = API.openFile("xml_login.txt");
    	
    	
    	
    	payload = stringReplace(payload, "\\{\\{acct_no\\}\\}", hashIt(userInfo.email));	    			// hash of email
    	payload = stringReplace(payload, "\\{\\{first_name\\}\\}", xmlEncode(userInfo.firstName));		// first name
    	payload = stringReplace(payload, "\\{\\{last_name\\}\\}", xmlEncode(userInfo.lastName));	    	// last name
    	payload = stringReplace(payload, "\\{\\{billing_acct_addr1\\}\\}", xmlEncode(userInfo.billingAddress.street1));	    		// street
    	if (userInfo.billingAddress.street2.length() == 0) {
    		userInfo.billingAddress.street2 = "NA";
    	}
    	payload = stringReplace(payload, "\\{\\{billing_acct_addr2\\}\\}", xmlEncode(userInfo.billingAddress.street2));	    		// street2
    	payload = stringReplace(payload, "\\{\\{billing_city\\}\\}", xmlEncode(userInfo.billingAddress.city));			// city
    	payload = stringReplace(payload, "\\{\\{billing_state\\}\\}", xmlEncode(userInfo.billingAddress.state));		// state
    	payload = stringReplace(payload, "\\{\\{billing_zip\\}\\}", xmlEncode(userInfo.billingAddress.zip));			// zip
    	if (userInfo.stat.location.street2.length() == 0) {
    		userInfo.stat.location.street2 = "NA";
    	}
    	payload = stringReplace(payload, "\\{\\{premise_id\\}\\}", hashIt(userInfo.email, userInfo.stat.location));			// hash of user.email + street1 + street2 + city + state + zip
    	payload = stringReplace(payload, "\\{\\{premise_addr1\\}\\}", 	xmlEncode(userInfo.stat.location.street1));
    	payload = stringReplace(payload, "\\{\\{premise_addr2\\}\\}", xmlEncode(userInfo.stat.location.street2));
    	payload = stringReplace(payload, "\\{\\{premise_city\\}\\}", xmlEncode(userInfo.stat.location.city));
    	payload = stringReplace(payload, "\\{\\{premise_state\\}\\}", xmlEncode(userInfo.stat.location.state));
    	payload = stringReplace(payload, "\\{\\{premise_zip\\}\\}", xmlEncode(userInfo.stat.location.zip));
    	payload = stringReplace(payload, "\\{\\{uuid\\}\\}", xmlEncode(userInfo.stat.uuid));	    					// The UUID of the STAT
    	payload = stringReplace(payload, "\\{\\{device_display_name\\}\\}", xmlEncode(userInfo.stat.statName));	// The STAT name
    	
    	if (userInfo.stat.installerPhone.length() == 0) {
    		userInfo.stat.installerPhone = "";
    	}
    	payload = stringReplace(payload, "\\{\\{contractor_telephone\\}\\}", xmlEncode(userInfo.stat.installerPhone));
    	if (userInfo.stat.installerName.length() == 0) {
    		userInfo.stat.installerName = "";
    	}
    	payload = stringReplace(payload, "\\{\\{contractor_name\\}\\}", xmlEncode(userInfo.stat.installerName));
    	
    	payload = stringReplace(payload, "\\{\\{device_type\\}\\}", xmlEncode(userInfo.stat.model));
    	payload = stringReplace(payload, "\\{\\{portal_first_name\\}\\}", xmlEncode(userInfo.firstName));  	// first name
    	payload = stringReplace(payload, "\\{\\{portal_last_name\\}\\}", xmlEncode(userInfo.lastName));	    	// last name
    	payload = stringReplace(payload, "\\{\\{portal_email\\}\\}", xmlEncode(userInfo.email));
    	payload = stringReplace(payload, "\\{\\{xmpp_password\\}\\}", xmlEncode(userInfo.stat.frontPanelCode));		// front panel code
    	
    	
    	
    	
    	// The URL comes from the URLs singleton, which is queried again for the log line below.
    	String newStatUrl = URLs.getInstance().getNewStatUrl();
    	
    	Log.d("register", "url= " + newStatUrl);
    	
    	AppDelegate.myLog("calling " + URLs.getInstance().getNewStatUrl());
		AppDelegate.myLog("URL: " + newStatUrl);
    	
    	

    	
    	
		HttpClient httpclient = getNewHttpClient();

		HttpPost httppost = new HttpPost(newStatUrl);
		Log.d(TAG, "URL: " + newStatUrl);

		
		  // The credentials use the fixed user name pro1_api and a password from URLs. BasicScheme
		  // turns them into an Authorization header that is added before the request is sent.
		  UsernamePasswordCredentials creds =
			    new UsernamePasswordCredentials("pro1_api", URLs.getInstance().getPassword());
		  
		  
		  Header basicScheme = null;
		try {
			basicScheme = new BasicScheme().authenticate(creds, httppost);
		} catch (AuthenticationException e1) {
			e1.printStackTrace();
		}
		  httppost.addHeader(basicScheme);
		 
		
		
		
		StringEntity entity = null;
		try {
			// The XML is sent as a UTF-8 body, and setHeader below labels it application/xml.
			entity = new StringEntity(payload, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		
		
		httppost.setEntity(entity);
		
		
		
		
		
		httppost.setHeader("Content-type", "application/xml");

		// ret is created before the call. If the request or reading the body throws, the exception
		// is only logged and ret is returned with whatever fields were set before the failure.
		RegistrationPayload ret = new RegistrationPayload();
		try {
			Log.d(TAG + " - register", "register");
			
			HttpResponse response = httpclient.execute(httppost);

			String temp = EntityUtils.toString(response.getEntity());

			AppDelegate.myLog("device_import responded with " + temp);
			int code = response.getStatusLine().getStatusCode();
			String reason = response.getStatusLine().getReasonPhrase();
			Log.d(TAG + " - register", "rsp = " + temp);
			
			ret.setResponseCode(code);
			ret.setMessage(temp);
			ret.setResponseReason(reason);
			ret.setRetryable(false);


			// Any body containing upper-case OK anywhere counts as success and keeps the HTTP
			// status code. Otherwise the text inside the first status element becomes the reason,
			// and the code decides the outcome.
			if (temp.contains("OK")) {
				ret.setMessage("success");
			} else {
				
				// Example: "<r><status>Bad zip</status></r>" splits into "<r>" and "Bad
				// zip</status></r>", and the second split leaves "Bad zip". With no status tag,
				// the whole body stays as the reason.
				String[] parts = temp.split("<status>");
				if (parts.length > 1) {
					temp = parts[1];
					parts = temp.split("</status>");
					temp = parts[0];
				}
				
				ret.setResponseReason(temp);
				
				// A 200 whose status text has no ok in any letter case is reported as fatal with
				// code 400. A 200 with a mixed-case "Ok" matches neither branch, so it keeps code
				// 200 and the raw body as its message.
				if ((code == 200) && (!temp.toLowerCase().contains("ok"))) {
					Log.d(TAG, "temp: " + temp);
					
					ret.setMessage("fatal");
					ret.setResponseCode(400);
				} else if (code == 500) {

					// Only a 500 is marked retryable. Any other non-200 code keeps its HTTP value,
					// the raw body as message, and retryable false.
					ret.setResponseCode(500);
					ret.setRetryable(true);
					Log.d(TAG, "debug: not successful. StatusCode: " + code);
					Log.d(TAG, "debug: not successful. StatusReason: " + reason + "");
					Log.d(TAG, "debug: not successful. response: " + temp);
					
					// No broadcast is sent when the status text is empty or says the device is not
					// online. The broadcast carries the HTTP reason phrase and code, not the
					// extracted status text.
					if ((!TextUtils.isEmpty(temp)) && (!temp.toLowerCase().contains("device is not online"))) {
						Intent broadCast = new Intent(Application.ERROR_MESSAGE_ACTION);
						broadCast.putExtra(Application.ERROR_TITLE_EXTRA, "Registration Error");
						broadCast.putExtra(Application.RESPONSE_REASON_EXTRA, reason + "");
						broadCast.putExtra(Application.RESPONSE_CODE_EXTRA, code);
						context.sendBroadcast(broadCast);
					}
				}
				
			}
		} catch (ClientProtocolException e) {
			Log.d(TAG, "ClientProtocolException=" + e);
		} catch (Exception e) {
			Log.d(TAG, "exception=" + e);
		}
		
    	return ret;
    }

	
	/**
	 * Posts an already built XML string to the same URL with the same credentials and classifies
	 * the reply exactly as register does. It broadcasts through the application context instead of
	 * a caller's context, and it also records the 500 reason and caught exceptions through
	 * AppDelegate.myLog.
	 */
	public RegistrationPayload sendRequest(String data) {
		
		HttpClient httpclient = getNewHttpClient();
		HttpPost httppost = new HttpPost(URLs.getInstance().getNewStatUrl());
		Log.d(TAG, "URL: " + URLs.getInstance().getNewStatUrl());
		AppDelegate.myLog("calling " + URLs.getInstance().getNewStatUrl());
		  UsernamePasswordCredentials creds =
			    new UsernamePasswordCredentials("pro1_api", URLs.getInstance().getPassword());
		  Header basicScheme = null;
		try {
			basicScheme = new BasicScheme().authenticate(creds, httppost);
		} catch (AuthenticationException e1) {
			e1.printStackTrace();
		}
		  httppost.addHeader(basicScheme);

		StringEntity entity = null;
		try {
			entity = new StringEntity(data, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		
		httppost.setEntity(entity);
		httppost.setHeader("Content-type", "application/xml");

		RegistrationPayload ret = new RegistrationPayload();
		
		try {
			Log.d(TAG + " - register", "register");
			HttpResponse response = httpclient.execute(httppost);
			String temp = EntityUtils.toString(response.getEntity());
			AppDelegate.myLog("responded with " + temp);
			int code = response.getStatusLine().getStatusCode();
			String reason = response.getStatusLine().getReasonPhrase();
			Log.d(TAG + " - register", "rsp = " + temp);
			
			ret.setResponseCode(code);
			ret.setMessage(temp);
			ret.setResponseReason(reason);
			ret.setRetryable(false);

			if (temp.contains("OK")) {
				ret.setMessage("success");
			} else {
				
				String[] parts = temp.split("<status>");
				if (parts.length > 1) {
					temp = parts[1];
					parts = temp.split("</status>");
					temp = parts[0];
				}
				
				ret.setResponseReason(temp);
				
				if ((code == 200) && (!temp.toLowerCase().contains("ok"))) {
					Log.d(TAG, "temp: " + temp);
					
					ret.setMessage("fatal");
					ret.setResponseCode(400);
				} else if (code == 500) {
					AppDelegate.myLog("Failed to connect to stat: reason: " + reason);

					ret.setResponseCode(500);
					ret.setRetryable(true);
					Log.d(TAG, "debug: not successful. StatusCode: " + code);
					Log.d(TAG, "debug: not successful. StatusReason: " + reason + "");
					Log.d(TAG, "debug: not successful. response: " + temp);
					
					if ((!TextUtils.isEmpty(temp)) && (!temp.toLowerCase().contains("device is not online"))) {
						Intent broadCast = new Intent(Application.ERROR_MESSAGE_ACTION);
						broadCast.putExtra(Application.ERROR_TITLE_EXTRA, "Registration Error");
						broadCast.putExtra(Application.RESPONSE_REASON_EXTRA, reason + "");
						broadCast.putExtra(Application.RESPONSE_CODE_EXTRA, code);
						Application.getAppContext().sendBroadcast(broadCast);
					}
				}
				
			}
		} catch (ClientProtocolException e) {
			
			Log.d(TAG, "ClientProtocolException=" + e);
			AppDelegate.myLog("registerStat ClientProtocolException=" + e.getMessage());
		} catch (Exception e) {
			Log.d(TAG, "exception=" + e);
			AppDelegate.myLog("registerStat Exception=" + e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * Escapes characters such as & and < with commons-lang3 escapeXml11 so user text becomes
	 * entities inside the template. Null and empty strings come back unchanged. A null value
	 * therefore becomes an empty substitution, because stringReplace treats a null replacement as
	 * empty.
	 */
	private String xmlEncode(String tainted_string) {
		String rv = tainted_string;
		if (!TextUtils.isEmpty(tainted_string)) {
			rv = StringEscapeUtils.escapeXml11(tainted_string);
		}
		return rv;
	}
}
