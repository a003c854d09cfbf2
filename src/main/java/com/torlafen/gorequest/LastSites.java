package com.torlafen.gorequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastSites {
	private static int listSize = 5;
	private ArrayList<GOSite> theList = new ArrayList<GOSite>();

	// Initializer
	public LastSites(){
	}

	// Create from JSONArray
	public LastSites(JSONArray theJSONData) {
		// At most listSize entries are read; entries missing "name" or "site" are skipped, so
		// fewer may be kept.
		int maxItems = Math.min(theJSONData.length(), listSize);
		for (int p = 0; p < maxItems; p++) {
			// Now take that and add it to our current list
			try {
				JSONObject onePair = theJSONData.getJSONObject(p);
				String name = onePair.getString("name");
				String site = onePair.getString("site");
				theList.add(new GOSite(name,site));
			} catch (Exception e) {
				// skip this entry
			}
		}
	}

	// Retrieve the list itself
	public ArrayList<GOSite> getList() {
		return theList;
	}

	// Delete the list
	public void clear() {
		theList.clear();
	}

	// Add an item to the front of the list, removing any earlier copy
	// Keeps at most listSize items
	public void add(String name, String site) {
		// Don't add twice
		for (int p=0; p < theList.size(); p++) {
			// Duplicates are found by name only; a new site URL under an existing name replaces
			// the old entry.
			if (theList.get(p).name.equals(name))
			{
				// Remove the item in the list (it'll get added to the front next)
				theList.remove(p);
				break;
			}
		}

		GOSite theSite = new GOSite(name,site);
        // Add this item to the front of the list
        theList.add(0,theSite);

        // Remove extra items
        for (int p=theList.size(); p > listSize; p--) {
            // Always removing index listSize drops the oldest items until size equals listSize.
            theList.remove(listSize);
        }
	}

	// Get an item in the list
	public GOSite get(int num) {
		return theList.get(num);
	}

	// Convert the list to JSON for storage
	public String toString() {
		JSONArray theJSONData = new JSONArray();

		for (int p=0; p < theList.size(); p++) {
			JSONObject onePair = new JSONObject();
			try {
				onePair.put("name", theList.get(p).name);
				onePair.put("site",theList.get(p).site);
			} catch (Exception e) {
				//
			}
			theJSONData.put(onePair);
		}
		return theJSONData.toString();
	}
}
