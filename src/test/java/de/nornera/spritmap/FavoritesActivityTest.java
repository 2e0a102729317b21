/*
 * Robolectric tests of the favourites list. Before each test, two favourites are written to the
 * app database. Each test then starts the activity and reads rows through the list's adapter to
 * check the shown text, deletion from the context menu and a price refresh. Station ids, database
 * access, the local price server and the polling wait all come from MainActivityTest.
 */
package de.nornera.spritmap;

import static de.nornera.spritmap.MainActivityTest.ARAL;
import static de.nornera.spritmap.MainActivityTest.NO_NAME;
import static de.nornera.spritmap.MainActivityTest.database;
import static de.nornera.spritmap.MainActivityTest.startPriceServer;
import static de.nornera.spritmap.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    private FavoritesActivity activity;
    private ListView list;

    @Before
    public void addFavorites() {
        // Opening through DatabaseHelper creates the tables and loads the stations on first use.
        SQLiteDatabase database = database();
        for (String stationId : new String[] { ARAL, NO_NAME }) {
            ContentValues values = new ContentValues();
            values.put("StationId", stationId);
            database.insert("Favorite", null, values);
        }
    }

    private void start() {
        // Tests store prices before calling this, so the list built here can show them.
        activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        list = activity.findViewById(R.id.lstFavorites);
    }

    private String text(int row, int viewId) {
        // A null convertView makes the adapter inflate a fresh row to read from.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    @Test
    public void listShowsFavoritesWithStoredPrices() {
        DatabaseHelper.savePrices(database(), ARAL, 1.789, 1.729, 1.659);
        start();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("ARAL\nAral Giesing\nTegernseer Landstraße 112\n81539 München", text(0, R.id.txtName));
        assertEquals("1.789", text(0, R.id.txtSuper));
        assertEquals("1.659", text(0, R.id.txtDiesel));
        assertEquals("Freie Tankstelle\n\nNaupliastraße 9\n81545 München", text(1, R.id.txtName));
        // A favourite without stored prices shows "-.--" for both prices.
        assertEquals("-.--", text(1, R.id.txtSuper));
        assertEquals("-.--", text(1, R.id.txtDiesel));
    }

    @Test
    public void contextMenuDeletesOneFavorite() {
        start();
        // Runs pending main-looper work before the list's first child view is used.
        shadowOf(Looper.getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(0));
        // Robolectric shows the context menu as a dialog; item 0 is the delete entry, as the drop
        // in the count shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Freie Tankstelle\n\nNaupliastraße 9\n81545 München", text(0, R.id.txtName));
    }

    @Test
    public void refreshFetchesEveryFavoritesPrices() throws IOException, InterruptedException {
        DatabaseHelper.savePrices(database(), ARAL, 1.5, 1.5, 1.5);
        start();
        HttpServer server = startPriceServer();
        try {
            activity.findViewById(R.id.imgButtonRefresh).performClick();
            waitFor(() -> "Preise aktualisiert.".equals(ShadowToast.getTextOfLatestToast()));
        }
        finally {
            // Stopped in finally, so the port is freed even when the wait times out.
            server.stop(0);
        }
        assertEquals("1.789", text(0, R.id.txtSuper));
        assertEquals("1.629", text(1, R.id.txtDiesel));
        // The refresh also wrote the fetched prices to the database.
        assertEquals(1.759, DatabaseHelper.getSuperPrice(database(), NO_NAME), 1e-9);

        activity.findViewById(R.id.imgButtonRefresh).performClick();
        // With the server stopped, a second refresh reports the connection failure.
        waitFor(() -> "Preisdienst nicht erreichbar.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
