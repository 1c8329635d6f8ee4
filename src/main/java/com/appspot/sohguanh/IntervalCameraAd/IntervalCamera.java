/*
 * Lets the user set a daily window of start and end times, an interval in minutes, a folder,
 * weekdays and a repeat flag, then turns that window into one alarm per interval slot. Saving
 * checks the inputs, cancels the slots of the previously stored schedule, sets a wake-up alarm per
 * slot that starts IntervalCameraReceiver with the settings as extras, stores the schedule, and
 * broadcasts a reminder action two seconds later. Form state lives in fields filled, in order of
 * preference, from the saved instance state, the stored schedule or defaults, and
 * onSaveInstanceState writes it back. Banner ads load at creation, and a handler timer offers
 * interstitial ads limited by count and minutes.
 */
package com.appspot.sohguanh.IntervalCameraAd;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.appspot.sohguanh.IntervalCameraAd.MyDialog.DialogParameters;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class IntervalCamera extends Activity  {
	private AlarmManager m_alarmManager;
	private Button m_btnStartTime;
	private Button m_btnEndTime;
	private TextView m_lblStartTime;
	private TextView m_lblEndTime;
	private CheckBox m_chkRepeating;
	/**
	 * Times are minutes since midnight, hour*60+minute, so 14:30 is 870; they stay 0 until a
	 * picker, the saved state or the stored schedule sets them.
	 */
	private int m_startTimeInMinutes;
	private int m_endTimeInMinutes;
	/**
	 * Interval in minutes; copied from m_editIntervalX only when saving, so it can differ from
	 * what the field shows.
	 */
	private int m_intervalX;
	private EditText m_editIntervalX;
	private boolean m_repeating;
	private Button m_btnFolder;
	private TextView m_lblFolder;
	/**
	 * Request code passed to startActivityForResult for the folder picker and matched in
	 * onActivityResult.
	 */
	public static int FILE_FOLDER_REQUEST = 1;
	private String m_selectedFolder;
	private Button m_btnSave;
	private Button m_btnCancel;
	private Button m_btnExit;
	private Resources m_resources;
	private MyScrollView m_scrollview;
	private LinearLayout m_scrollLayout;
    /**
     * Ids passed to showDialog and mapped to the start and end time pickers in onCreateDialog.
     */
    private static int START_TIME_DIALOG_ID = 1;
    private static int END_TIME_DIALOG_ID = 2;
    private Handler m_handler;
    private Runnable m_runnable;
    private InterstitialAd interstitial;
    private IntervalCameraStore m_store;
    private AdView adView;
    private AdView adView2;
    /**
     * Number of interstitial ads offered so far and the wall-clock time of the last one; only
     * showInterstitialAd reads and updates them.
     */
    private int loadAdCnt;
    private long loadAdTime;
    private static int INTERSTITIAL_AD_MAX = 5; //maximum times to call
    private static int INTERSTITIAL_AD_SPAN = 15;//15mins
    /**
     * One entry per weekday, index 0 Monday to 6 Sunday, 1 for picked and 0 for not; the toggle
     * listeners write into it, and saving copies it into every alarm's extras and into the stored
     * schedule.
     */
    private int[] daysPicked;
    private ToggleButton m_btnMon;
    private ToggleButton m_btnTue;
    private ToggleButton m_btnWed;
    private ToggleButton m_btnThu;
    private ToggleButton m_btnFri;
    private ToggleButton m_btnSat;
    private ToggleButton m_btnSun;
    public static String TAG = "IntervalCamera";
    
    
    /**
     * Returns true at most INTERSTITIAL_AD_MAX times: the first call always passes, later calls
     * only once at least INTERSTITIAL_AD_SPAN whole minutes have passed since the last pass.
     * Example: first call at minute 0 passes with count 1; a call at minute 14 gives diff 14 and
     * fails; a call at minute 15 passes with count 2. After the fifth pass it always returns
     * false.
     */
    private boolean showInterstitialAd()
    {
    	boolean showAd = false;
    	if (loadAdCnt < INTERSTITIAL_AD_MAX) {
    		if (loadAdCnt == 0)
    		{
    			loadAdTime = System.currentTimeMillis();
    			loadAdCnt += 1;
    			showAd = true;
    		}
    		else
    		{
    			long currentTime = System.currentTimeMillis();
    			long diff = (currentTime - loadAdTime)/(1000*60); //get minutes
    			if (diff >= INTERSTITIAL_AD_SPAN)
    			{
    				loadAdTime = currentTime;
    				loadAdCnt += 1;
    				showAd = true;
    			}
    		}
    		
    	}
    	return showAd;
    }
    
    
    /**
     * Builds, loads and, once loaded, displays an interstitial ad; does nothing when passed false.
     */
    private void showAd(boolean showAd)
    {
    	if (showAd) {
	        // A new ad object is created on each call, and the listener below reads the field, so
	        // it refers to the most recently created one.
	        interstitial = new InterstitialAd(this);
	        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	        
	        AdRequest adRequest = new AdRequest.Builder().build();
	        interstitial.loadAd(adRequest);
	    
	        // Showing happens in onAdLoaded because loading completes asynchronously; the other
	        // callbacks do nothing.
	        interstitial.setAdListener(new AdListener() {
	            public void onAdLoaded() {
	                if (interstitial.isLoaded()) {
	                    interstitial.show();
	                }
	            }
	    
	            public void onAdFailedToLoad(int errorCode) {
	            }
	    
	            public void onAdOpened() {
	            }
	    
	            public void onAdClosed() {
	            }
	    
	            public void onAdLeftApplication() {
	            }
	        });
	    }
    }
    
    /**
     * Input filter that accepts an insertion only when every inserted character is a digit.
     */
    class MyFilter implements InputFilter { 
        public MyFilter() { 
        }
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
         	// The default "" replaces the incoming text with nothing, rejecting it; null, by the
         	// InputFilter contract, keeps the text as typed. A deletion passes an empty source,
         	// which fails the pattern and returns "", the same empty replacement, so deleting
         	// still works. Pasting "1a" is rejected whole, and any exception also ends in
         	// rejection.
         	CharSequence toReturn = "";
        	try {
	             String formattedSource = source.subSequence(start, end).toString();
	             if (formattedSource.matches("^\\d+$")) {
	            	 toReturn = null;
	             }
        	}
        	catch (IndexOutOfBoundsException e) {
   
        		//Ignore exception. Just remove the invalid character when user continue typing non-digits numbers
        	}
        	catch (NullPointerException e) { 
        		//Ignore exception. Just remove the invalid character when user continue typing non-digits numbers
        	}
        	catch (ClassCastException e) {
        		//Ignore exception. Just remove the invalid character when user continue typing non-digits numbers
        	} catch (Exception e) {
        		//Ignore exception. Just remove the invalid character when user continue typing non-digits numbers
        	}
            return toReturn; 
        }
    }
    
     
    /**
     * Builds the time picker for the id passed to showDialog, starting at the current hour and
     * minute in 12-hour mode; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
    	TimePickerDialog timePickerDialog = null;
    	if (id == START_TIME_DIALOG_ID)
    	{
    		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
	            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	            	// Example: 7:05 PM gives hourOfDay 19, so 19*60+5 = 1145 minutes, and the
	            	// label reads "1905".
	            	m_startTimeInMinutes = (hourOfDay*60) + minute;
	                m_lblStartTime.setText(String.format("%02d%02d", hourOfDay, minute));
	            }
	        };
	        
	        timePickerDialog = new TimePickerDialog (this, timeSetListener, hour, minute, false);
    	}
    	else if (id == END_TIME_DIALOG_ID)
    	{
    		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
	            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	            	m_endTimeInMinutes = (hourOfDay*60) + minute;
	                m_lblEndTime.setText(String.format("%02d%02d", hourOfDay, minute));
	            }
	        };
	        
	        timePickerDialog = new TimePickerDialog (this, timeSetListener, hour, minute, false);
    	}
        return timePickerDialog;
    }
    
    
    
    /**
     * Clears alarm store entries and posts the reminder broadcast, then cancels the slot alarms of
     * the stored schedule; with no stored schedule only the first two steps run.
     */
    private void cancelAlarmIfAny(boolean bShowDialog)
    {
    	m_store.deleteFromAlarmStore("1", null);
    	sendIntent();
    	//Delete the alarm schedule if any
    	Node node = m_store.getFromStore();
    	if (node != null)
    	{
	    	// Same slot count as saveAndSetAlarm computes, but taken from the stored schedule
	    	// rather than the form, so a form edited since the last save still targets the saved
	    	// slots.
	    	int spanInMinutes = Math.abs(node.m_startTimeInMinutes - node.m_endTimeInMinutes);
	    	if (spanInMinutes > 0 && node.m_intervalX > 0)
	    	{
		    	int rangeInterval = (spanInMinutes/node.m_intervalX);
		    	
		    	for (int i=0;i<rangeInterval;i++)
		    	{
		    		// Target, action and request code repeat those used by saveAndSetAlarm for
		    		// slot i; PendingIntent identity ignores extras, so the action string is what
		    		// tells the slots apart.
		    		Intent intent = new Intent(this, IntervalCameraReceiver.class);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		intent.setAction(String.valueOf(i));
			    	Bundle bundle = new Bundle();
			        bundle.putInt("startTime", node.m_startTimeInMinutes);
			        bundle.putInt("endTime", node.m_endTimeInMinutes);
			        bundle.putInt("intervalX", node.m_intervalX);
			        bundle.putBoolean("repeating", node.m_repeating);
			        bundle.putString("folder", node.m_folder);
			        intent.putExtras(bundle);
		    		PendingIntent pIntent = PendingIntent.getActivity(this, 192837, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    		m_alarmManager.cancel(pIntent);
		    	}
	    	}
	    	// Only reached when a schedule was stored, so with nothing stored the cancel button
	    	// shows no message.
	    	if (bShowDialog)
	    	{
		    	MyDialog myDialog = new MyDialog(this, new DialogParameters(this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.cancel_success),m_resources.getColor(R.color.solid_black)));
		    	myDialog.show();
	    	}
    	}
    }
    
    //broadcast the reminder action two seconds from now
    private void sendIntent()
    {
		Calendar cal = Calendar.getInstance();
		// Calendar is lenient by default, so seconds past 59 roll over: at 10:00:59, 59+2 = 61
		// becomes 10:01:01.
		cal.set(Calendar.SECOND, cal.get(Calendar.SECOND)+2);
		Intent intent = new Intent(IntervalCameraProvider.INTERVALREMINDER_ACTION);
	
		// FLAG_CANCEL_CURRENT with the fixed request code replaces any earlier PendingIntent for
		// this broadcast.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 192837, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		m_alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),pendingIntent);
    }
    
    //start time already reached today, so schedule from tomorrow
    private boolean scheduleNextDay()
    {
    	// Example: start 480 (08:00) and now 08:00 gives 480 <= 480, so true; equal times count as
    	// already reached.
    	boolean nextDay = false;
    	Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int currentTimeInMinutes = (hour * 60) + minute;
    	if (m_startTimeInMinutes <= currentTimeInMinutes)
    	{
    		nextDay = true;
    	}
    	return nextDay;
    }
    
    /**
     * Checks the form in order (nonzero window, end after start, nonzero interval, interval not
     * longer than the window, folder chosen) and shows the first failing error; only when all pass
     * does it cancel, schedule, store and confirm.
     */
    private void saveAndSetAlarm()
    {
    	// Zero means start equals end, and that is refused.
    	int spanInMinutes = Math.abs(m_startTimeInMinutes - m_endTimeInMinutes);
    	if (spanInMinutes == 0)
    	{
    		MyDialog myDialog = new MyDialog(this, new DialogParameters(this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.error1),m_resources.getColor(R.color.solid_black)));
	    	myDialog.show();
    	}
    	else if (m_endTimeInMinutes < m_startTimeInMinutes)
    	{
    		MyDialog myDialog = new MyDialog(this, new DialogParameters(this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.error5),m_resources.getColor(R.color.solid_black)));
	    	myDialog.show();
    	}
    	else
    	{
    		String intervalX = m_editIntervalX.getText().toString();
    		// Empty text counts as zero and is refused below; the two filters keep the text to at
    		// most two digits, so parseInt sees 0 to 99.
    		if ("".equalsIgnoreCase(intervalX))
    		{
    			m_intervalX = 0; //set back to zero
    		}
    		else
    		{
    			m_intervalX = Integer.parseInt(intervalX);
    		}
    		if (m_intervalX == 0)
    		{
	    		MyDialog myDialog = new MyDialog(this, new DialogParameters(this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.error2),m_resources.getColor(R.color.solid_black)));
		    	myDialog.show();
    		}
    		else if (m_intervalX > spanInMinutes)
    		{
	    		MyDialog myDialog = new MyDialog(this, new DialogParameters(this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.error3),m_resources.getColor(R.color.solid_black)));
		    	myDialog.show();
    		}
    		else
    		{
    			if (m_selectedFolder != null && ! "".equalsIgnoreCase(m_selectedFolder))
    			{
    				
    				// Decided once, before cancelling and scheduling, from the start time alone.
    				boolean scheduleNextDay = scheduleNextDay();
    				//cancel existing alarms first, otherwise duplicates are created
    				cancelAlarmIfAny(false);
    				
			    	// Example: 09:00 to 10:00 is 60 minutes; interval 15 gives 4 slots at 555,
			    	// 570, 585, 600, that is 09:15 to 10:00, so the start itself gets no slot.
			    	// Interval 7 gives 8 slots ending at 596, and the leftover 4 minutes are
			    	// dropped.
			    	int rangeInterval = (spanInMinutes/m_intervalX);
			    	
			    	int base = Math.min(m_startTimeInMinutes, m_endTimeInMinutes);
			    	
			    	for (int i=0;i<rangeInterval;i++)
			    	{
			    		int time = base + ((i+1)*m_intervalX); //add in base time
			    		// Slot 0 is stored with "Y" and every later slot with "N".
			    		m_store.putToAlarmStore(new AlarmNode((i == 0) ? "Y" : "N", i, time));
		    			Calendar cal = Calendar.getInstance();
		    			cal.set(Calendar.HOUR_OF_DAY, time / 60);
		    			cal.set(Calendar.MINUTE, time % 60);
		    			cal.set(Calendar.SECOND, 0);
		    			if (scheduleNextDay)
		    			{
		    				// Each slot has a fresh Calendar of today, so every slot moves to tomorrow.
		    				cal.add(Calendar.DATE, 1);
		    			}
			    		Intent intent = new Intent(this, IntervalCameraReceiver.class);
			    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		// Each slot gets its own action string, so the shared request code 192837
			    		// still yields separate PendingIntents and FLAG_CANCEL_CURRENT replaces
			    		// only the earlier intent of the same slot.
			    		intent.setAction(String.valueOf(i));
				    	Bundle bundle = new Bundle();
				        bundle.putInt("startTime", m_startTimeInMinutes);
				        bundle.putInt("endTime", m_endTimeInMinutes);
				        bundle.putInt("intervalX", m_intervalX);
				        bundle.putBoolean("repeating", m_chkRepeating.isChecked());
				        bundle.putString("folder", m_selectedFolder);
				        bundle.putInt("mon", daysPicked[0]);
				        bundle.putInt("tue", daysPicked[1]);
				        bundle.putInt("wed", daysPicked[2]);
				        bundle.putInt("thu", daysPicked[3]);
				        bundle.putInt("fri", daysPicked[4]);
				        bundle.putInt("sat", daysPicked[5]);
				        bundle.putInt("sun", daysPicked[6]);
			
				        intent.putExtras(bundle);
			    		PendingIntent pIntent = PendingIntent.getActivity(this, 192837, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			    		m_alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),pIntent);
			    	}
			    	
			    	sendIntent();
			    	
			    	// Stored after the alarms are set; cancelAlarmIfAny and init on the next
			    	// launch read it back.
			    	m_store.putToStore(new Node(m_startTimeInMinutes,m_endTimeInMinutes,m_intervalX,m_chkRepeating.isChecked(), m_selectedFolder, daysPicked[0],daysPicked[1],daysPicked[2],daysPicked[3],daysPicked[4],daysPicked[5],daysPicked[6]));
			    	
			    	if (scheduleNextDay)
			    	{
			    		MyDialog myDialog = new MyDialog(this, new DialogParameters(this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.save_success2),m_resources.getColor(R.color.solid_black)));
				    	myDialog.show();
			    	}
			    	else
			    	{
			    		MyDialog myDialog = new MyDialog(this, new DialogParameters(this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.save_success),m_resources.getColor(R.color.solid_black)));
				    	myDialog.show();
			    	}
    			}
    			else
    			{
		    		MyDialog myDialog = new MyDialog(this, new DialogParameters(this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.error4),m_resources.getColor(R.color.solid_black)));
			    	myDialog.show();
    			}
    		}
    				
    	}
    }
    
    /**
     * Must run after setContentView, since every view is looked up by id. It wires each control,
     * fills the form and starts the ads and the interstitial timer.
     */
    private void init(Bundle savedInstanceState) {
    	m_resources = this.getResources();
    	m_alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
    	m_store = new IntervalCameraStore(getSharedPreferences(IntervalCamera.TAG,MODE_PRIVATE),this);
    	
    	Node node = m_store.getFromStore();
    	
    	m_scrollview = (MyScrollView) findViewById(R.id.scrollView);
    	
    	// Landscape passes 65 and other orientations pass 70 to the scroll view.
    	int orientation = m_resources.getConfiguration().orientation;
    	if (orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
    		m_scrollview.setDisplayMetrics(getWindowManager().getDefaultDisplay(),65);
    	}
    	else
    	{
    		m_scrollview.setDisplayMetrics(getWindowManager().getDefaultDisplay(),70);
    	}
    	
    	//Start time
		m_btnStartTime = (Button) findViewById(R.id.btnStartTime);
		m_btnStartTime.setOnClickListener(new OnClickListener() {    
            public void onClick(View v) {
            	IntervalCamera.this.showDialog(START_TIME_DIALOG_ID);	
            }
        });
		
		m_lblStartTime = (TextView) findViewById(R.id.txtStartTime);
		// Saved instance state wins over the stored schedule; with neither, the field keeps its
		// default and the label keeps its layout text. The same order applies to each field below.
		if (savedInstanceState != null)
		{
			m_startTimeInMinutes = savedInstanceState.getInt("startTime");
			m_lblStartTime.setText(String.format("%02d%02d", m_startTimeInMinutes / 60,m_startTimeInMinutes % 60));
		}
		else if (node != null)
		{
			m_startTimeInMinutes = node.m_startTimeInMinutes;
			m_lblStartTime.setText(String.format("%02d%02d", m_startTimeInMinutes / 60,m_startTimeInMinutes % 60));
		}
		
		//End time
		m_btnEndTime = (Button) findViewById(R.id.btnEndTime);
		m_btnEndTime.setOnClickListener(new OnClickListener() {    
            public void onClick(View v) {
            	IntervalCamera.this.showDialog(END_TIME_DIALOG_ID);
            }
        });
		
		m_lblEndTime = (TextView) findViewById(R.id.txtEndTime);
		if (savedInstanceState != null)
		{
			m_endTimeInMinutes = savedInstanceState.getInt("endTime");
			m_lblEndTime.setText(String.format("%02d%02d", m_endTimeInMinutes / 60,m_endTimeInMinutes % 60));
		}
		else if (node != null)
		{
			m_endTimeInMinutes = node.m_endTimeInMinutes;
			m_lblEndTime.setText(String.format("%02d%02d", m_endTimeInMinutes / 60,m_endTimeInMinutes % 60));
		}
		
		//Interval X time
		m_editIntervalX = (EditText) findViewById(R.id.txtIntervalX);
		// Digits only, at most two characters.
		m_editIntervalX.setFilters(new InputFilter[]{ new MyFilter(), new InputFilter.LengthFilter(2) }); 
			
		if (savedInstanceState != null)
		{
			m_intervalX = savedInstanceState.getInt("intervalX");
			m_editIntervalX.setText(String.valueOf(m_intervalX), TextView.BufferType.EDITABLE);
		}
		else if (node != null)
		{
			m_intervalX = node.m_intervalX;
			m_editIntervalX.setText(String.valueOf(m_intervalX), TextView.BufferType.EDITABLE);
		}
		
		//Repeating
		m_chkRepeating = (CheckBox) findViewById(R.id.chkRepeating);
		if (savedInstanceState != null)
		{
			m_repeating = savedInstanceState.getBoolean("repeating");
			m_chkRepeating.setChecked(m_repeating);
		}
		else if (node != null)
		{
			m_repeating = node.m_repeating;
			m_chkRepeating.setChecked(m_repeating);
		}
		
		//Picking Folder
		m_btnFolder = (Button) findViewById(R.id.btnFolder);
		// Opens the folder picker with an empty starting folder and mode 1; the choice returns
		// through onActivityResult.
		m_btnFolder.setOnClickListener(new OnClickListener() {    
            public void onClick(View v) {
            	Intent intent = new Intent();
            	intent.setClass(IntervalCamera.this, IntervalCameraFolder.class);
            	intent.putExtra("fileFolder", "");
            	intent.putExtra("fileMode", 1);
            	startActivityForResult(intent, FILE_FOLDER_REQUEST);
            }
        });
		m_lblFolder = (TextView) findViewById(R.id.txtFolder);
		if (savedInstanceState != null)
		{
			m_selectedFolder = savedInstanceState.getString("folder");
			m_lblFolder.setText(m_selectedFolder);
		}
		else if (node != null)
		{
			m_selectedFolder = node.m_folder;
			m_lblFolder.setText(m_selectedFolder);
		}
		
		//Save button
		m_btnSave = (Button) findViewById(R.id.btnSave);
		m_btnSave.setOnClickListener(new OnClickListener() {    
            public void onClick(View v) {
            	saveAndSetAlarm();
            }
        });
		
		//Cancel button
		m_btnCancel = (Button) findViewById(R.id.btnCancel);
		m_btnCancel.setOnClickListener(new OnClickListener() {    
            public void onClick(View v) {
            	cancelAlarmIfAny(true);
            }
        });
		
		//Exit button
		m_btnExit = (Button) findViewById(R.id.btnExit);
		m_btnExit.setOnClickListener(new OnClickListener() {    
            public void onClick(View v) {
            	finish();
            }
        });
		
		// A saved state without the array falls back to all days picked, the same default as a
		// first launch.
		if (savedInstanceState != null) {
			int[] daysPickedTemp = savedInstanceState.getIntArray("daysPicked");
			if (daysPickedTemp != null) {
				daysPicked = daysPickedTemp;
			}
			else {
				daysPicked = new int[]{1, 1, 1, 1, 1, 1, 1}; //M T W T F S S
			}
		}
		else if (node != null) {
			daysPicked = new int[]{node.m_mon, node.m_tue, node.m_wed, node.m_thu, node.m_fri, node.m_sat, node.m_sun};
		}
		else {
			daysPicked = new int[]{1, 1, 1, 1, 1, 1, 1}; //M T W T F S S
		}
		
		m_btnMon = (ToggleButton) findViewById(R.id.btnMon);
		// setChecked runs before the listener is attached, so restoring the state does not trigger
		// it; the same holds for each day below.
		if (daysPicked[0] == 1) {
			m_btnMon.setChecked(true);
		}
		m_btnMon.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
                if(isChecked){
                	daysPicked[0] = 1;
                }else{
                	daysPicked[0] = 0;
                }            
            }});
		

		m_btnTue = (ToggleButton) findViewById(R.id.btnTue);
		if (daysPicked[1] == 1) {
			m_btnTue.setChecked(true);
		}
		m_btnTue.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
                if(isChecked){
                	daysPicked[1] = 1;
                }else{
                	daysPicked[1] = 0;
                }            
            }});
		
		m_btnWed = (ToggleButton) findViewById(R.id.btnWed);
		if (daysPicked[2] == 1) {
			m_btnWed.setChecked(true);
		}
		m_btnWed.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
                if(isChecked){
                	daysPicked[2] = 1;
                }else{
                	daysPicked[2] = 0;
                }            
            }});
		
		m_btnThu = (ToggleButton) findViewById(R.id.btnThu);
		if (daysPicked[3] == 1) {
			m_btnThu.setChecked(true);
		}
		m_btnThu.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
                if(isChecked){
                	daysPicked[3] = 1;
                }else{
                	daysPicked[3] = 0;
                }            
            }});
		
		m_btnFri = (ToggleButton) findViewById(R.id.btnFri);
		if (daysPicked[4] == 1) {
			m_btnFri.setChecked(true);
		}
		m_btnFri.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
                if(isChecked){
                	daysPicked[4] = 1;
                }else{
                	daysPicked[4] = 0;
                }            
            }});
		
		m_btnSat = (ToggleButton) findViewById(R.id.btnSat);
		if (daysPicked[5] == 1) {
			m_btnSat.setChecked(true);
		}
		m_btnSat.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
                if(isChecked){
                	daysPicked[5] = 1;
                }else{
                	daysPicked[5] = 0;
                }            
            }});
		
		m_btnSun = (ToggleButton) findViewById(R.id.btnSun);
		if (daysPicked[6] == 1) {
			m_btnSun.setChecked(true);
		}
		m_btnSun.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
                if(isChecked){
                	daysPicked[6] = 1;
                }else{
                	daysPicked[6] = 0;
                }            
            }});
		
		
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		adView = (AdView) this.findViewById(R.id.adView);
	    adView.loadAd(new AdRequest.Builder().build());
	    adView2 = (AdView) this.findViewById(R.id.adView2);
	    adView2.loadAd(new AdRequest.Builder().build());
	    
	    // The runnable reschedules itself, so m_handler and m_runnable are kept to remove it in
	    // onDestroy.
	    m_handler = new Handler();
	    m_runnable = new Runnable() {
        	public void run() {
        		try {
        			showAd(showInterstitialAd());
        			if (loadAdCnt < INTERSTITIAL_AD_MAX) {
        				// Re-posts every INTERSTITIAL_AD_SPAN minutes while the cap is not
        				// reached; once loadAdCnt reaches INTERSTITIAL_AD_MAX the chain stops.
        				m_handler.postDelayed(this, 60000*INTERSTITIAL_AD_SPAN);
        			}
        		}
        		catch (NullPointerException e) {
        			//do nothing
        		}
        	}
    	};
    	// First attempt 30 seconds after creation.
    	m_handler.postDelayed(m_runnable, 30000);
    }
    
    
	
	/**
	 * Reads the folder array returned by the picker; the result code is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Result of the folder picker
		if (requestCode == FILE_FOLDER_REQUEST) {
			
			if (data != null) {
				// Get the return array from Intent
				String[] aryFileInputFolder = data.getStringArrayExtra("fileFolder");
				
				if (aryFileInputFolder != null) {
					StringBuffer result = new StringBuffer();
					// With several entries, the label lists all of them, one per line through the
					// rendered <br>, but only the last one is kept as the folder used for saving.
					for (String i : aryFileInputFolder)
					{
						result.append(i+"<br>");
						m_selectedFolder = i;
					}
					m_lblFolder.setText(Html.fromHtml(result.toString()));
				} else {
					if (aryFileInputFolder != null) {
						if (aryFileInputFolder.length > 0) {
						}
					}
					// A missing array clears the label but leaves m_selectedFolder unchanged.
					m_lblFolder.setText("");
				}
			}
		}
	}
    
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        init(savedInstanceState);
    }
    
    /**
     * Keys here match those read back in init; the repeat flag is taken from the checkbox, the
     * interval from the field last parsed when saving.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      savedInstanceState.putInt("startTime", m_startTimeInMinutes);
      savedInstanceState.putInt("endTime", m_endTimeInMinutes);
      savedInstanceState.putInt("intervalX", m_intervalX);
      savedInstanceState.putBoolean("repeating", m_chkRepeating.isChecked());
      savedInstanceState.putString("folder", m_selectedFolder);
      savedInstanceState.putIntArray("daysPicked", daysPicked);
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    @Override
	public void onStop() 
    {
		super.onStop();
	}
    
    @Override
    public void onPause() {
    	adView.pause();
    	adView2.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
        adView2.resume();
    }
    
    @Override
    public void onDestroy() {
    	// Removing the pending runnable stops the ad timer from firing after the activity is gone.
    	m_handler.removeCallbacks(m_runnable);
    	adView.destroy();
    	adView2.destroy();
        super.onDestroy();
        // The store is closed last, after the superclass teardown.
        m_store.close();
    }
   
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean supRetVal = super.onCreateOptionsMenu(menu);
        // Item ids 0 and 1 are matched in onOptionsItemSelected.
        menu.add(0,0,0,m_resources.getString(R.string.about));
        menu.add(0,1,0,m_resources.getString(R.string.exit));
        return supRetVal;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned whatever item was picked.
        boolean supRetVal = super.onOptionsItemSelected(item);
        if (item.getItemId() == 0) {
	    	MyDialog myDialog = new MyDialog(this, new DialogParameters(this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.aboutMsg),m_resources.getColor(R.color.solid_black)));
	    	myDialog.show();
        }
        else if (item.getItemId() == 1) {
        	finish();
        }
        return supRetVal;
    }
    
}
