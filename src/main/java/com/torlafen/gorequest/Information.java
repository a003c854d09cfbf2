package com.torlafen.gorequest;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Information extends AppCompatActivity {
	// Objects referenced from other views
	private GORequestApp ad;

	/** Cached values **/
	private WebView browser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ad = (GORequestApp) this.getApplication();
		super.onCreate(savedInstanceState);

		ad.setTitleColor(this);
		setContentView(R.layout.information);
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		// optional back arrow
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		browser = findViewById(R.id.webkit);
		browser.clearCache(true);
		// with a base URL the page is taken as it is, not as percent-encoded data
		browser.loadDataWithBaseURL(null, ad.getSiteInformation(), "text/html", "UTF-8", null);
		setTitle(ad.getCityName());

		// version information
		((TextView) findViewById(R.id.ver)).setText("Version: " + ad.getAppVersion() + "." + ad.getDebugVersion());

		// hidden send crash report if double clicking on footer, allows testing
		ImageView p = findViewById(R.id.footer);
		p.setOnTouchListener(new View.OnTouchListener() {
			int numTaps = 0;
			long lastTime = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Two touch-downs with no more than 1000 ms between them count as a double
					// tap; a longer gap starts counting again from one.
					long curTime = event.getEventTime();
					if (curTime - lastTime > 1000)
						numTaps = 0;
					numTaps++;
					lastTime = curTime;
					// Only the second tap sends; a third quick tap raises the count past 2 and
					// sends nothing.
					if (numTaps == 2) {
						// send current debug info
						ad.sendCrashToServer("Manual send from Information footer", "");
						Toast.makeText(getBaseContext(), "Debug Information sent", Toast.LENGTH_LONG).show();
					}
				}
				// don't consume the event
				return false;
			}
		});
	}
}
