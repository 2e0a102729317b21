/*
 * Robolectric tests of the map screen, with static helpers that FavoritesActivityTest reuses.
 * Before each test, a local HTTP server answers price requests from stubs/prices.csv on the port
 * of the app's price_service_url. Each test then calls start() to build MainActivity through an
 * ActivityController, and both are torn down afterwards. Station markers are read from map overlay
 * 0 and the own-position marker from overlay 1, while touch() feeds synthetic events straight to
 * the station overlay. Price fetches run off the main thread, so waitFor polls while idling the
 * main looper until their answers have been delivered.
 */
package de.nornera.spritmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PriceServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Station ids used as marker uids and database keys; they are package-private so
     * FavoritesActivityTest can import them. Because touch() needs each id among the markers, all
     * five, UNKNOWN included, must be stations in the bundled data.
     */
    static final String ARAL = "5d6c0e1a-1b2c-4d3e-8f40-000000000001";
    static final String SHELL = "5d6c0e1a-1b2c-4d3e-8f40-000000000002";
    static final String NO_NAME = "5d6c0e1a-1b2c-4d3e-8f40-000000000003";
    static final String CLOSED = "5d6c0e1a-1b2c-4d3e-8f40-000000000004";
    static final String UNKNOWN = "5d6c0e1a-1b2c-4d3e-8f40-000000000005";

    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MapView map;

    // The price service's stand-in, on the address that the app's setting names
    static HttpServer startPriceServer() throws IOException {
        Uri address = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.price_service_url));
        // Only the port is taken from the URL, so the app's requests reach this server; the prices
        // path is resolved against the working directory.
        return PriceServer.start(address.getPort(), Paths.get("stubs/prices.csv"));
    }

    @Before
    public void startServer() throws IOException {
        server = startPriceServer();
    }

    @After
    public void stopAll() {
        server.stop(0);
        // Every test must call start(), or controller is null here and teardown throws.
        controller.pause().stop().destroy();
    }

    private void start() {
        // setup() runs the create, start and resume steps, so the map and its overlays exist on
        // return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        map = activity.findViewById(R.id.map);
    }

    @SuppressWarnings("unchecked")
    private ItemizedOverlayWithFocus<OverlayItem> stations() {
        // Assumes the station overlay was added first; assertFixed reads the own-position marker
        // at index 1.
        return (ItemizedOverlayWithFocus<OverlayItem>) map.getOverlays().get(0);
    }

    private OverlayItem station(String stationId) {
        // Linear search by uid; it returns null when no marker has the id, which makes touch()
        // throw.
        for (int i = 0; i < stations().size(); i++) {
            if (stations().getItem(i).getUid().equals(stationId)) {
                return stations().getItem(i);
            }
        }
        return null;
    }

    // Touches the station's marker on the screen, as the map hands a tap or a long press to the overlay
    private void touch(String stationId, boolean longPress) {
        // The projection turns the marker's point into screen pixels for the current centre and
        // zoom.
        Point point = map.getProjection().toPixels(station(stationId).getPoint(), null);
        // An ACTION_UP event placed 20 pixels above that pixel.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y - 20, 0);
        if (longPress) {
            // The overlay's handlers are called directly, skipping the view's touch dispatch.
            stations().onLongPress(event, map);
        }
        else {
            stations().onSingleTapConfirmed(event, map);
        }
    }

    static SQLiteDatabase database() {
        // Creates a new helper on every call; the first open creates the tables and loads the
        // stations.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    // Runs the main looper until the price task's answer has arrived
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 s. Each round idles the main looper so delivered results run, then
        // sleeps 20 ms so the background request can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked again after the loop, so a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startShowsEveryStationOfTheDatabase() {
        start();
        assertEquals("Spritmap (v1.5)", activity.getTitle().toString());
        // A first start without offline maps shows the online toast; the import test checks the
        // offline case at its end.
        assertEquals("Online-Karten", ShadowToast.getTextOfLatestToast());
        // One marker for each Station row, counted in the same database.
        assertEquals(DatabaseUtils.queryNumEntries(database(), "Station"), stations().size());
        // The map starts at zoom 15, above the level where stations switch off.
        assertEquals(15, map.getZoomLevelDouble(), 0);
        assertTrue(stations().isEnabled());
    }

    @Test
    public void longPressAddsFavoriteOnce() {
        // The favourites screen is built first to show that the list starts empty, then paused and
        // stopped so that restart() later shows the new count.
        ActivityController<FavoritesActivity> favorites = Robolectric.buildActivity(FavoritesActivity.class).setup();
        ListView list = favorites.get().findViewById(R.id.lstFavorites);
        assertEquals(0, list.getAdapter().getCount());
        favorites.pause().stop();
        start();

        touch(ARAL, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Favorit?", shadowOf(dialog).getTitle());
        assertEquals("Soll die Tankstelle Aral Giesing Tegernseer Landstraße 112, 81539 München  zu den Favoriten "
                + "hinzugefügt werden?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DatabaseUtils.queryNumEntries(database(), "Favorite"));

        // Confirming the same station twice leaves one row, matching Favorite's UNIQUE id.
        for (int i = 0; i < 2; i++) {
            touch(NO_NAME, true);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Soll die Tankstelle Freie Tankstelle Naupliastraße"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(database(), "Favorite"));

        // restart() runs the restart, start and resume steps; the list then holds the new
        // favourite.
        favorites.restart();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tapFetchesPricesOnceAndStoresThem() throws InterruptedException {
        start();
        touch(ARAL, false);
        // The placeholder snippet is set at once, before any answer arrives.
        assertEquals("Abruf...", station(ARAL).getSnippet());
        // Zweiter Tipp, bevor die erste Antwort da ist: jede Tankstelle erhält ihre eigenen Preise
        touch(SHELL, false);
        waitFor(() -> !station(ARAL).getSnippet().equals("Abruf...") && !station(SHELL).getSnippet().equals("Abruf..."));
        // "(Web)" marks prices that came from the service on this tap.
        assertEquals("Super: 1.789, Diesel: 1.659 (Web)", station(ARAL).getSnippet());
        assertEquals("Super: 1.819, Diesel: 1.689 (Web)", station(SHELL).getSnippet());
        assertEquals("Aral Giesing", station(ARAL).getTitle());

        server.stop(0);
        touch(ARAL, false);
        // With the server gone, the next tap shows the stored prices at once, without the suffix
        // and without waiting.
        assertEquals("Super: 1.789, Diesel: 1.659", station(ARAL).getSnippet());
    }

    @Test
    public void tapOnClosedOrUnknownStation() throws InterruptedException {
        start();
        touch(CLOSED, false);
        waitFor(() -> !station(CLOSED).getSnippet().equals("Abruf..."));
        // A closed station shows the closed text and gets no stored prices.
        assertEquals(activity.getString(R.string.closed), station(CLOSED).getSnippet());
        assertNull(DatabaseHelper.getPriceText(database(), CLOSED));

        touch(UNKNOWN, false);
        // This answer arrives as a toast rather than a snippet, so the wait watches the toast.
        waitFor(() -> activity.getString(R.string.station_unexistant).equals(ShadowToast.getTextOfLatestToast()));
        // After the answer, the unknown station's row is expected to be gone from Station.
        assertEquals(0, DatabaseUtils.queryNumEntries(database(), "Station", "StationId = ?", new String[] { UNKNOWN }));
    }

    @Test
    public void tapWithoutPriceServiceShowsError() throws InterruptedException {
        // The server is stopped before start, so the first request fails with the message
        // PriceUpdateTask returns on an IOException.
        server.stop(0);
        start();
        touch(ARAL, false);
        waitFor(() -> "Preisdienst nicht erreichbar.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed fetch stores nothing.
        assertNull(DatabaseHelper.getPriceText(database(), ARAL));
    }

    @Test
    public void gpsButtonAsksForPermissionThenToSwitchGpsOn() {
        // GPS is switched off so that the second click reaches the settings dialog.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        ImageView gpsButton = activity.findViewById(R.id.imageButtonGps);
        gpsButton.performClick();
        // Without the permission, the click requests it with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The permission is granted directly on the shadow application, so no result callback is
        // needed before the next click.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gpsButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.nogps), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.gosettings), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        gpsButton.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(float accuracy) {
        // A GPS position at fixed coordinates, with the accuracy varying per call.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1);
        location.setLongitude(11.59);
        location.setAccuracy(accuracy);
        // Wall-clock and elapsed-realtime stamps are set to now so the position counts as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void assertFixed(boolean fixed) {
        ImageView gpsButton = activity.findViewById(R.id.imageButtonGps);
        // The fixed and not-fixed states differ in icon, background and the own-position marker's
        // alpha, 1 against 0.
        assertEquals(fixed ? R.drawable.ic_gps_fixed_black_24dp : R.drawable.ic_gps_not_fixed_black_24dp,
                shadowOf(gpsButton.getDrawable()).getCreatedFromResId());
        assertEquals(fixed ? R.drawable.button_gps_fixed : R.drawable.button_gps_not_fixed,
                shadowOf(gpsButton.getBackground()).getCreatedFromResId());
        assertEquals(fixed ? 1 : 0, ((Marker) map.getOverlays().get(1)).getAlpha(), 0);
    }

    @Test
    public void gpsFixShowsOwnPositionAndCentresTheMap() {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        ImageView gpsButton = activity.findViewById(R.id.imageButtonGps);
        // Die über den GPS-Knopf erteilte Berechtigung gilt sofort
        gpsButton.performClick();
        // Grants the permission in the shadow, then delivers the result the system would send for
        // request code 2.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_GRANTED });
        gpsButton.performClick();
        // No position has arrived yet, so the click reports an unknown location.
        assertEquals(activity.getString(R.string.loc_unknown), ShadowToast.getTextOfLatestToast());

        shadowOf(locationManager()).simulateLocation(fix(20));
        // Idling one simulated second lets the delivered location be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFixed(true);
        assertEquals(new GeoPoint(48.1, 11.59), ((Marker) map.getOverlays().get(1)).getPosition());

        map.getController().setZoom(10.0);
        assertFalse(stations().isEnabled());
        gpsButton.performClick();
        assertEquals(48.1, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(11.59, map.getMapCenter().getLongitude(), 1e-3);
        // The button centres the map on the last position at zoom 14, which turns the stations
        // back on.
        assertEquals(14, map.getZoomLevelDouble(), 0);
        assertTrue(stations().isEnabled());

        // Nach 10 s ohne neue Position gilt sie als veraltet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFixed(false);

        // A position with accuracy 300 doesn't restore the fixed state, where accuracy 20 did.
        shadowOf(locationManager()).simulateLocation(fix(300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFixed(false);

        // Gestoppt kommen keine Positionen an, nach dem Neustart wieder
        controller.pause().stop();
        // Delivered while stopped, this position must not change the state.
        shadowOf(locationManager()).simulateLocation(fix(20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFixed(false);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a further simulated position, the state is fixed again after restart and resume.
        assertFixed(true);
    }

    @Test
    public void zoomSwitchesStationsOffBelow13() {
        start();
        // The switch-over lies between 12.9 and 13.0: stations are off at 12.9 and on at 13.0.
        map.getController().setZoom(12.9);
        assertFalse(stations().isEnabled());
        map.getController().setZoom(13.0);
        assertTrue(stations().isEnabled());
    }

    @Test
    public void mapPositionIsKeptForTheNextStart() {
        start();
        map.getController().setCenter(new GeoPoint(48.2, 11.6));
        map.getController().setZoom(12.0);
        // Destroying the activity and starting a new one must restore the centre and zoom set
        // here.
        controller.pause().stop().destroy();

        start();
        assertEquals(48.2, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(11.6, map.getMapCenter().getLongitude(), 1e-3);
        assertEquals(12, map.getZoomLevelDouble(), 0);
        // Zoom 12 is below the station threshold, so the stations start off.
        assertFalse(stations().isEnabled());
    }

    @Test
    public void optionsMenuOpensFavoritesHomepageAndOfflineMaps() {
        start();
        // Each menu item is checked through the intent or dialog it leaves behind.
        shadowOf(activity).clickMenuItem(R.id.action_favorites);
        assertEquals(FavoritesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_nornera);
        Intent homepage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, homepage.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.homepage_url)), homepage.getData());

        shadowOf(activity).clickMenuItem(R.id.action_maps);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.offlinemaps), shadowOf(dialog).getTitle());
        // With no offline maps present, level 10's present text is hidden and, of the three
        // levels, only its download button is enabled.
        assertEquals(View.GONE, dialog.findViewById(R.id.txtPresent10).getVisibility());
        assertTrue(dialog.findViewById(R.id.btnDownload10).isEnabled());
        assertFalse(dialog.findViewById(R.id.btnDownload11).isEnabled());
        assertFalse(dialog.findViewById(R.id.btnDownload12).isEnabled());
    }

    // Picks the file for one level in the offline maps dialog, as the file chooser hands it back
    private void importMap(int buttonId, File file) {
        shadowOf(activity).clickMenuItem(R.id.action_maps);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void offlineMapsAreImportedWhenTheirHeaderMatches() throws IOException {
        start();
        // Imported maps land in osmdroid's base path, named Deutschland-10 to
        // Deutschland-12.sqlite.
        File baseDir = Configuration.getInstance().getOsmdroidBasePath();
        File map10 = new File(baseDir, "Deutschland-10.sqlite");
        // A 64-byte header buffer, reused for every import below.
        byte[] header = new byte[64];
        File source = File.createTempFile("map", ".sqlite");
        try {
            Files.write(source.toPath(), header);
            // Left unmodified, the buffer is rejected and no map file is written.
            importMap(R.id.btnDownload10, source);
            assertEquals(activity.getString(R.string.incorrect_file), ShadowToast.getTextOfLatestToast());
            assertFalse(map10.exists());

            // A URI to a file that doesn't exist gives its own toast.
            importMap(R.id.btnDownload10, new File(baseDir, "missing.sqlite"));
            assertEquals("File not found.", ShadowToast.getTextOfLatestToast());

            int[] buttons = { R.id.btnDownload10, R.id.btnDownload11, R.id.btnDownload12 };
            // Each level's pair of bytes is written at offsets 29 and 30, replacing the previous
            // level's pair before the import.
            byte[][] marks = { { 0x00, (byte) 0xb2 }, { 0x01, 0x75 }, { 0x04, (byte) 0x9b } };
            for (int level = 0; level < 3; level++) {
                header[29] = marks[level][0];
                header[30] = marks[level][1];
                Files.write(source.toPath(), header);
                importMap(buttons[level], source);
                assertEquals("File copied.", ShadowToast.getTextOfLatestToast());
                // Level index 0 to 2 maps to the files Deutschland-10 to Deutschland-12.sqlite.
                assertTrue(new File(baseDir, "Deutschland-1" + level + ".sqlite").exists());
            }
            shadowOf(activity).clickMenuItem(R.id.action_maps);
            // Once level 12 is present, its present text shows and its download button is gone.
            assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtPresent12).getVisibility());
            assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnDownload12).getVisibility());

            controller.pause().stop().destroy();
            start();
            // A new start with maps present shows the offline toast instead of the online one.
            assertEquals("Offline-Karten", ShadowToast.getTextOfLatestToast());
        }
        finally {
            // Cleanup runs in finally, so later tests start without offline maps even if an
            // assertion failed.
            source.delete();
            for (int level = 0; level < 3; level++) {
                new File(baseDir, "Deutschland-1" + level + ".sqlite").delete();
            }
        }
    }
}
