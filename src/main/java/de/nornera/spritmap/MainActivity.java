/*
 * Shows fuel stations from the local SQLite Station table as markers on an osmdroid map, fetches
 * and stores their prices when tapped, and tracks the device's GPS position. onCreate restores the
 * last map center and zoom from shared preferences, opens the static database if needed, uses
 * offline or online tiles depending on whether a local level-10 map file exists, and builds the
 * station overlay. onDestroy writes the center and zoom back and closes the database. Between
 * onStart and onStop, locations come from LocationManager updates and from a one-second poll, and
 * both go through onLocationChanged, which sets the locationFixed flag that the GPS button reads.
 * A tap either shows stored prices or starts a PriceUpdateTask whose callback, onPricesUpdated,
 * replaces the marker. The offline-maps dialog opens a file picker, and onActivityResult checks
 * the chosen file and copies it into the osmdroid base directory.
 */
package de.nornera.spritmap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import listener.PriceUpdateListener;

import util.PriceUtils;
import util.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;

import org.osmdroid.views.MapView;

public class MainActivity extends Activity implements PriceUpdateListener, ProgressListener, LocationListener {

    /**
     * Holds one item per station. When a marker's text changes, the item is removed and a new one
     * carrying the new title and snippet is added.
     */
    private ItemizedOverlayWithFocus<OverlayItem> stationOverlay;
    /**
     * Marker for the device's own position. It stays hidden until onLocationChanged sees a fresh
     * and accurate enough fix.
     */
    private Marker myLocationOverlay;
    /**
     * The item most recently built by a single tap. It replaces the tapped item in stationOverlay.
     */
    private OverlayItem selectedStation;
    private MapView mapView;
    private IMapController mapController;
    /**
     * Backing list handed to the overlay, filled from the Station table in onCreate.
     */
    private ArrayList<OverlayItem> stations;

    /**
     * Start view read in onCreate. onDestroy saves the live map center and zoom, not these fields.
     */
    private double lastLatitude;
    private double lastLongitude;
    private double lastZoom;

    private ImageView gpsButton;

    /**
     * Set from the permission check on each GPS button press. On API levels below 23 it is set to
     * true there.
     */
    private boolean hasLocationPermission;
    /**
     * Refreshed by every promptEnableGps call from whether the GPS provider is enabled.
     */
    private boolean gpsEnabled;
    /**
     * The last non-null location passed to onLocationChanged.
     */
    private Location lastLocation;
    /**
     * True when the latest location is under 10 seconds old and its accuracy is under 250 m. The
     * GPS button only centers the map on lastLocation when this is true.
     */
    private boolean locationFixed;
    /**
     * Handler of the current poll loop. It is replaced in onStart and after a granted permission
     * request, and its messages are removed in onStop.
     */
    private LocationPollHandler mMessageHandler;

    // Fragt jede Sekunde die letzte bekannte GPS-Position ab
    class LocationPollHandler extends Handler {

        /**
         * Each message polls the GPS provider's last known location and passes it to
         * onLocationChanged, which ignores null.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Without fine-location permission the loop stops here, because nothing is posted
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (locationManager != null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                onLocationChanged(lastLocation);
                // Re-arms itself every 1000 ms; the loop ends when permission is missing or
                // locationManager is null, since those paths return before re-posting, or when
                // onStop removes the pending message.
                this.sendMessageDelayed(new Message(), 1000);
            }
        }
    }

    /**
     * Static, so it is shared across instances. Read and written under the keys lastlat, lastlng
     * and lastzoom.
     */
    private static SharedPreferences prefs;

    // Controlle für GPS
    private LocationManager locationManager;

    // Database object, persistent
    private static SQLiteDatabase database;

    // Helper object as interface to database
    private static DatabaseHelper dbHelper;

    // Context of this activity
    private static Context appContext;

