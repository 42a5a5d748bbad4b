/*
 * Keeps each home-screen picture widget drawn from a small SQLite table keyed by widget id, and
 * removes a widget's row when the widget is deleted. updateWidget is the one place that builds the
 * widget's views: thumbnail, frame borders from the stored frame index, and a tap action that
 * opens KidDialog for the full picture. imgDBControl owns the table and also holds the picture
 * being configured in static buffers, which setImg and setFrame fill and saveWid later writes as
 * one row. The provider callbacks and the configuration screens each open their own helper and
 * close it when done.
 */
package com.soldaro.kidframe;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class KidFrameW extends AppWidgetProvider {
  private static final String TAG = "KidFrame";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    final int N = appWidgetIds.length;

    // One helper serves the whole batch and is closed after the loop.
    imgDBControl imgCTRL = new imgDBControl(context);
    // Perform this loop procedure for each App Widget that belongs to this
    // provider
    for (int i=0; i<N; i++) {
      int appWidgetId = appWidgetIds[i];
      // updateWidget returns null for an id with no stored thumbnail, and that null is passed on
      // as is.
      RemoteViews widView = updateWidget(context, appWidgetId, imgCTRL);

      // Tell the AppWidgetManager to perform an update on the current app
      // widget
      appWidgetManager.updateAppWidget(appWidgetId, widView);
  	}

    imgCTRL.close();
  }
  
  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
	  imgDBControl imgCTRL = new imgDBControl(context);
	  int appWidgetId;
      final int N = appWidgetIds.length;
      // Perform this loop procedure for each App Widget that belongs to this
      // provider
      for (int i=0; i<N; i++) {
         appWidgetId = appWidgetIds[i];
         // Removing the row frees the stored picture; an id with no row deletes nothing.
         imgCTRL.delImg(appWidgetId);
      }
      imgCTRL.close();
  }

 static RemoteViews updateWidget(Context context, int appWidgetId, imgDBControl imgCTRL)
 {
	  Bitmap imgBM; 
	  RemoteViews widView = null;

      Log.d(TAG, "appWidgetID - " + appWidgetId);
      // The thumbnail decides everything: with no row, no blob or a failed decode nothing is built
      // and null is returned.
      imgBM = imgCTRL.getThb(appWidgetId);
      
      if(imgBM != null)
      { 
    	  widView = new RemoteViews(context.getPackageName(), R.layout.main);
    	  widView.setImageViewBitmap(R.id.widImg, imgBM);  

          //Load frame based on selection
          int imgFrame = imgCTRL.getFrame(appWidgetId);
          loadFrame(widView, imgFrame);
          
          //Open the full image on click
          Uri.Builder bldUri = new Uri.Builder();
          // The id travels as the URI path, e.g. widget 7 gives path "7", which KidDialog parses
          // back.
          bldUri.path(Integer.toString(appWidgetId));
          final Uri imgUri = bldUri.build();
          Intent intent = new Intent(context,KidDialog.class);
          intent.setData(imgUri);
          // All widgets share request code 0, but their intents differ in data, so PendingIntent
          // keeps a separate entry per widget instead of reusing one.
          PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
          // The tap target is the center border image, which loadFrame also sets.
          widView.setOnClickPendingIntent(R.id.centerBrd, pendingIntent);
      }	
      return widView;    
 }
 
 static void loadFrame(RemoteViews widView, int imgFrame)
 {
     // Each known index swaps all five border images; any other value leaves whatever the main
     // layout supplies.
     switch(imgFrame)
     {
     case 0:
         widView.setImageViewResource(R.id.topBrd, R.drawable.bblack_top);
  	     widView.setImageViewResource(R.id.leftBrd, R.drawable.bblack_left);
  	     widView.setImageViewResource(R.id.centerBrd, R.drawable.bblack_center);
  	     widView.setImageViewResource(R.id.rightBrd, R.drawable.bblack_right);
  	     widView.setImageViewResource(R.id.bottomBrd, R.drawable.bblack_bottom);
    	 break;
     case 1:
         widView.setImageViewResource(R.id.topBrd, R.drawable.wblack_top);
  	     widView.setImageViewResource(R.id.leftBrd, R.drawable.wblack_left);
  	     widView.setImageViewResource(R.id.centerBrd, R.drawable.wblack_center);
  	     widView.setImageViewResource(R.id.rightBrd, R.drawable.wblack_right);
  	     widView.setImageViewResource(R.id.bottomBrd, R.drawable.wblack_bottom);
    	 break;
     case 2:
         widView.setImageViewResource(R.id.topBrd, R.drawable.bcurve_top);
  	     widView.setImageViewResource(R.id.leftBrd, R.drawable.bcurve_left);
  	     widView.setImageViewResource(R.id.centerBrd, R.drawable.bcurve_center);
  	     widView.setImageViewResource(R.id.rightBrd, R.drawable.bcurve_right);
  	     widView.setImageViewResource(R.id.bottomBrd, R.drawable.bcurve_bottom);
    	break;
     }
 }
  
 /**
  * Holds a single Uri; getUir returns the stored value and does not read its argument.
  */
 static class uriTrans
 {
	 private Uri imgSelection;
	 public void setUir(Uri imgUri)
	 {
		 this.imgSelection = imgUri;
	 }
   
	 public Uri getUir(Uri imgUri)
	 {
		 return this.imgSelection;
	 }
} 

 /**
  * Helper over the images table. Its static buffers outlive any one instance, so a picture and
  * frame set through one instance are what saveWid on another instance inserts, within the same
  * process.
  */
 static class imgDBControl extends SQLiteOpenHelper {
    // Database variables and SQL code
    private static final String DB_NAME = "kidframe.db";
    private static final int DB_VERSION = 2;
    static final String TABLE_IMG = "images";
    static final String FIELD_IMG_HEX = "imageHex";
    /**
     * All column indexes are 0 because every query projects exactly one column through IMG_ARRAY,
     * THB_ARRAY or FRAME_ARRAY.
     */
    static final int INDEX_IMG_HEX = 0;
    static final String FIELD_THB_HEX = "thumbHex";
    static final int INDEX_THB_HEX = 0;
    static final String FIELD_WIDGET_ID = "appWidgetId";
    static final String FIELD_IMG_FRAME = "imageFrame";
    static final int INDEX_IMG_FRAME = 0;
    /**
     * PNG bytes of the full picture and of its thumbnail, filled by setImg; null until setImg
     * first runs in this process.
     */
    private static ByteArrayOutputStream imgFull = null;
    private static ByteArrayOutputStream imgThumb = null;
    /**
     * Frame style index last chosen through setFrame; starts at 0.
     */
    private static int imgFrame = 0;

    static final String[] IMG_ARRAY = new String[] {
        FIELD_IMG_HEX
    };
    
    static final String[] THB_ARRAY = new String[] {
        FIELD_THB_HEX
    };
    
    static final String[] FRAME_ARRAY = new String[] {
        FIELD_IMG_FRAME
    };
    
    imgDBControl(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // appWidgetId is the primary key, so a second insert for the same id fails.
        db.execSQL("CREATE TABLE " + TABLE_IMG + " ("
                + FIELD_WIDGET_ID + " INTEGER PRIMARY KEY,"
                + FIELD_IMG_HEX + " BLOB,"
                + FIELD_THB_HEX + " BLOB,"
                + FIELD_IMG_FRAME + " INTEGER" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
    	// The helper calls onUpgrade only for an older stored version, so any older table is
    	// dropped and rebuilt empty, losing every stored picture.
    	if(oldVersion != DB_VERSION)
    	{
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMG);
            onCreate(db);
       }
    }

    public boolean setImg(Bitmap imgBM) {
        boolean success = false;

    	try {
    			//Save Full Image
    			int size = imgBM.getWidth() * imgBM.getHeight() * 4;
    			// Starting capacity only, four bytes per pixel: 500 by 500 gives 1,000,000 bytes;
    			// the stream grows if the PNG output is larger.
    			imgFull = new ByteArrayOutputStream(size);
    			// PNG is lossless, so the quality argument of 100 is ignored.
    			imgBM.compress(Bitmap.CompressFormat.PNG, 100, imgFull);
    			imgFull.flush();
    			// Closing a ByteArrayOutputStream has no effect, so its bytes stay readable for
    			// saveWid.
    			imgFull.close();
    		} catch (SQLiteException e) {
    			Log.e(TAG, "Could not open database", e);
    		} catch (IOException e) {
    			Log.e(TAG, "Could not process image", e);
    		}
    	
    	//Resize Full Image
        int width = imgBM.getWidth();
        // A failure in the full-image step is only logged; the thumbnail step still runs and alone
        // decides the return value.
        int height = imgBM.getHeight();
        // Width and height are scaled separately to reach exactly 100 by 100: a 500 by 500 input
        // gives 0.2 on both axes, while a 400 by 200 input gives 0.25 and 0.5 and is stretched.
        int newWidth = 100;
        int newHeight = 100;

        // calculate the scale
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
		Bitmap thumbBM = Bitmap.createBitmap(imgBM, 0, 0, width,
                height, matrix, true); 

		
		try {
			//Save Thumb Image
			int size = thumbBM.getWidth() * thumbBM.getHeight() * 4;
			imgThumb = new ByteArrayOutputStream(size);
			thumbBM.compress(Bitmap.CompressFormat.PNG, 100, imgThumb);
			imgThumb.flush();
			imgThumb.close();
			success = true;
		} catch (SQLiteException e) {
			Log.e(TAG, "Could not open database", e);
		} catch (IOException e) {
			Log.e(TAG, "Could not process thumbnail", e);
		}
		
        return success;
    }

    public void setFrame(int imgFrm) {
    	// Only updates the static field; nothing reaches the database until saveWid.
    	imgFrame = imgFrm;
    }    
    
    public boolean saveWid(int appWidgetId) {
        boolean success = false;
        if (imgFull == null || imgThumb == null) {
            return success;
        }
        
        try {
            ContentValues values = new ContentValues();
            values.put(FIELD_WIDGET_ID, appWidgetId);
            // The buffers are not cleared after the insert, so a later save in the same process
            // stores the same picture unless setImg runs again.
            values.put(FIELD_IMG_HEX, imgFull.toByteArray());
            values.put(FIELD_THB_HEX, imgThumb.toByteArray());
            values.put(FIELD_IMG_FRAME,imgFrame);

			// insertOrThrow raises SQLiteConstraintException, a subclass of SQLiteException, for a
			// duplicate id, so that case also ends below as false.
			this.getWritableDatabase().insertOrThrow(TABLE_IMG, null, values);
            success = true;
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not open database", e);
        }
        return success;
    }

    public Bitmap getImg(int appWidgetId) {
        SQLiteDatabase db;
        Cursor cur = null;
        byte[] imgData;
        Bitmap imgBM = null;

        try {
            db = getReadableDatabase();
            // The id is an int, so it is formatted straight into the clause, e.g. id 7 gives
            // "appWidgetId=7".
            String selection = String.format("%s=%d", FIELD_WIDGET_ID,
                    appWidgetId);
            cur = db.query(TABLE_IMG, IMG_ARRAY, selection, null,
                    null, null, null, null);
            // No row leaves the result null; a row with a null blob is skipped below, and an
            // undecodable blob makes decodeByteArray return null.
            if (cur != null && cur.moveToFirst()) {
                imgData = cur.getBlob(INDEX_IMG_HEX);
                
                //Decode only if a blob was stored
   			 	if (imgData != null) {
                	imgBM = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                }
                
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not load the image from the database", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return imgBM;
    }
    
    public Bitmap getThb(int appWidgetId) {
        SQLiteDatabase db;
        Cursor cur = null;
        byte[] imgData;
        Bitmap imgBM = null;

        try {
            db = getReadableDatabase();
            String selection = String.format("%s=%d", FIELD_WIDGET_ID,
                    appWidgetId);
            cur = db.query(TABLE_IMG, THB_ARRAY, selection, null,
                    null, null, null, null);
            // Same lookup as getImg but on the thumbnail column, which updateWidget uses to decide
            // whether to build any views.
            if (cur != null && cur.moveToFirst()) {
                imgData = cur.getBlob(INDEX_THB_HEX);
                
                //Decode only if a blob was stored
   			 	if (imgData != null) {
                	imgBM = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                }
                
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not load the image from the database", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return imgBM;
    }    

    public int getFrame(int appWidgetId) {
        SQLiteDatabase db;
        Cursor cur = null;
        // 0 is returned when no row exists or the read fails, which loadFrame treats as the first
        // style.
        int imgFrame = 0;

        try {
            db = getReadableDatabase();
            String selection = String.format("%s=%d", FIELD_WIDGET_ID,
                    appWidgetId);
            cur = db.query(TABLE_IMG, FRAME_ARRAY, selection, null,
                    null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
            	imgFrame = cur.getInt(INDEX_IMG_FRAME);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not load the frame from the database", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return imgFrame;
    } 
    
    public void delImg(int appWidgetId) {

        try{
         SQLiteDatabase db = getWritableDatabase();
         String whereClause = String.format("%s=%d", FIELD_WIDGET_ID,
                 appWidgetId);
         db.delete(TABLE_IMG, whereClause, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not delete the photo from the database", e);
        }  
    }
}
}
