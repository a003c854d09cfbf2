package com.torlafen.gorequest;

import java.util.ArrayList;

import org.json.JSONArray;

public class LastTopics {
    private static int listSize = 5;
    private ArrayList<String> theList = new ArrayList<String>();

    // Initializer
    public LastTopics(){
    }

    // Create from JSONArray
    public LastTopics(JSONArray theJSONData) {
        // Only the first listSize entries are read, and entries that fail getString are skipped.
        int maxItems = Math.min(theJSONData.length(), listSize);
            for (int p=0; p < maxItems; p++) {
                // Now take that and add it to our current list
                try {
                    String topic = theJSONData.getString(p);
                    theList.add(topic);
                } catch (Exception e) {
                    // skip this entry
                }
            }
    }

    // Retrieve the list itself
    public ArrayList<String> getList() {
        return theList;
    }

    // Delete the list
    public void clear() {
        theList.clear();
    }

    // Add an item to the front of the list, removing any earlier copy
    // Keeps at most listSize items
    public void add(String topic) {
        // Don't add twice
        int n = theList.indexOf(topic);
        if (n != -1) {
            // Remove the item in the list (it'll get added to the front next)
            theList.remove(n);
        }
        // Add the item
        theList.add(0,topic);

        // Remove extra items that might be in the list
        for (int p=theList.size() ; p > listSize; p--) {
            // Trims from the end until no more than listSize topics remain.
            theList.remove(listSize);
        }
    }

    // Get an item in the list
    public String get(int num) {
        return theList.get(num);
    }

    // Convert the list to JSON for storage
    public String toString() {
        JSONArray theJSONData = new JSONArray(theList);
        return theJSONData.toString();
    }
}
