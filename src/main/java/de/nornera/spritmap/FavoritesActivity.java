/*
 * Shows the user's favourite fuel stations in a list, with each station's address and its stored
 * super and diesel prices, and lets the user refresh prices or delete a favourite. The list is fed
 * by a cursor that joins the Favorite and Station tables; loadFavorites builds it and is rerun on
 * start, after a deletion and after the last price update. Refreshing starts one PriceUpdateTask
 * per favourite, and each result comes back through onPricesUpdated, which saves the prices.
 * Listeners are attached in onStart and removed in onStop.
 */
package de.nornera.spritmap;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import listener.PriceUpdateListener;
import util.PriceUtils;

import java.util.Locale;

public class FavoritesActivity extends Activity implements PriceUpdateListener
{
	private class FavoritesAdapter extends SimpleCursorAdapter
	{
		private FavoritesAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
		{
			super(context, layout, c, from, to, flags);
		}
		
		/**
		 * Reads the cursor columns in query order (1 StationId, 2 Brand, 3 Name, 4 Street, 5
		 * Number, 6 PostCode, 7 City) and fetches both prices from the database for every bound
		 * row.
		 */
		@Override
		public void bindView(View convertView, Context context, Cursor cursor)
		{
			String stationName;
			String brand;
			String stationId;
			double superPrice;
			double dieselPrice;
			ViewHolder holder;
			
			stationName = "";
			
			stationId = cursor.getString(1);
			brand = cursor.getString(2);
			
			superPrice = DatabaseHelper.getSuperPrice(database, stationId);
			dieselPrice = DatabaseHelper.getDieselPrice(database, stationId);
			
			holder = (ViewHolder)convertView.getTag();
			
			// Builds four lines: brand, or "Freie Tankstelle" when the brand is empty, then name,
			// then street and number, then postcode and city.
			stationName += brand.equals("") ? "Freie Tankstelle\n" : brand + "\n";
			stationName += cursor.getString(3) + "\n";
			stationName += cursor.getString(4) + " ";
			stationName += cursor.getString(5) + "\n";
			stationName += cursor.getString(6) + " ";
			stationName += cursor.getString(7);
			
			// -1 and -2 mark a missing price
			if (!PriceUtils.doubleEquals(superPrice, -1.0) && !PriceUtils.doubleEquals(superPrice, -2.0))
			{
				// Locale.ENGLISH keeps a dot as the decimal separator, so 1.7589 is shown as
				// "1.759" on any device.
				holder.superView.setText(String.format(Locale.ENGLISH, "%.3f", superPrice));
				holder.dieselView.setText(String.format(Locale.ENGLISH, "%.3f", dieselPrice));
			}
			else
			{
				holder.superView.setText("-.--");
				holder.dieselView.setText("-.--");
			}
			
			holder.nameView.setText(stationName);
		}
		
		/**
		 * One view type means every recycled row came from newView and carries a ViewHolder tag,
		 * which bindView depends on.
		 */
		@Override
		public int getViewTypeCount()
		{
			return 1;
		}
		
		@Override
		public int getItemViewType(int pos)
		{
			return 0;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			LayoutInflater inflater;
			ViewHolder holder;
			View view;
			
			inflater = LayoutInflater.from(context);
			holder = new ViewHolder();
			// Passing false leaves attaching the row to the ListView, which adds it itself.
			view = inflater.inflate(R.layout.favorites_one_line, parent, false);
			
			holder.nameView = view.findViewById(R.id.txtName);
			holder.superView = view.findViewById(R.id.txtSuper);
			holder.dieselView = view.findViewById(R.id.txtDiesel);
			
			// The holder is stored on the view so bindView reaches the three text views without
			// searching the layout again.
			view.setTag(holder);
			
			return view;
		}
	}
	
	/**
	 * Starts one update task per favourite; the task for the final station is started last and is
	 * the only one with the last flag set.
	 */
	private class RefreshClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Cursor cursor;
			
			cursor = database.rawQuery("SELECT StationId FROM Favorite", null);
			
			cursor.moveToFirst();
			
