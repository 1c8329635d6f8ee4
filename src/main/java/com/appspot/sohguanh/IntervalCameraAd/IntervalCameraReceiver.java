/*
 * Activity started by an alarm that takes one camera picture on the days enabled in its extras,
 * saves it as a JPEG and then re-arms the schedule. init reads the settings from saved state or
 * from the launching intent, checks today's day flag, and only when it passes wakes the device and
 * registers for surface callbacks. surfaceCreated sets up the camera and takes the picture, and
 * the picture callback writes the file and finishes the activity. When the surface is destroyed,
 * the wake lock is released and cleanUp updates the alarm table, sends a broadcast and, when
 * repeating, sets the same iteration again for the next day. The intent action holds the iteration
 * number, which sendNextIntent parses as an int.
 */
package com.appspot.sohguanh.IntervalCameraAd;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class IntervalCameraReceiver extends Activity implements SurfaceHolder.Callback {

	private static String TAG = "IntervalCameraReceiver";

	private String m_whichIteration; // initialize to null as we will use this as the ACTION
	/**
	 * Set by setOrientation from the display size; decides the camera rotation and whether
	 * writePicture rotates and re-saves the file.
	 */
	private int m_orientation;
	/**
	 * Minutes since midnight: sendNextIntent splits a value such as 570 into hour 570 / 60 = 9 and
	 * minute 570 % 60 = 30.
	 */
	private int m_startTimeInMinutes;
	private int m_endTimeInMinutes;
	/**
	 * Minutes added per iteration when the next day's alarm time is computed.
	 */
	private int m_intervalX;
	private boolean m_repeating;
	private String m_selectedFolder;
	private String m_selectedFilenameSuffix;
	private String m_selectedFilename; // full file name
	private IntervalCameraStore m_store;
	private DisplayMetrics m_metrics;
	private Display m_display;
	private AsyncTask<Void, Void, Void> m_task;
	private PowerManager.WakeLock m_wakeLock;
	private KeyguardManager.KeyguardLock m_keyguardLock;
	private Resources m_resources;
	private Camera m_camera;
	private AlarmManager m_alarmManager;
	/**
	 * Day flags, where 0 skips that weekday; when the intent lacks a flag it defaults to 1
	 * (enabled).
	 */
	private int m_mon;
	private int m_tue;
	private int m_wed;
	private int m_thu;
	private int m_fri;
	private int m_sat;
	private int m_sun;

	private void setOrientation() {
		// determine which orientation we are using
		m_display = getWindowManager().getDefaultDisplay();
		m_metrics = new DisplayMetrics();
		m_display.getMetrics(m_metrics);
		// A square display (width equal to height) falls to the else branch and counts as
		// landscape.
		if (m_display.getWidth() < m_display.getHeight()) {
			m_orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			m_orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
	}	
	
	
	/* Checks if external storage is available for read and write */
	private boolean canGetExternalStorageWrite() {
	    // Returns true only for MEDIA_MOUNTED; read-only media and every other state give false.
	    String state = Environment.getExternalStorageState();
	    boolean retnCode;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	retnCode =  true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        retnCode = false; 
	    } else {
	    	retnCode = false;
	    }  	
		return retnCode;
	}

	private Bitmap getBitmap(File picture, boolean rotate) { 
    	Uri uri_pic = Uri.fromFile(picture);
    	Bitmap bm = null;	
	     try {
	    	 // Decode image size
	         BitmapFactory.Options opt = new BitmapFactory.Options();
	         // First pass reads only the size into opt, so no pixels are allocated.
	         opt.inJustDecodeBounds = true;
	         InputStream in = getContentResolver().openInputStream(uri_pic);
	         BitmapFactory.decodeStream(in, null, opt);
	         in.close();
	
	         // halve the picture when it is larger than the screen
	         if (opt.outWidth <= getWindowManager().getDefaultDisplay().getWidth()
	        		 && opt.outHeight <= getWindowManager().getDefaultDisplay().getHeight()) {
	        	 opt.inSampleSize = 1;
	         } else {
	        	 opt.inSampleSize = 2;
	         }
	         opt.inJustDecodeBounds = false;
	         in = getContentResolver().openInputStream(uri_pic);
	         Bitmap bitmapOrg = BitmapFactory.decodeStream(in, null, opt);
	         in.close();
	         int width = bitmapOrg.getWidth();
	         int height = bitmapOrg.getHeight();	             
	         Matrix matrix = new Matrix();	             
	         // Without rotation the identity matrix still makes a scaled copy; with postRotate(90)
	         // the result has width and height swapped. On an IOException the method returns null.
	         if (!rotate) {
	     		 bm = Bitmap.createBitmap (bitmapOrg, 0, 0, width, height, matrix, true);
	         } else {	
	     		 matrix.postRotate(90); 
	     		 bm = Bitmap.createBitmap (bitmapOrg, 0, 0, width, height, matrix, true);
	         }
	      } catch (IOException e) {
	      }	
	      return bm;
	}
	
	private void writePicture(byte[] data) {	
		// Nothing is written when storage isn't writable or the camera gave no bytes. The target
		// path was built in init from the folder and a timestamp.
		if (canGetExternalStorageWrite() && data != null && data.length != 0) {
			File filemediastorage = new File(m_selectedFilename);			
			try {
			 // The camera's JPEG bytes are written unchanged first, so the EXIF orientation can be
			 // read back from the file.
			 FileOutputStream fos = new FileOutputStream(filemediastorage);
			 try {
			 	fos.write(data);				
			 } finally {
			 	fos.close();
			 }
			 boolean needReSave = false;
			 // so picture is always saved in right direction
			 ExifInterface exif = new ExifInterface(filemediastorage.getAbsolutePath());
			 String strOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			 // A landscape display, a missing orientation tag or ROTATE_90 skips the re-save; any
			 // other value triggers a decode, a 90 degree rotation and a JPEG re-save over the same file.
			 if (m_orientation != Configuration.ORIENTATION_PORTRAIT || strOrientation == null || strOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
				 // so if already rotated, do not rotate and immediately save
				 needReSave = false;
			 } else {
				 // if not rotated, then rotate and resave
				 needReSave = true;
			 }
			 if (needReSave) {
				 // The re-save decodes, possibly at half size, turns the picture 90 degrees and
				 // writes a new JPEG at quality 100 over the original file; when decoding fails
				 // the original bytes stay.
				 Bitmap bm = getBitmap(filemediastorage, true); // rotate picture and re-save it
				 if (bm != null) {
				 	fos = new FileOutputStream(filemediastorage);	
				 	try {
				 		bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				 	} finally {
				 		fos.close();
				 	}
				 }
			 }
             // The media scan makes the new picture visible to gallery apps; before KitKat this is
             // a broadcast, from KitKat on a MediaScannerConnection call whose completion listener
             // does nothing. An I/O failure above skips the scan.
             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // pre-KitKat
            	 sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(filemediastorage)));
             } else { // KitKat and onwards                 
            	 MediaScannerConnection.scanFile(this, new String[] { filemediastorage.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                                 @Override
                                 public void onScanCompleted(String path, Uri uri) {
                                 }
             	});
             }
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    // The camera is opened only once per activity; a second surfaceCreated just finishes.
	    if (m_camera == null) {
		    try {
		        m_camera = Camera.open();
		        Camera.Parameters p = m_camera.getParameters();		        
				 // Flash is forced on when the device lists FLASH_MODE_ON.
				 List<String> flashModes = p.getSupportedFlashModes();	
				 Iterator<String> itr;
				 if (flashModes != null) { // null when the camera has no flash
					 itr = flashModes.iterator();
					 while (itr.hasNext()) {
						 String flash = itr.next();
						 if (Camera.Parameters.FLASH_MODE_ON.equalsIgnoreCase(flash)) {
							 p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
							 break;
						 }
					 }
				 }
				   
				List<String> focusModes = p.getSupportedFocusModes();
				itr = focusModes.iterator();
				while (itr.hasNext()) {
					 String focus = itr.next();
					 if (Camera.Parameters.FOCUS_MODE_AUTO.equalsIgnoreCase(focus)) {
						 p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						 break;
					 }
				}
				
				// Takes whichever of the two night scene modes comes first in the supported list.
				List<String> scenes = p.getSupportedSceneModes();
				if (scenes != null) { // null when scene modes are not supported
					itr = scenes.iterator();
					while (itr.hasNext()) {
						 String scene = itr.next();
						 if (Camera.Parameters.SCENE_MODE_NIGHT.equalsIgnoreCase(scene)) {
							 p.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
							 break;
						 }
						 if (Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT.equalsIgnoreCase(scene)) {
							 p.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
							 break;
						 }	                    	
					}
				}
		        p.setJpegQuality(100); // as max as possible

		        // For portrait the camera is asked to rotate the JPEG or tag it in EXIF, which is
		        // why writePicture checks the orientation tag.
		        if (m_orientation == Configuration.ORIENTATION_PORTRAIT) { 
		        	p.setRotation(90);
		        }
		        
		        m_camera.setParameters(p);
		        m_camera.setPreviewDisplay(holder);		     
		        m_camera.startPreview();
			    // Gives the preview two seconds to run (focus and exposure) before the capture;
			    // this call blocks until then.
			    Thread.sleep(2000);
			    // Only the JPEG callback is given. Writing and finish() happen there, so the
			    // surface is destroyed after the file is saved.
			    m_camera.takePicture(null, null, null, new Camera.PictureCallback() {	
			    	@Override
			    	public void onPictureTaken(byte[] data, Camera camera) {			    		
			    		writePicture(data);
			    		finish();
			    	}
			    });		
		    } catch (InterruptedException e) {	
		    	System.out.println("camera error:" + e.getMessage());  
		    	finish();
			} catch (IOException e) {
		    	System.out.println("camera error:" + e.getMessage());  
				finish();
			} catch (RuntimeException e) { // a bad parameter or state, or the camera held by another app
		    	System.out.println("camera error:" + e.getMessage());  
				finish();
			}
	    } else {
	    	finish();
	    }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The wake lock is set in wakeUp, which init calls before adding this callback, so it is
		// present whenever this runs.
		m_wakeLock.release();
		// Rescheduling happens also when the camera could not be opened; cleanUp releases it if it was.
		cleanUp();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

	private void wakeUp() {
	    // The keyguard is turned off so the preview can run over the lock screen; onDestroy turns
	    // it back on.
	    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	    m_keyguardLock = km.newKeyguardLock(TAG);
	    m_keyguardLock.disableKeyguard();
	    
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // Keeps the screen on and bright during the capture; ON_AFTER_RELEASE lets it stay lit for
	    // a moment after release.
	    m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
	    m_wakeLock.acquire();
	}
	
	private void sendNextIntent() {
		// Example: itn = 2 deletes the active row for iteration 2 and marks iteration 3 as next
		// active. Only NEXT_ACTIVE is updated, so the 0 in the new AlarmNode is not stored.
		int itn = Integer.parseInt(m_whichIteration);

    	// remove the alarm of this iteration
	    m_store.deleteFromAlarmStore("next_active='Y' and iteration=" +itn,
	    		    			     null);
	    // mark the alarm of the next iteration as the next active one
	    m_store.updateToAlarmStore(new AlarmNode("Y", itn+1, 0),
	    						   "next_active='N' and iteration=" + (itn+1),
	    						   null);
		sendIntent();
		
    	if (m_repeating) {
			// Example: start 480, end 600, interval 30 and itn 2 give 480 + 30 * 3 = 570, so the
			// alarm is set for 09:30 tomorrow. Totals of 1440 or more give an hour of 24 or more,
			// which the lenient Calendar rolls into the day after.
			int minimumTime = Math.min(m_startTimeInMinutes, m_endTimeInMinutes);
			int scheduledTime = minimumTime + m_intervalX * (Integer.parseInt(m_whichIteration)+1); // next iteration, starts with 0
			
        	String str_next_active = "N";
        	// Only iteration 0's new row is stored as next active; the rows for other iterations
        	// are stored as inactive.
        	if (itn == 0) str_next_active = "Y";
			
			m_store.putToAlarmStore(new AlarmNode(str_next_active, itn, scheduledTime));
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 1);
			cal.set(Calendar.HOUR_OF_DAY, scheduledTime / 60);
			cal.set(Calendar.MINUTE, scheduledTime % 60);
			cal.set(Calendar.SECOND, 0);
			Intent intent = new Intent(this, IntervalCameraReceiver.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The same action is reused, so the alarm tomorrow starts this activity for the same
			// iteration number.
			intent.setAction(m_whichIteration);
	        Bundle bundle = new Bundle();
	        bundle.putInt("startTime", m_startTimeInMinutes);
	        bundle.putInt("endTime", m_endTimeInMinutes);
	        bundle.putInt("intervalX", m_intervalX);
	        bundle.putBoolean("repeating", m_repeating);
	        bundle.putString("folder", m_selectedFolder);
	        bundle.putInt("mon", m_mon);
	        bundle.putInt("tue", m_tue);
	        bundle.putInt("wed", m_wed);
	        bundle.putInt("thu", m_thu);
	        bundle.putInt("fri", m_fri);
	        bundle.putInt("sat", m_sat);
	        bundle.putInt("sun", m_sun);
			intent.putExtras(bundle);
		    // all alarms share the same request code
		    PendingIntent sender = PendingIntent.getActivity(this, 192837, intent, PendingIntent.FLAG_CANCEL_CURRENT);	
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);							
    	}   
    
    	// The store is closed here, so both callers, cleanUp and the skip-day path in init, must
    	// not use it afterwards.
    	m_store.close();
	}
	
	
	private void cleanUp() {
		// Scheduling runs first and the camera is released after it; m_camera stays null when
		// opening failed.
		sendNextIntent();
		if (m_camera != null) {	            
            m_camera.stopPreview();
            m_camera.release();
        }		
	}

	private void sendIntent() {
		// scheduled 2 seconds from now so that there is a window for this process (IntervalCameraReceiver) to clean itself up first
		Calendar cal = Calendar.getInstance();
		// Setting SECOND past 59 rolls over, e.g. second 59 becomes 61, that is second 1 of the
		// next minute.
		cal.set(Calendar.SECOND, cal.get(Calendar.SECOND)+2);
		Intent intent = new Intent(IntervalCameraProvider.INTERVALREMINDER_ACTION);
	    // all alarms share the same request code
	    PendingIntent sender = PendingIntent.getBroadcast(this, 192837, intent, PendingIntent.FLAG_CANCEL_CURRENT);	
	    m_alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
	}
	
	private void init(Bundle savedInstanceState) {
        // Both the alarm manager and the store are created before the day check, because the skip
        // path calls sendNextIntent, which needs both.
        m_alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	    m_store = new IntervalCameraStore(getSharedPreferences(IntervalCamera.TAG, MODE_PRIVATE), this); 

	    // On recreation the values come from saved state, so the day-of-week check is skipped.
	    if (savedInstanceState != null) {
        	m_whichIteration    = savedInstanceState.getString("whichIteration");
        	// The saved file name is restored, so a recreated activity writes to the same path it
        	// chose at first.
        	m_selectedFilename  = savedInstanceState.getString("filename");
       		m_startTimeInMinutes= savedInstanceState.getInt("startTime");
    		m_endTimeInMinutes	= savedInstanceState.getInt("endTime");
        	m_intervalX			= savedInstanceState.getInt("intervalX");
            m_repeating			= savedInstanceState.getBoolean("repeating");
            m_selectedFolder    = savedInstanceState.getString("folder");
            m_mon				= savedInstanceState.getInt("mon");
            m_tue				= savedInstanceState.getInt("tue");
            m_wed				= savedInstanceState.getInt("wed");
            m_thu				= savedInstanceState.getInt("thu");
            m_fri				= savedInstanceState.getInt("fri");
            m_sat				= savedInstanceState.getInt("sat");
            m_sun				= savedInstanceState.getInt("sun");
        } else {   
	        Intent intent = getIntent();
	        m_whichIteration = intent.getAction();
	        
	        Bundle bundle = intent.getExtras();
       		m_startTimeInMinutes= bundle.getInt("startTime", 0);
    		m_endTimeInMinutes 	= bundle.getInt("endTime", 0);
        	m_intervalX			= bundle.getInt("intervalX", 0);
            m_repeating			= bundle.getBoolean("repeating", false);
            m_selectedFolder    = bundle.getString("folder");
            // The file name is the folder, a separator and the current time formatted as
            // yyyyMMdd-HHmmss, plus .jpg.
            SimpleDateFormat    formatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
            m_selectedFilenameSuffix = formatter.format(Calendar.getInstance().getTime()) + ".jpg";
            m_selectedFilename  = m_selectedFolder + File.separator + formatter.format(Calendar.getInstance().getTime()) + ".jpg";
            m_mon				= bundle.getInt("mon", 1);
            m_tue				= bundle.getInt("tue", 1);
            m_wed				= bundle.getInt("wed", 1);
            m_thu				= bundle.getInt("thu", 1);
            m_fri				= bundle.getInt("fri", 1);
            m_sat				= bundle.getInt("sat", 1);
            m_sun				= bundle.getInt("sun", 1);
            
            boolean yesAlert = true;
			Calendar c = Calendar.getInstance();
			// DAY_OF_WEEK is matched to its day flag; a flag of 0 cancels today's picture.
			int i = c.get(Calendar.DAY_OF_WEEK);
			if (i == Calendar.MONDAY)    { if (m_mon == 0) { yesAlert = false; } } 
			else if (i == Calendar.TUESDAY)   { if (m_tue == 0) { yesAlert = false; } } 
			else if (i == Calendar.WEDNESDAY) { if (m_wed == 0) { yesAlert = false; } } 
			else if (i == Calendar.THURSDAY)  { if (m_thu == 0) { yesAlert = false; } } 
			else if (i == Calendar.FRIDAY)    { if (m_fri == 0) { yesAlert = false; } } 
			else if (i == Calendar.SATURDAY)  { if (m_sat == 0) { yesAlert = false; } } 
			else if (i == Calendar.SUNDAY)    { if (m_sun == 0) { yesAlert = false; } } 
			if (!yesAlert) {
		        System.out.println("No alert for i: " + i);
				// if repeating, need to reset the alarms for next day
			    if (m_repeating) {
			        System.out.println("No alert for i: " + i + " and schedule next alarm");
			    	// On a skipped day the next-day alarm and the alarm table are still updated,
			    	// so a repeating schedule goes on.
			    	sendNextIntent();
			    }
			    finish();
			    // Returning before wakeUp and the surface setup means no wake lock is taken and no
			    // camera callbacks happen.
			    return;
			} else {
		        System.out.println("Yes alert for i: " + i);
			}
        }
	    
        m_resources = getResources();
		setOrientation();
        
        wakeUp();

	    SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
	    SurfaceHolder holder = surface.getHolder();
	    holder.setKeepScreenOn(true);
	    holder.addCallback(this);
	    // Push buffers are what the camera preview needs on older Android versions; later versions
	    // ignore this setting.
	    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    holder.setSizeFromLayout();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.camera);
	    init(savedInstanceState);	        
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys here must match the ones init reads back when savedInstanceState is not null.
		outState.putString("whichIteration"	, m_whichIteration);
		outState.putString("filename"		, m_selectedFilename);
	    outState.putInt	("startTime"		, m_startTimeInMinutes);
	    outState.putInt	("endTime"			, m_endTimeInMinutes);
	    outState.putInt	("intervalX"		, m_intervalX);
	    outState.putBoolean	("repeating"	, m_repeating);
	    outState.putString	("folder"		, m_selectedFolder);
	    outState.putInt("mon"				, m_mon);
	    outState.putInt("tue"				, m_tue);
	    outState.putInt("wed"				, m_wed);
	    outState.putInt("thu"				, m_thu);
	    outState.putInt("fri"				, m_fri);
	    outState.putInt("sat"				, m_sat);
	    outState.putInt("sun"				, m_sun);
	}

	@Override
    public void onStart() {
        super.onStart();
    }

	@Override
    public void onStop() {
        super.onStop();
    }
    
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Checked for null because a skipped day finishes before wakeUp creates the keyguard lock.
	    if (m_keyguardLock != null) m_keyguardLock.reenableKeyguard();
    }
	
}
