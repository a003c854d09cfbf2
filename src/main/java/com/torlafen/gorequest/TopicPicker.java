/*
 * Shows topics as two-line rows and opens NewIssue for the topic the user picks. Topics come from
 * the application's topic object, keyed by name. They are filtered to the launching intent's group
 * when the application uses topic groups. A search intent instead replaces the rows with results
 * fetched from the server. Every row is a JSONObject with "topic" and "d" fields, so local topics
 * and search results share one adapter. The options menu adds recent topics with item ids from
 * 100, and picking one also opens NewIssue.
 */
package com.torlafen.gorequest;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicPicker extends AppCompatActivity 
 {
	 private GORequestApp ad;
	 /**
	  * Backing list of the adapter; a search response clears and refills it in place, then
	  * notifies the adapter.
	  */
	 private List<JSONObject> topics;
	 private goAdapter adapter;
	 private ListView topicView;
	 
 	 @Override
     public void onCreate(Bundle icicle) 
 	 {
         super.onCreate(icicle);
    	 ad = (GORequestApp)getApplication();
         setContentView(R.layout.pick_topic);
         
         // search only queues the request here. Its listener uses topics and adapter, which are
         // set further down, and replaces the group topics with the results.
         if (Intent.ACTION_SEARCH.equals(getIntent().getAction()))
         {
             String query = getIntent().getStringExtra(SearchManager.QUERY);
             search(query);
         }
                     
         // Set the toolbar
         Toolbar toolbar = findViewById(R.id.toolbar);
         setSupportActionBar(toolbar);
         ActionBar actionBar = getSupportActionBar();
         actionBar.setDisplayHomeAsUpEnabled(true);
         
         ListView items = findViewById(R.id.list);
         
         //Try to add all of the topics from the current 'group' 
         int group=getIntent().getIntExtra("group", 0);
         // The group defaults to 0 and is compared as text with each topic's "g" field, so group 3
         // keeps only entries whose "g" is "3".
         String groupString=Integer.toString(group);
         
         
         topics=new ArrayList<JSONObject>();

         JSONObject work = ad.getAllTopics();
         Iterator<String> keys = work.keys();
         while (keys.hasNext()) 
         {
            String key = keys.next();
            try{
	             JSONObject jso = work.getJSONObject(key);
	            // Without topic groups every topic is kept. Entries that are not objects or lack
	            // "g" throw and are skipped. The key is stored as "topic" so rows and clicks read
	            // the name the same way as for search results.
	            if(!ad.hasTopicGroups() || jso.getString("g").equals(groupString)){
	            	jso.put("topic", key);
	            	topics.add(jso);
	            }
            }catch(Exception ex){}
         }
        
         adapter=new goAdapter(this,R.layout.topic_row,topics);
 	     items.setAdapter(adapter);
 	     // AppCompatActivity has no list-click callback, so clicks are forwarded to
 	     // onListItemClick here.
 	     items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	               TopicPicker.this.onListItemClick(parent, view, position, id);
	            }
	        });
	 }
 	 
	  	@Override
	    public boolean onCreateOptionsMenu(Menu menu) {

	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.topic_menu, menu);
	        
	        // Add the search options
	        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

	        // Get the SearchView and set the searchable configuration
	        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
	        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	        searchView.setIconifiedByDefault(true);
		        
	        // Add the most recent topics to the menu
	        int base=100;
	        // The k-th recent topic gets id and order 100+k; the third one gets 102, which
	        // onOptionsItemSelected maps back by subtracting 100.
	        for(String topic : ad.getLastTopics()){
	        	MenuItem thisMI=menu.add(Menu.NONE,base,base,topic);
	        	MenuItemCompat.setShowAsAction(thisMI, MenuItemCompat.SHOW_AS_ACTION_NEVER);
	        	base++;
	        }
	        return true;
	    }
	 
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	int itemId = item.getItemId();
	    	
	    	if(itemId==android.R.id.home){
	    		//close this activity ;return to previous
	    		finish();
	    		return true;
	    	}
	    	else 
	    	if(itemId>=100 && itemId<200) // Chose a last topic
	    	{
	    		// Ids 100 to 199 are read as recent topics, so id 102 picks getLastTopics().get(2)
	    		// from the list as it is now.
	    		String topic = ad.getLastTopics().get(itemId-100);
	    		ad.setTopic(topic);
	    		Intent intent = new Intent(this, NewIssue.class);
	    		// CLEAR_TOP closes any activities above an existing NewIssue in the task rather
	    		// than stacking another on top.
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(intent);
	        	return true;
	    		
	    	}
	    	return super.onOptionsItemSelected(item);
	    }
 	 
 	 
 	 
 	private void search(String term){
 		try {
 			// The term is URL-encoded as UTF-8, so "pot hole" is sent as "pot+hole".
 			String uri=String.format("%s?cmd=searchtopics&asobject=1&term=%s",
 					ad.getBaseURL(),URLEncoder.encode(term,"UTF-8")); 		
 		    ad.GOLog("TopicPicker: search: sending URL "+uri);
 		    JsonObjectRequest jrr = new JsonObjectRequest (Request.Method.GET, uri,null,
 		            new Response.Listener<JSONObject>() {
 		                @Override
 		                public void onResponse(JSONObject response) 
 		                {  
 		                	topics.clear();
 		                	  JSONArray results;
 		                   	  try{
	                		   // A missing "results" array gives an empty one, so the list ends up
	                		   // empty instead of keeping the old rows.
	                		   results=response.getJSONArray("results");
 		                   	  }catch(Exception ex){results=new JSONArray();}
	                		   
	                	      int numResults = results.length();
	                	      for(int i = 0;i < numResults;i++)
		                      {
		                         try
			                     {
			                        // Each result becomes {topic: label, d: description}; results
			                        // missing either field are skipped.
			                        JSONObject currentResult = results.getJSONObject(i);
			                        JSONObject work=new JSONObject();
			                        work.put("topic",currentResult.getString("label"));
			                        work.put("d",currentResult.getString("description"));
			                        topics.add(work);
			                     }catch(Exception e){}
		                      }
	   
	                	      adapter.notifyDataSetChanged();
	                	      
	                	     }
 		            }, new Response.ErrorListener() {
 		                @Override
 		                public void onErrorResponse(VolleyError error) {
 		                	// On an error the rows are left as they were.
 		                	ad.GOLog("TopicPicker: search: error:"+error.toString());
 		                }
 		             }
 		     );
 		    ad.addToRequestQueue(jrr);
 		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
 		}
 			
 	 }	
 	 
 	 
	 public void onListItemClick(AdapterView<?> parent, View v, int position, long id)
	    {
		 try{
			 // The item is the JSONObject held by goAdapter, so its "topic" field is the name to
			 // use.
			 JSONObject chosen = (JSONObject) parent.getItemAtPosition(position);	    
			 ad.setTopic(chosen.getString("topic"));
		     startActivity(new Intent(this, NewIssue.class));
		 } catch(Exception ex){}
	     
	    }
	 
	 
	 
	private class goAdapter extends ArrayAdapter
	 {
		 private final Context context;
		 
		 public goAdapter(Context context, int rowResourceId, List<JSONObject> values)
		 {
			 super(context,rowResourceId,values);
			 this.context=context;
		 }
		 
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent)
		 {
			 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 // Each call inflates a fresh row, so no visibility or text carries over from another
			 // row.
			 View row = inflater.inflate(R.layout.topic_row, parent,false);
			 JSONObject topic=(JSONObject)this.getItem(position);
			 TextView firstLine = row.findViewById(R.id.firstLine);
			 TextView secondLine = row.findViewById(R.id.secondLine);
 		  	 try {
 		  		 firstLine.setText(topic.getString("topic"));
			     // An empty description hides the second line. A missing "d" throws, leaving the
			     // row with its topic and the second line as laid out.
			     if(topic.getString("d").equals(""))
			    	 secondLine.setVisibility(View.GONE);
			     else{
			    	 secondLine.setText(topic.getString("d"));
			     	}
				} catch (Exception e) { }  
			   return row;
		 }
	  }
}
