package com.torlafen.gorequest;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import org.json.JSONObject;

public class IssuePicker extends AppCompatActivity {
	private GORequestApp ad;
	private ListView topicView;
	private CheckBox rememberCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ad = (GORequestApp) this.getApplication();

		// Without topic groups, go straight to the topic list instead
		if (!ad.hasTopicGroups())	{
			Intent myIntent = new Intent(this, TopicPicker.class);
			// FLAG_ACTIVITY_FORWARD_RESULT hands any result TopicPicker sets back to whoever
			// started this screen, since this one finishes at once.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(myIntent);
			finish();
			return;
		}
		else {
			// Is there a topic that has already been selected?
			if (ad.getTopic().length() > 0) {
				// should we auto-pick the category based on topic?
				try {
					// Get the group that this topic is in
					JSONObject oneTopic = ad.getAllTopics().getJSONObject(ad.getTopic());
					// The topic's "g" field holds its group index; a missing topic or non-number
					// skips the automatic jump and the group list is shown.
					String myGroup = oneTopic.getString("g");
					int whichGroup = Integer.parseInt(myGroup);

					Intent myTopicIntent = new Intent(this, TopicPicker.class);
					myTopicIntent.putExtra("group", whichGroup);
					// This screen still builds below, so Back from TopicPicker lands on the group
					// list.
					startActivity(myTopicIntent);
				}
				catch (Exception e) {
					//
				}
			}
		}

		setContentView(R.layout.pick_group);
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		// optional back arrow
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set up the Topic Group list
		ListView lv = findViewById(R.id.list);
		String[] values = ad.getAllGroups();
		goAdapter adapter = new goAdapter(this, R.layout.topicgroup_row, values);
		lv.setAdapter(adapter);
		// The saved topic row is used as the group list position, so the checked row assumes both
		// lists use the same indexing.
		lv.setItemChecked(ad.getTopicRow(), true);
		lv.setSelection(ad.getTopicRow());

		// Tell ListView to watch for when an item is clicked
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void	onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick(null,v,position,id);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater mInflater = getMenuInflater();
		mInflater.inflate(R.menu.topic_menu,menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, TopicPicker.class)));
		// Display the icon and then the text when selected
		searchView.setIconifiedByDefault(true);

		// Add the last topics used
		int startItem = 100;
		for (String topic : ad.getLastTopics()) {
			MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, startItem, startItem++, topic), MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		if (item.getItemId() >= 100 && item.getItemId() < 200) {
			// Last Topic menu item selected
			String topic = ad.getLastTopics().get(item.getItemId() - 100);
			ad.setTopic(topic);
			Intent intent = new Intent(this, NewIssue.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onListItemClick (ListView l, View v, int position, long id) {
		try {
			String myGroup = ad.getAllGroups()[position];

			Intent myIntent = new Intent(this, TopicPicker.class);
			myIntent.putExtra("group", position);
			startActivity(myIntent);
		}
		catch (Exception e) {
			//
		}
	}
	
	private class goAdapter extends ArrayAdapter<String> {

		public goAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);	// Get the existing row view from the Adapter

			return row;
		}
	}
}