    // Directory of the offline maps
    private File dataDir;
    /**
     * Each flag is set from whether its Deutschland file exists at start, or after a successful
     * copy. The flags drive which buttons the offline-maps dialog enables. Only the level-10 flag
     * decides offline tile use, and only in onCreate.
     */
    private boolean offlineMap10Present;
    private boolean offlineMap11Present;
    private boolean offlineMap12Present;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first because copyFile, the dialogs and the toasts all go through this static
        // context.
        appContext = this;

        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("Spritmap", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_main);

        setTitle(getString(R.string.app_name) + " (v1.5)");

        // Preferences hold floats, so the restored view has float precision. The defaults apply on
        // the first start.
        lastLatitude = prefs.getFloat("lastlat", 48.094894f);
        lastLongitude = prefs.getFloat("lastlng", 11.581361f);
        lastZoom = prefs.getFloat("lastzoom", 15);

        // The helper is static and opened once. onDestroy sets it to null, so a later onCreate
        // opens the database again.
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(this);
            database = dbHelper.getWritableDatabase();
        }

        // Kartenengine-Konfiguration
        IConfigurationProvider config = Configuration.getInstance();
        config.setUserAgentValue("de.example.spritmap/v1.5");

        mapView = findViewById(R.id.map);

        mapView.setTileSource(TileSourceFactory.MAPNIK);

        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);

        // Offline tile files are looked for in osmdroid's base path. onActivityResult copies
        // chosen map files into the same directory.
        dataDir = config.getOsmdroidBasePath().getAbsoluteFile();
        offlineMap10Present = new File(dataDir, "Deutschland-10.sqlite").exists();
        offlineMap11Present = new File(dataDir, "Deutschland-11.sqlite").exists();
        offlineMap12Present = new File(dataDir, "Deutschland-12.sqlite").exists();
        // Only the level-10 file switches the map to offline mode. With it present, no tiles are
        // fetched over the network.
        if (offlineMap10Present) {
            mapView.setUseDataConnection(false);
            Toast.makeText(MainActivity.appContext, "Offline-Karten", Toast.LENGTH_SHORT).show();
        }
        else {
            mapView.setUseDataConnection(true);
            Toast.makeText(MainActivity.appContext, "Online-Karten", Toast.LENGTH_SHORT).show();
        }

        mapController = mapView.getController();

        GeoPoint geoPoint = new GeoPoint(lastLatitude, lastLongitude);

        mapController.setCenter(geoPoint);
        mapController.setZoom(lastZoom);

        stations = new ArrayList<OverlayItem>();

        // No prices are read here: Super and Diesel are constant 0 columns. Only the id (column 0)
        // and latitude and longitude (columns 4 and 5) are used. Items start with a null title and
        // snippet until a tap fills them in.
        Cursor cursor =
                database.rawQuery("SELECT StationId, Name, 0 AS Super, 0 AS Diesel, Lat, Lng FROM Station ", null);
        OverlayItem s;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            s = new OverlayItem(cursor.getString(0), null, null, new GeoPoint(cursor.getDouble(4), cursor.getDouble(5)));
            stations.add(s);
        }
        cursor.close();

        Drawable markerDefaultStd = getResources().getDrawable(R.drawable.marker_green);
        Drawable markerDefaultFoc = getResources().getDrawable(R.drawable.marker_green_focused_base);
        // The focused marker gets bottom-center bounds so its tip sits on the station's point.
        // Taps and long presses go to StationGestureListener.
        stationOverlay =
                new ItemizedOverlayWithFocus<OverlayItem>(stations, markerDefaultStd,
                        setBottomCenterBounds(markerDefaultFoc), Color.rgb(101, 185, 74),
                        new StationGestureListener(), appContext);
        stationOverlay.setFocusItemsOnTap(true);
        // Limits how many markers the overlay draws at once to 80.
        stationOverlay.setDrawnItemsLimit(80);

        // Stations are shown only from zoom 13 up, and MapEventListener applies the same threshold
        // on each zoom change. For example, a restored zoom of 12.5 starts with the overlay
        // hidden.
        if (lastZoom < 13) {
            stationOverlay.setEnabled(false);
        }
        else {
            stationOverlay.setEnabled(true);
        }

        mapView.getOverlays().add(stationOverlay);

        myLocationOverlay = new Marker(mapView);
        myLocationOverlay.setIcon(getResources().getDrawable(R.drawable.my_loc));
        // An anchor of 0.5, 0.5 centers the icon on the position instead of hanging it below.
        myLocationOverlay.setAnchor(0.5f, 0.5f);

        myLocationOverlay.setVisible(false);

        mapView.getOverlays().add(myLocationOverlay);

        gpsButton = findViewById(R.id.imageButtonGps);

        // Location state starts empty. onStart's call to promptEnableGps sets locationManager and
        // gpsEnabled.
        hasLocationPermission = false;
        gpsEnabled = false;
        lastLocation = null;
        locationFixed = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The visible center and zoom are saved so the next onCreate reopens the same view. The
     * database is closed only while the static helper is still set, and setting it to null makes
     * the next onCreate open a new one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Editor editor = prefs.edit();
        editor.putFloat("lastlat", (float) mapView.getMapCenter().getLatitude());
        editor.putFloat("lastlng", (float) mapView.getMapCenter().getLongitude());
        editor.putFloat("lastzoom", (float) mapView.getZoomLevelDouble());
        editor.apply();

        if (dbHelper != null) {
            database.close();
            dbHelper.close();

            dbHelper = null;
        }
    }

    /**
     * Called by the LocationManager and by the poll handler. Does nothing until promptEnableGps
     * has set locationManager, or when the location is null.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (locationManager != null && location != null) {
            lastLocation = location;
            // Age of the fix in whole seconds, measured on the elapsed-realtime clock so
            // wall-clock changes don't matter. Integer division truncates: a fix 9.9 s old gives 9
            // and counts as fresh, while one 12.4 s old gives 12 and does not.
            long deltaSecs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000;
            float accuracy;
            if (location.hasAccuracy()) {
                accuracy = location.getAccuracy();
            }
            else {
                // A missing accuracy is treated as 999 m, which always fails the 250 m test, so
                // such a location never counts as fixed.
                accuracy = 999.0f;
            }
            locationFixed = deltaSecs < 10 && accuracy < 250;

            if (locationFixed) {
                gpsButton.setBackground(getResources().getDrawable(R.drawable.button_gps_fixed));
                gpsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_gps_fixed_black_24dp));

                GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                myLocationOverlay.setPosition(geoPoint);
                myLocationOverlay.setVisible(true);
            }
            else {
                gpsButton.setBackground(getResources().getDrawable(R.drawable.button_gps_not_fixed));
                gpsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_gps_not_fixed_black_24dp));

                myLocationOverlay.setVisible(false);
            }

            // Redraws the map so the marker's new position or visibility shows at once.
            mapView.invalidate();
        }
    }

    /**
     * Returns true for the three handled entries and false for any other, leaving those to the
     * framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_favorites:
            Intent i = new Intent(this, FavoritesActivity.class);
            startActivity(i);
            return true;
        case R.id.action_nornera:
            PriceUtils.openHomepage(appContext);
            return true;
        case R.id.action_maps:
            showOfflineMapsDialog();
            return true;
        default:
            return false;
        }
    }

    /**
     * The map view is paused and resumed along with the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Progress reports are ignored.
     */
    @Override
    public void onProgress(int percent) {
    }

    /**
     * Request codes 4711, 4712 and 4713 come from the offline-maps dialog for the level 10, 11 and
     * 12 files. The chosen file's first 31 bytes are read to check two marker bytes before it is
     * copied. A cancelled pick or missing data does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 4711:
        case 4712:
        case 4713:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // 31 bytes cover indexes 0 to 30, the highest one checked. A single read may
                    // return fewer bytes, and any unread bytes stay 0.
                    byte[] buffer = new byte[31];
                    try (InputStream fis = appContext.getContentResolver().openInputStream(Uri.parse(data.getDataString()))) {
                        fis.read(buffer);
                    }
                    catch (FileNotFoundException e) {
                        Toast toast = Toast.makeText(appContext, "File not found.", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    catch (IOException e) {
                        Toast toast = Toast.makeText(appContext, "File couldn't be opened.", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Kennung der jeweiligen Kartendatei an den Bytes 29 und 30 prüfen
                    if (requestCode == 4711) {
                        if (buffer[29] != 0x00 || buffer[30] != (byte) 0xb2) {
                            Toast.makeText(appContext, R.string.incorrect_file, Toast.LENGTH_LONG).show();
                        }
                        else {
                            try {
                                Toast.makeText(appContext, "Copying file...", Toast.LENGTH_LONG).show();
                                // The content is opened a second time for the copy, because the
                                // header stream was closed after its read.
                                copyFile(Uri.parse(data.getDataString()), new File(dataDir, "Deutschland-10.sqlite"));
                                Toast.makeText(appContext, "File copied.", Toast.LENGTH_LONG).show();
                            }
                            catch (IOException e) {
                                Toast toast = Toast.makeText(appContext, "File couldn't be copied.", Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                            // The flag is set only after a complete copy. It updates the dialog's
                            // buttons, but the switch to offline tiles happens only in the next
                            // onCreate.
                            offlineMap10Present = true;
                        }
                    }
                    else if (requestCode == 4712) {
                        if (buffer[29] != 0x01 || buffer[30] != 0x75) {
                            Toast.makeText(appContext, R.string.incorrect_file, Toast.LENGTH_LONG).show();
                        }
                        else {
                            try {
                                Toast.makeText(appContext, "Copying file...", Toast.LENGTH_LONG).show();
                                copyFile(Uri.parse(data.getDataString()), new File(dataDir, "Deutschland-11.sqlite"));
                                Toast.makeText(appContext, "File copied.", Toast.LENGTH_LONG).show();
                            }
                            catch (IOException e) {
                                Toast toast = Toast.makeText(appContext, "File couldn't be copied.", Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                            offlineMap11Present = true;
                        }
                    }
                    else {
                        if (buffer[29] != 0x04 || buffer[30] != (byte) 0x9b) {
                            Toast.makeText(appContext, R.string.incorrect_file, Toast.LENGTH_LONG).show();
                        }
                        else {
                            try {
                                Toast.makeText(appContext, "Copying file...", Toast.LENGTH_LONG).show();
                                copyFile(Uri.parse(data.getDataString()), new File(dataDir, "Deutschland-12.sqlite"));
                                Toast.makeText(appContext, "File copied.", Toast.LENGTH_LONG).show();
                            }
                            catch (IOException e) {
                                Toast toast = Toast.makeText(appContext, "File couldn't be copied.", Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                            offlineMap12Present = true;
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Callback of PriceUpdateTask. A non-empty errorMsg is shown only when refreshDisplay is set.
     * Otherwise the marker for stations[0] is removed and then handled in one of three ways: a
     * -1.0 Super price drops the station, a -2.0 price re-adds it with the closed text, and any
     * other values are saved to the database and shown with three decimals.
     */
    @Override
    public void onPricesUpdated(String[] stations, double allSuper, double e10, double diesel, boolean refreshDisplay, String errorMsg) {
        if (!errorMsg.equals("")){
            if (refreshDisplay) {
                Toast.makeText(appContext, errorMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            // The marker of the station in the callback, not of the last one tapped, which may be
            // another; the prices are saved under stations[0] too.
            OverlayItem fetchedStation = null;
            for (int i = 0; i < stationOverlay.size(); i++) {
                if (stationOverlay.getItem(i).getUid().equals(stations[0])) {
                    fetchedStation = stationOverlay.getItem(i);
                }
            }
            // The old item is removed before being rebuilt, so the updated marker takes its place
            // instead of being added beside it.
            stationOverlay.removeItem(fetchedStation);
            String stationId = fetchedStation.getUid();
            String stationName = fetchedStation.getTitle();
            IGeoPoint geoPoint = fetchedStation.getPoint();

            // A -1.0 Super price means the station no longer exists. It is deleted from the
            // database and its marker is not added back.
            if (PriceUtils.doubleEquals(allSuper, -1.0)){
                // Station offenbar gelöscht, aus Datenbank löschen
                DatabaseHelper.deleteStation(database, stationId);
                mapView.invalidate();
                Toast.makeText(appContext, getString(R.string.station_unexistant), Toast.LENGTH_LONG).show();
                return;
            }

            String priceString = "";
            if (PriceUtils.doubleEquals(allSuper, -2.0)){
                priceString = getString(R.string.closed);
            }
            else {
                DatabaseHelper.savePrices(database, stations[0], allSuper, e10, diesel);
                // Locale.ENGLISH forces a dot as the decimal separator. For example, 1.859 and
                // 1.729 give "Super: 1.859, Diesel: 1.729 (Web)". The E10 price is saved but not
                // shown.
                priceString = String.format(Locale.ENGLISH, "Super: %.3f, Diesel: %.3f (Web)", allSuper, diesel);
            }

            OverlayItem station = new OverlayItem(stationId, stationName, priceString, geoPoint);
            stationOverlay.addItem(station);
            mapView.invalidate();
        }
    }

    /**
     * Copies the content behind uri into file in 1 KB chunks, replacing any existing file. It uses
     * the static appContext, so it needs onCreate to have run first. Failures reach the caller as
     * IOException.
     */
    public static void copyFile(Uri uri, File file) throws IOException {
        try (InputStream inStream = appContext.getContentResolver().openInputStream(uri);
                OutputStream outStream = new FileOutputStream(file)) {
            int read;
            byte[] buffer = new byte[1024];

            // Loops until read returns 0 or -1; both streams are closed also when it throws.
            while ((read = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, read);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Granted from the GPS button while started: location updates start as in onStart
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Refreshes locationManager and gpsEnabled without showing a dialog. If GPS is off,
            // nothing starts until the next onStart.
            promptEnableGps(false);
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
                mMessageHandler = new LocationPollHandler();
                mMessageHandler.sendMessage(new Message());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the map view along with the activity.
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // GPS-Status
        promptEnableGps(false);

        // Aktuelle Ortungsdaten aktivieren. Update event ruft onLocationChanged()
        if (gpsEnabled) {
            // Below API 23, location permission is granted at install time, so no runtime check is
            // needed. Updates are requested at most every 1000 ms and 1 m.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);

                // Each onStart creates a new handler and posts to it; onStop ends the earlier loop.
                mMessageHandler = new LocationPollHandler();
                mMessageHandler.sendMessage(new Message());
            }
        }

        // Zoom
        mapView.setMapListener(new MapEventListener());

        // Buttons
        gpsButton.setOnClickListener(new GpsButtonListener());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Location updates and the poll stop here and are started again by onStart
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (mMessageHandler != null) {
            mMessageHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Both handlers return false. Only onZoom acts, keeping the overlay's visibility in step with
     * the zoom-13 threshold also used in onCreate.
     */
    private class MapEventListener implements MapListener {
        // Scrollen
        @Override
        public boolean onScroll(ScrollEvent event) {
            return false;
        }

        // Zoomstufe geändert
        @Override
        public boolean onZoom(ZoomEvent event) {
            // For example, zooming from 13.0 to 12.9 hides all station markers, and zooming back
            // to 13.0 shows them again.
            double zoomLevel = event.getZoomLevel();
            if (zoomLevel < 13) {
                stationOverlay.setEnabled(false);
            }
            else {
                stationOverlay.setEnabled(true);
            }
            return false;
        }
    }

    /**
     * selectedStations records the items built by a single tap. Tapping such an item again only
     * removes it from the list, so a third tap rebuilds it with fresh data from the database.
     */
    private class StationGestureListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {

        ArrayList<OverlayItem> selectedStations = new ArrayList<OverlayItem>();

        // Langer Druck auf eine Tankstelle
        @Override
        public boolean onItemLongPress(int index, OverlayItem item) {
            String stationId = item.getUid();
            String name = DatabaseHelper.getStationName(database, stationId);
            String place = DatabaseHelper.getStationPlace(database, stationId);
            String message =
                    "Soll die Tankstelle " + (!name.equals("") ? name + " " : "Freie Tankstelle ") + place
                            + "  zu den Favoriten hinzugefügt werden?";

            // open option dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle("Favorit?").setMessage(message)
                    .setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String stationId = item.getUid();
                            ContentValues values = new ContentValues();
                            values.put("StationId", stationId);
                            // The database is static, so this write works even though it runs
                            // after the dialog returns.
                            database.insertWithOnConflict("Favorite", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                        }
                    }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            return false;
        }

        // Einfaches Antippen einer Tankstelle
        @Override
        public boolean onItemSingleTapUp(int index, OverlayItem station) {
            if (!selectedStations.contains(station)) {
                String stationId = station.getUid();
                IGeoPoint geoPoint = station.getPoint();
                String name = DatabaseHelper.getStationName(database, stationId);
                name = name.equals("") ? DatabaseHelper.getStationPlace(database, stationId) : name;
                String priceString = DatabaseHelper.getPriceText(database, stationId);
                selectedStation = new OverlayItem(stationId, name, (priceString == null ? "Abruf..." : priceString), geoPoint);

                // Removing by index and then adding the rebuilt item can shift the indexes of
                // other items in the overlay.
                stationOverlay.removeItem(index);
                stationOverlay.addItem(selectedStation);
                selectedStations.add(selectedStation);

                if (priceString == null) {
                    new PriceUpdateTask(appContext, new String[] { stationId }, true, MainActivity.this).execute();
                }
            }
            else {
                selectedStations.remove(station);
            }

            return false;
        }
    }

    /**
     * Places the drawable so its bottom center sits at the origin, which puts the marker's tip on
     * its point. For example, a 40x60 image gets left -20, top -60, right 20, bottom 0. The same
     * drawable is changed and returned.
     */
    protected Drawable setBottomCenterBounds(Drawable marker) {
        int markerWidth = marker.getIntrinsicWidth();
        int markerHeight = marker.getIntrinsicHeight();
        marker.setBounds(-markerWidth / 2, -markerHeight, -markerWidth / 2 + markerWidth, -markerHeight + markerHeight);
        return marker;
    }

    /**
     * Checks in order: location permission, then whether GPS is enabled, then whether a fix
     * exists. Only when all three pass does it center the map on lastLocation. Otherwise it
     * requests permission, offers the settings dialog, or shows a toast.
     */
    private class GpsButtonListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Dieser Code wird ab API 23 (Marshmallow) benötigt.
                hasLocationPermission = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            }
            else {
                hasLocationPermission = true;
            }

            if (!hasLocationPermission) {
                // The result comes back in onRequestPermissionsResult under request code 2.
                PriceUtils.requestPermission(appContext, 2, MainActivity.this);
                return;
            }

            if (!gpsEnabled) {
                promptEnableGps(true);
            }
            else {
                if (locationFixed) {
                    // onLocationChanged keeps the location that set locationFixed in lastLocation.
                    double geoLat = lastLocation.getLatitude();
                    double geoLng = lastLocation.getLongitude();
                    GeoPoint geoPoint = new GeoPoint(geoLat, geoLng);

                    mapController.setCenter(geoPoint);
                    // Zoom 14 is above the 13 threshold, so the station overlay is enabled
                    // directly.
                    mapController.setZoom(14);

                    stationOverlay.setEnabled(true);
                }
                else {
                    Toast.makeText(appContext, R.string.loc_unknown, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Fragt nach, ob GPS eingeschaltet werden soll bzw. ob GPS eingeschaltet ist
    private void promptEnableGps(boolean allow) {
        // Each call fetches the LocationManager again and re-reads whether GPS is enabled, so
        // callers can rely on both fields being current afterwards.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getting GPS status
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gpsEnabled) {
            // With allow false, only the state is refreshed. onStart and the permission callback
            // use this form.
            if (allow) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                // Setting Dialog Title
                alertDialog.setTitle(getResources().getString(R.string.nogps));

                // Setting Dialog Message
                alertDialog.setMessage((getResources().getString(R.string.gosettings)));

                // On pressing Settings button
                alertDialog.setPositiveButton(getResources().getString(R.string.settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system location settings so the user can turn GPS on.
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });

                // On pressing cancel button
                alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

                // Showing Alert Message
                alertDialog.show();
            }
        }
    }

    /**
     * Builds the offline-maps dialog from the present flags. Each level shows either a present
     * label or a download button.
     */
    private void showOfflineMapsDialog() {
        View alertView = getLayoutInflater().inflate(R.layout.alert_maps, null);

        final Button downloadButton10 = alertView.findViewById(R.id.btnDownload10);
        final Button downloadButton11 = alertView.findViewById(R.id.btnDownload11);
        final Button downloadButton12 = alertView.findViewById(R.id.btnDownload12);
        final TextView presentButton10 = alertView.findViewById(R.id.txtPresent10);
        final TextView presentButton11 = alertView.findViewById(R.id.txtPresent11);
        final TextView presentButton12 = alertView.findViewById(R.id.txtPresent12);
        presentButton10.setVisibility(offlineMap10Present ? View.VISIBLE : View.GONE);
        downloadButton10.setVisibility(offlineMap10Present ? View.GONE : View.VISIBLE);
        presentButton11.setVisibility(offlineMap11Present ? View.VISIBLE : View.GONE);
        downloadButton11.setVisibility(offlineMap11Present ? View.GONE : View.VISIBLE);
        presentButton12.setVisibility(offlineMap12Present ? View.VISIBLE : View.GONE);
        downloadButton12.setVisibility(offlineMap12Present ? View.GONE : View.VISIBLE);
        // Files must be added in order 10, 11, 12: a level's button is enabled only when all lower
        // levels are present. For example, with only level 10 present, the level-11 button is
        // enabled and the level-12 button is disabled.
        downloadButton10.setEnabled(!offlineMap10Present);
        downloadButton11.setEnabled(offlineMap10Present && !offlineMap11Present);
        downloadButton12.setEnabled(offlineMap10Present && offlineMap11Present && !offlineMap12Present);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
        alertDialogBuilder.setTitle(appContext.getString(R.string.offlinemaps)).setView(alertView)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // One listener class serves all three buttons. It tells them apart by view identity and
        // maps them to request codes 4711 to 4713, which onActivityResult handles.
        class FileChooserListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                // GET_CONTENT with the openable category and any MIME type lets the user pick any
                // file. The file type is checked afterwards through its marker bytes.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "*/*" });

                if (view == downloadButton10) {
                    ((Activity) appContext).startActivityForResult(Intent.createChooser(i, "Choose file"), 4711);
                }
                else if (view == downloadButton11) {
                    ((Activity) appContext).startActivityForResult(Intent.createChooser(i, "Choose file"), 4712);
                }
                else if (view == downloadButton12) {
                    ((Activity) appContext).startActivityForResult(Intent.createChooser(i, "Choose file"), 4713);
                }
                // The dialog closes after a pick, so the next opening rebuilds it from the updated
                // present flags.
                alertDialog.dismiss();
            }

        }
        downloadButton10.setOnClickListener(new FileChooserListener());
        downloadButton11.setOnClickListener(new FileChooserListener());
        downloadButton12.setOnClickListener(new FileChooserListener());

        alertDialog.show();
    }
}
