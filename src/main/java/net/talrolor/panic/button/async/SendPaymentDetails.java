/*
 * Records an in-app purchase on the server and keeps the order ID and purchase token in
 * SplashScreen.preferences. Parameters are expected as imei, order ID, purchase time in
 * milliseconds, purchase token and security company. onPostExecute shows a "user deleted" dialog
 * when the static PressButton.isUserAuthorised flag is false.
 */
package net.talrolor.panic.button.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.talrolor.panic.button.AlertDialogManager;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.SplashScreen;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPaymentDetails extends AsyncTask<String, Integer, Boolean> {
	private String url;

	private HashMap<String, String> pair;
	private Context context;
	private JSONObject jsonObject;
	private String successCode;	
	
	public SendPaymentDetails(Context context){
		
		this.context = context;

	}
	
	@Override
	protected void onPreExecute() {
		// The endpoint is set here rather than in the constructor, so it is only valid once
		// execute() has run onPreExecute.
		this.url = Constants.SEND_PAYMENT_DETAILS;
		
		pair = new HashMap<String, String>();
		
		super.onPreExecute();
			}
	
	@Override
	protected Boolean doInBackground(String... sendParams) {
		try {
			
			pair.put("imei", sendParams[0]);
			pair.put("order_id", sendParams[1]);
			// sendParams[2] must be epoch milliseconds as decimal text, formatted in the device's
			// default time zone. Non-numeric text throws NumberFormatException, which is not
			// caught.
			pair.put("payment_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.valueOf(sendParams[2]))));
			pair.put("token_iap", sendParams[3].trim());
			pair.put("security_company", sendParams[4]);
			
			
			Log.e("TAG","request SendPaymentDetails-link:"+url+"--------"+pair.toString());
			String response = new RestApi().getResponseNew(url, pair);
			Log.e("TAG","response--SendPaymentDetails task------"+response);
			// Preferences are written only after the reply parses as JSON. A JSONException skips
			// both writes, so the order ID and token are then not stored.
			jsonObject = new JSONObject(response);
			SplashScreen.preferences.edit().putString("IAP_ORDER_ID", sendParams[1]).apply();
			// The token is stored untrimmed, although the trimmed value is sent.
			SplashScreen.preferences.edit().putString("IAP_TOKEN", sendParams[3]).apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		// The decision rests on a static flag set elsewhere, not on this request's reply.
		if(!PressButton.isUserAuthorised)
		{
			new AlertDialogManager().showAlertDialog(context,null, context.getResources().getString(R.string.user_deleted_text),false);
		}
		super.onPostExecute(result);
	}
	
}
