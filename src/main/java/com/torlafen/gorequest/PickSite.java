/*
 * Lists the sites the application holds by name and lets the user pick one. The pick is passed to
 * the application for a lookup and returned to the caller as the "site" extra. When there are no
 * sites, a "none" label replaces the list. Three quick taps on the label open a dialog for setting
 * an access key, after which the application looks up the site again. Back presses are ignored, so
 * the activity closes only through a pick.
 */
package com.torlafen.gorequest;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PickSite extends ListActivity 
 {
	 private GORequestApp ad;
	 /**
	  * Starts false so the first onResume, which directly follows onCreate, skips the server
	  * lookup; every later resume repeats it.
	  */
	 boolean contactServerOnResume = false;
 	 @Override
     public void onCreate(Bundle icicle) 
 	 {
         super.onCreate(icicle);
    	 ad = (GORequestApp)getApplication();
         setContentView(R.layout.pick_site);
         ad.GOLog("PickSite: onCreate");
         contactServerOnResume = false;
         setPick();
         TextView label = this.findViewById(R.id.label);
         label.setOnTouchListener(new View.OnTouchListener() {
        	 
        	 Dialog dl;
        	 EditText keyField;
        	 long lastTime=0;
        	 int numTaps=0;
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction()==MotionEvent.ACTION_DOWN){
								long time=event.getEventTime();
								// Taps more than 1000 ms apart restart the count: downs at 0, 400
								// and 900 ms reach three, but a down at 2100 ms resets the count
								// before being counted as one.
								if(time-lastTime>1000)
									numTaps=0;
								numTaps++;
								lastTime=time;
								if(numTaps==3){
									//Show a dialog where user can enter a key...
									try{
										
									dl=new Dialog(PickSite.this);
									dl.setTitle("Enter Key");
									dl.setContentView(R.layout.key_dialog);
									keyField=dl.findViewById(R.id.keyfield);
									Button okButton=dl.findViewById(R.id.okButton);
									okButton.setOnClickListener(new Button.OnClickListener(){
										@Override
										public void onClick(View v) {
											String key=keyField.getText().toString();
											ad.GOLog("Main: New key = "+key);
											ad.setAccessKey(key);
											dl.dismiss();
											ad.getSiteForLocation();
										}
									});
									dl.show();
									}catch(Exception ex){ad.GOLog("PickSite: setOnTouchListener: Exception "+ex.toString());}
								}
							}
							// Returning false leaves the touch unconsumed, so the label's normal
							// touch handling still runs.
							return false;
						}
        	 } 
         );
	}
	 
	 private void setPick(){
		 TextView nosites = this.findViewById(R.id.sitenone);
		 ListView pick = this.getListView();
		 
		 ArrayList<GOSite> work = ad.getAllSites();
		 if (work == null || work.size()==0)
		 {
			// No sites to choose from...
			   pick.setVisibility(View.INVISIBLE);
			   nosites.setVisibility(View.VISIBLE);
		 }		 else
		 { // User can select from the sites
			   pick.setVisibility(View.VISIBLE);
			   nosites.setVisibility(View.INVISIBLE);
			   String[] value = new String[work.size()];
	    	   // Row i shows the name of site i, so a list position is also an index into
	    	   // getAllSites(), which onListItemClick relies on.
	    	   for(int i=0; i<work.size(); i++)
	    		   value[i]=work.get(i).name;		 
	    	   setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, value));
		 }
	 }
	 
	 @Override
	 public void onResume(){
		 super.onResume();
		 if(contactServerOnResume){
			 ad.getSiteForLocation();
		 }else //Skip this the first time the activity resumes...
			 contactServerOnResume=true;
	 }
	 
	 @Override
	 public void onBackPressed() {
		 //Do nothing.
	 }

	 @Override
	 public void onListItemClick(ListView parent, View v, int position, long id)
	    {
		 String site="";
	    	try{
		    	// The access key is cleared before the lookup for the chosen site. Any failure
		    	// leaves site as the empty string, and that is still returned as the result.
		    	site = ad.getAllSites().get(position).site;
		    	ad.setAccessKey("");
		    	ad.getSiteForLocation(site);
	    	}catch(Exception ex){}
	       
	        Intent data = new Intent();
	        data.putExtra("site", site);
	        setResult(RESULT_OK, data);
	        finish();
	    }
	 }
