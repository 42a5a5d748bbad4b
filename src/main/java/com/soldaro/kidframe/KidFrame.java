/*
 * Configures a newly placed picture widget: it opens a square image picker at once, shows and
 * buffers the cropped result, lets the user pick a frame style, and on OK writes everything as one
 * database row and refreshes the widget. Each step opens its own KidFrameW.imgDBControl, whose
 * static fields hold the picked image and frame index, so the picker result, the spinner choice
 * and the final save meet in the same buffers. The result sent back tells the widget host whether
 * to keep the widget.
 */
package com.soldaro.kidframe;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.Toast;

public class KidFrame extends Activity {
	/**
	 * Id of the widget being configured, taken from the launching intent and echoed back in every
	 * result.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private Bitmap imgBM;
	/**
	 * Crop output size in pixels asked of the picker; with a 1:1 aspect this requests a 500 by 500
	 * bitmap, which setImg later shrinks to a 100 by 100 thumbnail.
	 */
	private final int XRes = 500;
	private final int YRes = 500;
	private final Context context = this; 

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Without a valid id there is nothing to configure, so the result is set to cancel; finish
		// only schedules the close, so the rest of onCreate still runs.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			setResult(RESULT_CANCELED);
			finish();
		} 

		setContentView(R.layout.configuration);
		
		//Launch the pick and crop interface immediately
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		// These extras ask for a square crop returned inline as a bitmap in the "data" extra,
		// which onActivityResult reads; request code 2 is not checked there.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", XRes);
		intent.putExtra("outputY", YRes);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		KidFrame.this.startActivityForResult(intent, 2);
		
		Toast.makeText(context, "Please Select an Image", Toast.LENGTH_LONG).show();

		//Add click Events
		findViewById(R.id.sButton).setOnClickListener(selOnClickList);
		findViewById(R.id.oButton).setOnClickListener(okOnClickList);
		findViewById(R.id.cButton).setOnClickListener(canOnClickList);

		//Build spinner
		Spinner spinner = findViewById(R.id.frameSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.frame_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		spinner.setAdapter(adapter);
		// Each selection stores its position in the shared static frame field; it reaches the
		// database only when OK runs saveWid.
		spinner.setOnItemSelectedListener(new frameOnItemSelectedListener());


	}

	/* Start Listeners */
	View.OnClickListener selOnClickList = new View.OnClickListener() {  
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", XRes);
			intent.putExtra("outputY", YRes);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("return-data", true);
			KidFrame.this.startActivityForResult(intent, 2);
		}
	};

	View.OnClickListener okOnClickList = new View.OnClickListener() {  
		public void onClick(View v) {
			// RESULT_OK with the id goes back only if the row was inserted; otherwise the host
			// gets RESULT_CANCELED, which makes it drop the new widget.
			if(saveWidget())	
			{
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
			else
			{
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_CANCELED, resultValue);
				finish();
			}
		}
	};

	View.OnClickListener canOnClickList = new View.OnClickListener() {  
		public void onClick(View v) {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_CANCELED, resultValue);
			finish();
		}
	};
	/* End Listeners */

	/* Start helper functions */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker must have returned OK with a bitmap in "data" for a known widget; a cancel,
		// or a result without that bitmap, leaves the earlier selection and buffers untouched.
		if (resultCode == RESULT_OK && appWidgetId != -1 && data != null && data.hasExtra("data"))
		{
			//Show the picked bitmap and store it for the widget
			imgBM = data.getParcelableExtra("data");
			ImageView myImage = findViewById(R.id.selImg);
			myImage.setImageBitmap(imgBM);
			KidFrameW.imgDBControl imgCTRL = new KidFrameW.imgDBControl(this);
			// setImg only fills the static buffers; the row is written later by saveWidget, so
			// this refresh draws whatever row already exists for the id.
			if(imgCTRL.setImg(imgBM))
			{
				//Update the widget with the new image
				RemoteViews widView = KidFrameW.updateWidget(this, appWidgetId, imgCTRL);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				appWidgetManager.updateAppWidget(appWidgetId, widView);
			}
			imgCTRL.close();
		}
	}

	public Boolean saveWidget() {
		Boolean success = false;
		final KidFrameW.imgDBControl imgCTRL = new KidFrameW.imgDBControl(this);
			// saveWid fails when setImg has not filled its buffers yet, or when a row for this id
			// already exists.
			if(imgCTRL.saveWid(appWidgetId))
			{
				RemoteViews widView = KidFrameW.updateWidget(this, appWidgetId, imgCTRL);
			    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			    appWidgetManager.updateAppWidget(new int[] { appWidgetId }, widView);
			    success=true;
			}
		imgCTRL.close();
		return success;
	}
	/* End helper functions */


	/* Start Listeners */
	public class frameOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	    /**
	     * pos is passed on unchanged and later picks the case in KidFrameW.loadFrame, where 0, 1
	     * and 2 are handled and any other index keeps the layout's default borders.
	     */
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	KidFrameW.imgDBControl imgCTRL = new KidFrameW.imgDBControl(parent.getContext());
	    	imgCTRL.setFrame(pos);
	    	imgCTRL.close();
	    }

	    public void onNothingSelected(AdapterView<?> parent) {
	      // Do nothing.
	    }
	}
	
	/* End Listeners */

}
