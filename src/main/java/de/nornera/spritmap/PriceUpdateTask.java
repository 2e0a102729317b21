package de.nornera.spritmap;

import android.content.Context;
import android.os.AsyncTask;

import listener.PriceUpdateListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the prices of stationIds[0] from the web price service (address in R.string.price_service_url)
 * and hands them to the listener on the main thread. The service answers with a JSON object that
 * holds each asked id with its status: "open" with the prices e5, e10 and diesel, "closed" (prices
 * -2) or any other for a station it doesn't know (prices -1). When it can't be reached or answers
 * no usable data, the prices are -1 and error holds the message.
 */
public class PriceUpdateTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String[] stationIds;
    private final boolean last;
    private final PriceUpdateListener listener;

    /**
     * AsyncTask returns only the error text, so the prices travel in these fields from
     * doInBackground to onPostExecute.
     */
    private double superPrice = -1;
    private double superEPrice = -1;
    private double dieselPrice = -1;

    public PriceUpdateTask(Context context, String[] stationIds, boolean last, PriceUpdateListener listener) {
        this.context = context;
        this.stationIds = stationIds;
        this.last = last;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        StringBuilder body = new StringBuilder();
        try {
            // Only stationIds[0] is fetched. The id is appended as is, so the setting must end
            // with the parameter that takes it.
            URL url = new URL(context.getString(R.string.price_service_url) + stationIds[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Ten seconds each to connect and to read; a timeout is an IOException and gives the
            // unreachable message.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            finally {
                connection.disconnect();
            }

            JSONObject station = new JSONObject(body.toString()).getJSONObject(stationIds[0]);
            String status = station.getString("status");
            if (status.equals("open")) {
                // Locals first: a missing field throws before any price changes, so the prices
                // stay all -1.
                double e5 = station.getDouble("e5");
                double e10 = station.getDouble("e10");
                double diesel = station.getDouble("diesel");
                superPrice = e5;
                superEPrice = e10;
                dieselPrice = diesel;
            }
            else if (status.equals("closed")) {
                superPrice = -2;
                superEPrice = -2;
                dieselPrice = -2;
            }
            return "";
        }
        catch (IOException e) {
            return "Preisdienst nicht erreichbar.";
        }
        catch (JSONException e) {
            return "Ungültige Antwort vom Preisdienst.";
        }
    }

    @Override
    protected void onPostExecute(String error) {
        listener.onPricesUpdated(stationIds, superPrice, superEPrice, dieselPrice, last, error);
    }
}