			String stationId = cursor.isAfterLast() ? null : cursor.getString(0);
			
			// Each pass starts the task for the station read before moving on. For favourites A, B
			// and C, A and B get tasks inside the loop, and C is left in stationId for the call
			// after it.
			while (!cursor.isAfterLast())
			{
				cursor.moveToNext();
				
				if (!cursor.isAfterLast())
				{
					new PriceUpdateTask(context, new String[] { stationId }, false, FavoritesActivity.this).execute();
					stationId = cursor.getString(0);
				}
			}
			
			// Only the task for the last station reports completion; without favourites none runs
			if (stationId != null)
			{
				new PriceUpdateTask(context, new String[] { stationId }, true, FavoritesActivity.this).execute();
			}
			cursor.close();
		}
	}
	
	private class StationClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			adapter.getCursor().getString(1);
		}
	}
	
	private class ViewHolder
	{
		TextView nameView;
		TextView superView;
		TextView dieselView;
	}
	
	private SimpleCursorAdapter adapter;
	private Context context;
	private ListView favoritesList;
	private ImageView refreshButton;
	private SQLiteDatabase database;
	
	/**
	 * The constant _id column satisfies the cursor adapter's need for a column with that name.
	 */
	private void loadFavorites()
	{
		Cursor cursor;
		
		cursor = database.rawQuery(
		"SELECT 1 AS _id, Favorite.StationId, Brand, Name, " +
		"Street, Number, PostCode, City FROM Favorite INNER " +
		"JOIN Station ON Favorite.StationId = " +
		"Station.StationId ",
		null
		);

		// changeCursor closes the previous cursor, so repeated reloads do not leave cursors open.
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * An empty error string means success. Only the first station id is used, matching the single
	 * id each refresh task is given.
	 */
	@Override
	public void onPricesUpdated(String[] stationIds, double superPrice,
	double superEPrice, double dieselPrice, boolean last, String error)
	{
		if (error.equals(""))
		{
			DatabaseHelper.savePrices(database, stationIds[0], superPrice,
			superEPrice, dieselPrice
			);
			
			// The list is reloaded and the toast shown only once, after the task flagged last.
			if (last)
			{
				loadFavorites();
				
				Toast.makeText(context, "Preise aktualisiert.",
				Toast.LENGTH_LONG
				).show();
			}
		}
		else if (last)
		{
			Toast.makeText(context, error, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_loeschen)
		{
			// The adapter cursor is shared with the list, so it is moved to the pressed row before
			// column 1, the station id, is read.
			Cursor cursor = adapter.getCursor();
			
			// Move to the row the context menu was opened for
			if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
			{
				cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
			}
			
			String stationId = cursor.getString(1);
			
			if (stationId != null)
			{
				database.delete("Favorite", "StationId=?", new String[] { stationId });
			}
			
			// Reloading after the delete removes the station from the list.
			loadFavorites();
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);
		
		context = this;
		// The adapter starts without a cursor; onStart supplies one through loadFavorites.
		database = new DatabaseHelper(this).getReadableDatabase();
		
		favoritesList = findViewById(R.id.lstFavorites);
		refreshButton = findViewById(R.id.imgButtonRefresh);
		
		String[] from = new String[]
		{
			"Brand",
			"Name",
			"Street",
			"Number",
			"PostCode",
			"City"
		};
		
		int[] to = null;
		
		adapter = new FavoritesAdapter(this, R.layout.favorites_one_line, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		
		favoritesList.setAdapter(adapter);
		registerForContextMenu(favoritesList);
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
	ContextMenu.ContextMenuInfo menuInfo)
	{
		if (view.getId() == R.id.lstFavorites)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.favorites_cmenu, menu);
		}
		
		super.onCreateContextMenu(menu, view, menuInfo);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		loadFavorites();
		
		refreshButton.setOnClickListener(new RefreshClickListener());
		favoritesList.setOnItemClickListener(new StationClickListener());
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Clearing the listeners here pairs with setting them in onStart, so clicks are handled
		// only while the activity is started.
		refreshButton.setOnClickListener(null);
		favoritesList.setOnItemClickListener(null);
	}
}
