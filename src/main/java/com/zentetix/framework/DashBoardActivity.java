package com.zentetix.framework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Root for the dashboard navigation (navigation_type dash_board). It shows every section as a
 * button (icon and title) in a grid under the app's navbar; a tap opens that section through the
 * UI service, marked as started from the dashboard.
 */
public final class DashBoardActivity extends ZenteTixActivity {

	private ArrayList<Intent> mSections = new ArrayList<Intent>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.dashboard_view_layout, R.id.dashboard_view);

		mSections = NavigationFactory.getAppIntents(this);
		GridView grid = (GridView) findViewById(R.id.dashboard_grid);
		grid.setAdapter(new SectionsAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A copy, so the cached controller intent keeps no flags or extras of this launch.
				Intent inte = new Intent(mSections.get(position));
				inte.putExtra("from_dashboard", true);
				uiservice.launchActivity(inte);
			}
		});
		dismissPBar();

		// the splash starts this root once the UI service is bound: show the pushes it queued
		if (uiServiceBounded)
			uiservice.showPushFromStack();
	}

	/**
	 * One button per section intent: icon from the controller's icon_key, title from the settings
	 * value of its title_key.
	 */
	private class SectionsAdapter extends BaseAdapter {

		private ImageManager imageManager = new ImageManager(DashBoardActivity.this);

		@Override
		public int getCount() {
			return mSections.size();
		}

		@Override
		public Object getItem(int position) {
			return mSections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			if (item == null)
				item = getLayoutInflater().inflate(R.layout.dashboard_item, parent, false);

			Intent section = mSections.get(position);
			TextView title = (TextView) item.findViewById(R.id.dashboard_item_title);
			title.setText(IPConstants.app_settings.get(section.getStringExtra("title_key")));
			ImageView icon = (ImageView) item.findViewById(R.id.dashboard_item_icon);
			icon.setImageBitmap(imageManager.getImageF(section.getStringExtra("icon_key")));
			return item;
		}
	}
}
