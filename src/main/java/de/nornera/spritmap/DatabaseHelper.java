/*
 * Builds and queries the app's SQLite database of stations, favourites and prices. onCreate runs
 * on the first open: it creates three tables and fills Station from a semicolon-separated asset
 * whose header line names the columns. The static helpers then read or write single rows by
 * StationId on a database the caller has opened. A price of -1 means none is stored.
 */
package de.nornera.spritmap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import util.PriceUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "spritmap.db";
    private static final int DATABASE_VERSION = 1;

    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names must match the asset's header words, because those words become the
        // ContentValues keys.
        db.execSQL("CREATE TABLE Station (StationId TEXT PRIMARY KEY, Brand TEXT, Name TEXT, Street TEXT, "
                + "Number TEXT, PostCode TEXT, City TEXT, Lat REAL, Lng REAL)");
        // UNIQUE rejects a second row for the same station.
        db.execSQL("CREATE TABLE Favorite (StationId TEXT UNIQUE)");
        // The primary key is what lets savePrices replace a station's earlier prices instead of
        // adding a row.
        db.execSQL("CREATE TABLE Price (StationId TEXT PRIMARY KEY, Super REAL, SuperE REAL, Diesel REAL)");

        // Die Tankstellen liegen der App bei: assets/stations.csv, eine Kopfzeile mit den
        // Spaltennamen, dann eine Tankstelle je Zeile
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("stations.csv"), StandardCharsets.UTF_8))) {
            // The asset must start with the header line.
            String[] columns = reader.readLine().split(";");
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so "a;b;" gives three fields, not two.
                String[] fields = line.split(";", -1);
                ContentValues values = new ContentValues();
                for (int i = 0; i < columns.length; i++) {
                    // Values go in as text; REAL affinity stores numeric text in Lat and Lng as
                    // numbers.
                    values.put(columns[i], fields[i]);
                }
                // A duplicate StationId throws, which ends the transaction SQLiteOpenHelper wraps
                // around onCreate.
                db.insertOrThrow("Station", null, values);
            }
        }
        catch (IOException e) {
            // The exception is unchecked, so it leaves onCreate and surfaces from the call that
            // opened the database.
            throw new SQLException("Stations couldn't be loaded.", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far
    }

    public static String getStationName(SQLiteDatabase db, String stationId) {
        Cursor cursor = db.rawQuery("SELECT Name FROM Station WHERE StationId = ?", new String[] { stationId });
        // Returns empty text when no row matches or when Name is NULL.
        String name = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        cursor.close();
        return name;
    }

    public static String getStationPlace(SQLiteDatabase db, String stationId) {
        Cursor cursor = db.rawQuery("SELECT Street, Number, PostCode, City FROM Station WHERE StationId = ?",
                new String[] { stationId });
        String place = "";
        if (cursor.moveToFirst()) {
            // For example, "Hauptweg", "5", "12345" and "Ort" give "Hauptweg 5, 12345 Ort"; with
            // no row the result stays "".
            place = cursor.getString(0) + " " + cursor.getString(1) + ", " + cursor.getString(2) + " " + cursor.getString(3);
        }
        cursor.close();
        return place;
    }

    // Text of the stored prices, null when none are stored
    public static String getPriceText(SQLiteDatabase db, String stationId) {
        double superPrice = getSuperPrice(db, stationId);
        // Any value within 0.0001 of -1 counts as no stored price.
        if (PriceUtils.doubleEquals(superPrice, -1.0)) {
            return null;
        }
        // Locale.ENGLISH keeps a point as the decimal separator on every device.
        return String.format(Locale.ENGLISH, "Super: %.3f, Diesel: %.3f", superPrice, getDieselPrice(db, stationId));
    }

    public static double getSuperPrice(SQLiteDatabase db, String stationId) {
        return getPrice(db, stationId, "Super");
    }

    public static double getDieselPrice(SQLiteDatabase db, String stationId) {
        return getPrice(db, stationId, "Diesel");
    }

    // Stored price of one column, -1 when none is stored
    private static double getPrice(SQLiteDatabase db, String stationId, String column) {
        // Column names can't be bound as parameters, so the name is joined into the SQL; both
        // callers pass a fixed name.
        Cursor cursor = db.rawQuery("SELECT " + column + " FROM Price WHERE StationId = ?", new String[] { stationId });
        double price = cursor.moveToFirst() ? cursor.getDouble(0) : -1;
        cursor.close();
        return price;
    }

    public static void savePrices(SQLiteDatabase db, String stationId, double superPrice, double superEPrice, double dieselPrice) {
        ContentValues values = new ContentValues();
        values.put("StationId", stationId);
        values.put("Super", superPrice);
        values.put("SuperE", superEPrice);
        values.put("Diesel", dieselPrice);
        // REPLACE drops the station's earlier row, so the table keeps only its latest prices.
        db.insertWithOnConflict("Price", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteStation(SQLiteDatabase db, String stationId) {
        // Rows for this id in Favorite and Price are left in place.
        db.delete("Station", "StationId = ?", new String[] { stationId });
    }
}
