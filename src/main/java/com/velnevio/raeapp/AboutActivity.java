/*
 * Shows the about screen without a title bar and turns its two images into links. Tapping the
 * donate image or the logo sends an ACTION_VIEW intent for a fixed web address, and the system
 * picks the app that opens it.
 */
package com.velnevio.raeapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

public class AboutActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  // requestWindowFeature has to run before setContentView, or Android throws.
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  setContentView(R.layout.about);
		  ImageView donate = (ImageView)findViewById(R.id.donate);
		  ImageView logo = (ImageView)findViewById(R.id.logo);
		  donate.setOnClickListener(new OnClickListener() {			
			  @Override
			  public void onClick(View arg0) {
				    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.raeappdonate"));
				    startActivity(browserIntent);
			  }	
		  });
		  logo.setOnClickListener(new OnClickListener() {			
			  @Override
			  public void onClick(View arg0) {
				    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example"));
				    startActivity(browserIntent);				    
			  }	
		  });
	}

}
