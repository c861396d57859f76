/*
 * Reports the end of location tracking to the panic-deactivation endpoint. It takes the same four
 * parameters in the same order as SendLocationTrack: imei, latitude, longitude and security
 * company name. It sends the same fixed flags plus alert_type "follow me", and stamps the request
 * as deactivation_time rather than panic_log_time. The reply's "success" field is read, and the
 * result is always true.
 */
package net.talrolor.panic.button.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class StopLocationTrack extends AsyncTask<String, Integer, Boolean> {
	private String url;
	private HashMap<String, String> pair;
	private Context context;
	private JSONObject jsonObject;
	private String successCode;
	
	public StopLocationTrack(Context context){
		this.context = context;
		this.url = Constants.PANIC_DEACTIVATE_URL;
	}
	
	@Override
	protected void onPreExecute() {
		// Created in onPreExecute, so the task must run through execute() for pair to be non-null.
		pair = new HashMap<String, String>();
		super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(String... sendParams) {
		try {
			// Fewer than four parameters throws an uncaught index exception, and a null company
			// name throws on trim.
			pair.put("imei", sendParams[0]);
			pair.put("latitude", String.valueOf(sendParams[1]).trim());
			pair.put("longitude", String.valueOf(sendParams[2]).trim());
			pair.put("security_company_name", sendParams[3].trim());
			pair.put("new", "1");
			pair.put("isPanic", "0");
			pair.put("is_medical_emergency", "0");
			pair.put("is_first_alert", "1");
			pair.put("alert_type", "follow me");
			// Uses the device's default time zone with the same pattern as the activation request.
			String panicLogTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim();
			pair.put("deactivation_time", panicLogTime);

			Log.e("PAIR","StopPanicAlert-link:"+url+"--------"+pair.toString());
			String response = new RestApi().getResponseNew(url, pair);
			Log.e("response","--SendActivationIMEI taask------"+response);
			// A non-JSON reply or a missing "success" key ends in a logged JSONException.
			jsonObject = new JSONObject(response);
			successCode = jsonObject.getString("success");
			if (successCode.equals("0")) {
				String errorStatus = jsonObject.getString("error");
				if(errorStatus.equals("User not Found")){
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returned regardless of what the server answered.
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}
	
}
