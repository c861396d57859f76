/*
 * Reports a tracking position to the panic-activation endpoint. Parameters must be passed as imei,
 * latitude, longitude and security company name, in that order. They are sent with fixed flag
 * values and a local timestamp through RestApi, and the reply's "success" field is read. The
 * result is always true, and onPostExecute adds nothing beyond the base call.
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

public class SendLocationTrack extends AsyncTask<String, Integer, Boolean> {
	private String url;
	private HashMap<String, String> pair;
	private Context context;
	private JSONObject jsonObject;
	private String successCode;
	
	public SendLocationTrack(Context context){
		this.context = context;
		this.url = Constants.PANIC_ACTIVATE_URL;
	}
	
	@Override
	protected void onPreExecute() {
		// The map is created here, so the task must run through execute(). A direct call to
		// doInBackground would find pair null.
		pair = new HashMap<String, String>();
		super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(String... sendParams) {
		try {
			// Fewer than four parameters throws an uncaught index exception. A null latitude or
			// longitude becomes the text "null" via String.valueOf, while a null company name
			// throws on trim.
			pair.put("imei", sendParams[0]);
			pair.put("latitude", String.valueOf(sendParams[1]).trim());
			pair.put("longitude", String.valueOf(sendParams[2]).trim());
			pair.put("security_company_name", sendParams[3].trim());
			pair.put("new", "1");
			pair.put("isPanic", "0");
			pair.put("is_medical_emergency", "0");
			pair.put("is_first_alert", "1");
			// Formatted in the device's default time zone as year-month-day hour:minute:second.
			String panicLogTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim();
			pair.put("panic_log_time", panicLogTime);
			Log.e("PAIR","SendActivationIMEI-link:"+url+"--------"+pair.toString());
			String response = new RestApi().getResponseNew(url, pair);
			Log.e("response","--SendActivationIMEI taask------"+response);
			// A reply that is not JSON, or that lacks "success", throws JSONException, which is
			// only logged.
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
		// Returned even when the server reports failure, so callers cannot tell the outcome from
		// it.
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}
	
}
