/*
 * Fetches the list of security companies from the server and hands it to a GetCompaniesList
 * listener on the UI thread. The constructor encrypts the request JSON into a single "token"
 * parameter. doInBackground parses the reply's "response" array. In "responders" mode it keeps
 * only responder partners, as short names. In any other mode it keeps "name@security_number"
 * strings and builds a CompaniesModel for each company. The listener in getCompaniesList must be
 * set before execute, because onPostExecute calls it whenever at least one company was collected.
 */
package net.talrolor.panic.button.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.beanclass.CompaniesModel;
import net.talrolor.panic.button.interfaces.GetCompaniesList;
import net.talrolor.panic.button.utility.AESBase64Wrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCompaniesAsync extends AsyncTask<Void, Void, Void> {

    private static final String TAG = GetCompaniesAsync.class.getSimpleName();
    String url;
    Context context;
    private int status;
    private JSONArray jsonArray;
    private JSONObject jsonObject;
    private String message;

    private HashMap<String, String> requestParams = new HashMap<>();
    private ArrayList<String> companyList;
    private String companyName;
    /**
     * Compared without regard to case against "responders"; any other value selects the
     * full-company mode.
     */
    private final String whatToShow;

    /**
     * Set by the caller; it is dereferenced in onPostExecute whenever companyList is not empty.
     */
    public GetCompaniesList getCompaniesList = null;
    private ArrayList<CompaniesModel> companiesModelsList = new ArrayList<>();

    public GetCompaniesAsync(Context context, String url, JSONObject data, String whatToShow) {
        this.context = context;
        this.url = url;
        this.whatToShow = whatToShow;

        // The whole request object is sent as one encrypted, encoded string, never as separate
        // fields.
        String token = new AESBase64Wrapper().encryptAndEncode(data.toString());
        requestParams.put("token", token);
        Log.d("TAG", requestParams.toString());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        String jsonObjectResponse = new RestApi().getResponseNew(url, requestParams);
        Log.e(TAG, "doInBackground: " + jsonObjectResponse);
        // The list is created before parsing, so it exists even if the reply fails to parse;
        // entries added before a JSONException stay in it.
        companyList = new ArrayList<>();
        try {
            jsonObject = new JSONObject(jsonObjectResponse);

            status = jsonObject.getInt("Status");
            message = jsonObject.getString("Message");
            jsonArray = jsonObject.getJSONArray("response");

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is copied through its string form before the fields are read. A
                // missing key throws and ends the loop for all later elements.
                JSONObject object = new JSONObject(String.valueOf(jsonArray.getJSONObject(i)));
                companyName = object.getString("company_name");
                String security_number = object.getString("security_number");
                String company_image = object.getString("company_image");
                String country = object.getString("country");
                String is_responder_partner = object.getString("is_responder_partner");
                if(whatToShow.equalsIgnoreCase("responders")) {
                    if (object.getString("is_responder_partner").equals("1")) {
                        // Only the part before the first hyphen is kept, so "Acme - North" becomes
                        // "Acme" after trimming.
                        if (companyName.contains("-"))
                            companyName = companyName.split("-")[0];
                        companyList.add(companyName.trim());
                        Log.e(TAG, "doInBackground: " + companyName);
                    }
                }else{
                    // For a company "Acme" with security number "555" the entry is "Acme@555". The
                    // model gets the untrimmed name.
                    companyList.add(companyName.trim()+"@"+security_number);
                    Log.e(TAG, "doInBackground: " + companyName);
                    CompaniesModel companiesModel = new CompaniesModel(companyName, is_responder_partner, company_image, country, security_number);
                    companiesModelsList.add(companiesModel);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        for(int pos = 0; pos < companyList.size(); pos++)
            Log.e(TAG, "onPostExecute: COMPANIES "+companyList.get(pos));
        // Nothing is delivered for an empty result. In "responders" mode processCompaniesList
        // receives an empty list.
        if(companyList.size() > 0) {
            getCompaniesList.processList(companyList);
            getCompaniesList.processCompaniesList(companiesModelsList);
        }
    }
}
