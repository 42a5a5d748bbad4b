/*
 * Shows the full-size picture stored for one widget on a title-less screen that closes when
 * tapped. The widget id arrives as the data URI's path, built by updateWidget in KidFrameW, and
 * selects the row to read.
 */
package com.soldaro.kidframe;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class KidDialog extends Activity {
	private static final String TAG = "KidFrame";
	private ImageView dispImg;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imgpop);
		dispImg = findViewById(R.id.custDiagImg);

		if(getIntent().getData() != null)
		{
			Uri imgUri = getIntent().getData();
			// The path must be a bare integer such as "7"; anything else makes parseInt throw.
			int appWidgetId = Integer.parseInt(imgUri.getPath());
			Log.d(TAG, "appWidgetId is " + appWidgetId);
			KidFrameW.imgDBControl imgCTRL = new KidFrameW.imgDBControl(KidDialog.this);
			dispImg.setImageBitmap(imgCTRL.getImg(appWidgetId));
			imgCTRL.close();
		}

		dispImg.setOnClickListener(dispOnClickList);
	}

	View.OnClickListener dispOnClickList = new View.OnClickListener() {  
		public void onClick(View v) {
			finish();
		}
	};



}
