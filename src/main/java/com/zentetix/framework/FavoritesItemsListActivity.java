package com.zentetix.framework;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavel.customdialogs.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the favourites lists (one subclass per kind of saved item). It lists the items saved
 * with SQLiteHelper.addFavorites under the subclass's type, as read by SQLiteHelper.getFavorites;
 * a tap opens the item's detail screen, a long press offers to remove it from the favourites.
 * Started standalone (extra have_navigation_bar = true) it shows the navbar; inside the
 * favourites tabs it shows only the list.
 */
public abstract class FavoritesItemsListActivity extends ZenteTixActivity {

	private ListView favList;
	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> favorites = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	private FavoritesAdapter adapter;

	/** @return the type the items were saved under (the getFavorites type) */
	protected abstract String getFavoriteType();

	/** @return the detail screen of this kind of item */
	protected abstract Class<?> getDetailActivity();

	/** @return the row's title (e.g. its title or name column) */
	protected abstract String getRowTitle(Map<String, String> row);

	/** @return the row's second line */
	protected abstract String getRowSubtitle(Map<String, String> row);

	/**
	 * Puts what the detail screen needs to show the item: its uniqueid, and from_favorite = yes
	 * (the detail then loads the item alone and hides its add-to-favourites link).
	 */
	protected void putDetailExtras(Intent intent, Map<String, String> row) {
		intent.putExtra("uniqueid", row.get("uniqueid"));
		intent.putExtra("from_favorite", "yes");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!in.getBooleanExtra("have_navigation_bar", false) && headerContainer != null)
			headerContainer.setVisibility(View.GONE);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.favorites_list_layout, R.id.wrapper);
		favList = (ListView) findViewById(R.id.fav_list);
		adapter = new FavoritesAdapter();
		favList.setAdapter(adapter);
		favList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent detail = new Intent(getDialogContext(), getDetailActivity());
				putDetailExtras(detail, favorites.get(position));
				startActivity(detail);
			}
		});
		// the saved items are local: there is nothing to retry
		if (tvRetry != null)
			tvRetry.setVisibility(View.GONE);
		favList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmRemoval(favorites.get(position));
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFavorites();
	}

	/** Reads the saved items again and shows them, or the "no favourites" view. */
	private void loadFavorites() {
		favorites.clear();
		try {
			favorites.addAll(Utils.parseDataFromCursor(mDatabaseHelper.getFavorites(getFavoriteType())));
		} catch (SQLiteException e) {
			// the favourites table is made with the first favourite: none saved yet
		}
		adapter.notifyDataSetChanged();
		if (favorites.isEmpty()) {
			handleExceptions(favList, offlineBody, pBarLayout, "nofavorite");
		} else {
			if (offlineBody != null)
				offlineBody.setVisibility(View.GONE);
			favList.setVisibility(View.VISIBLE);
			dismissPBar();
		}
	}

	private void confirmRemoval(final Map<String, String> row) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getDialogContext());
		builder.setTitle(R.string.favorites_remove_title);
		builder.setMessage(getRowTitle(row));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDatabaseHelper.deleteFavorite(row.get("uniqueid"));
				loadFavorites();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/** Inside the favourites tabs the dialogs and screens are started from the tab screen. */
	private Context getDialogContext() {
		return getParent() != null ? getParent() : this;
	}

	/** @return base_cdn + user id + "/60x60c/" + image (a 60x60 crop), or null without image */
	private static String thumbnailUrl(Map<String, String> row) {
		String image = row.get("image");
		if (Utils.isEmpty(image))
			return null;
		return IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() + "/60x60c/" + image;
	}

	/** Rows with the item's thumbnail, title and second line. */
	private final class FavoritesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return favorites.size();
		}

		@Override
		public Object getItem(int position) {
			return favorites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.favorites_item_row, parent, false);
			Map<String, String> item = favorites.get(position);
			TextView title = (TextView) row.findViewById(R.id.fav_item_title);
			TextView subtitle = (TextView) row.findViewById(R.id.fav_item_subtitle);
			ImageView pic = (ImageView) row.findViewById(R.id.fav_item_pic);
			title.setText(getRowTitle(item));
			title.setTextColor(Color.BLACK);
			String second = getRowSubtitle(item);
			subtitle.setText(second);
			subtitle.setVisibility(Utils.isEmpty(second) ? View.GONE : View.VISIBLE);
			String url = thumbnailUrl(item);
			pic.setImageDrawable(null);
			pic.setVisibility(url == null ? View.GONE : View.VISIBLE);
			if (url != null) {
				ImageLoader loader = ImageLoader.getInstance();
				if (!loader.isInited())
					loader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
				loader.displayImage(url, pic);
			}
			return row;
		}
	}
}
