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

    static final String ARAL = "5d6c0e1a-1b2c-4d3e-8f40-000000000001";
    static final String NO_NAME = "5d6c0e1a-1b2c-4d3e-8f40-000000000003";
    static final String CLOSED = "5d6c0e1a-1b2c-4d3e-8f40-000000000004";
    static final String UNKNOWN = "5d6c0e1a-1b2c-4d3e-8f40-000000000005";

    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MapView map;

    @Before
    public void startPriceServer() throws IOException {
        server = PriceServer.start(8765, Paths.get("stubs/prices.csv"));
    }

    @After
    public void stopAll() {
        server.stop(0);
        controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        map = activity.findViewById(R.id.map);
    }

    @SuppressWarnings("unchecked")
    private ItemizedOverlayWithFocus<OverlayItem> stations() {
        return (ItemizedOverlayWithFocus<OverlayItem>) map.getOverlays().get(0);
    }

    private OverlayItem station(String stationId) {
        for (int i = 0; i < stations().size(); i++) {
            if (stations().getItem(i).getUid().equals(stationId)) {
                return stations().getItem(i);
            }
        }
        return null;
    }

    // Touches the station's marker on the screen, as the map hands a tap or a long press to the overlay
    private void touch(String stationId, boolean longPress) {
        Point point = map.getProjection().toPixels(station(stationId).getPoint(), null);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y - 20, 0);
        if (longPress) {
            stations().onLongPress(event, map);
        }
        else {
            stations().onSingleTapConfirmed(event, map);
        }
    }

    static SQLiteDatabase database() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    // Runs the main looper until the price task's answer has arrived
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startShowsEveryStationOfTheDatabase() {
        start();
        assertEquals("Spritmap (v1.5)", activity.getTitle().toString());
        assertEquals("Online-Karten", ShadowToast.getTextOfLatestToast());
        assertEquals(DatabaseUtils.queryNumEntries(database(), "Station"), stations().size());
        assertEquals(15, map.getZoomLevelDouble(), 0);
        assertTrue(stations().isEnabled());
    }

    @Test
    public void longPressAddsFavoriteOnce() {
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

        for (int i = 0; i < 2; i++) {
            touch(NO_NAME, true);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Soll die Tankstelle Freie Tankstelle Naupliastraße"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(database(), "Favorite"));

        favorites.restart();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tapFetchesPricesOnceAndStoresThem() throws InterruptedException {
        start();
        touch(ARAL, false);
        assertEquals("Abruf...", station(ARAL).getSnippet());
        waitFor(() -> !station(ARAL).getSnippet().equals("Abruf..."));
        assertEquals("Super: 1.789, Diesel: 1.659 (Web)", station(ARAL).getSnippet());
        assertEquals("Aral Giesing", station(ARAL).getTitle());

        server.stop(0);
        touch(ARAL, false);
        assertEquals("Super: 1.789, Diesel: 1.659", station(ARAL).getSnippet());
    }

    @Test
    public void tapOnClosedOrUnknownStation() throws InterruptedException {
        start();
        touch(CLOSED, false);
        waitFor(() -> !station(CLOSED).getSnippet().equals("Abruf..."));
        assertEquals(activity.getString(R.string.closed), station(CLOSED).getSnippet());
        assertNull(DatabaseHelper.getPriceText(database(), CLOSED));

        touch(UNKNOWN, false);
        waitFor(() -> activity.getString(R.string.station_unexistant).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, DatabaseUtils.queryNumEntries(database(), "Station", "StationId = ?", new String[] { UNKNOWN }));
    }

    @Test
    public void tapWithoutPriceServiceShowsError() throws InterruptedException {
        server.stop(0);
        start();
        touch(ARAL, false);
        waitFor(() -> "Preisdienst nicht erreichbar.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(DatabaseHelper.getPriceText(database(), ARAL));
    }
}
