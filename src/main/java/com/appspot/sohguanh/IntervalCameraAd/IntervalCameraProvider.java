package com.appspot.sohguanh.IntervalCameraAd;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Html;
import android.util.SparseIntArray;
import android.widget.RemoteViews;

/**
 * App widget provider that shows the next alarm on the home screen
 */
public class IntervalCameraProvider extends AppWidgetProvider {
	/**
	 * Attribute to store singleton instance of IntervalCameraStore
	 */
	private static IntervalCameraStore m_store;
	/**
	 * Attribute to store all appWidgetIDs
	 */
    private static SparseIntArray m_appWidIds;
    /**
     * constant to represent IntervalCamera action. Please note, this action will trigger this Receiver
     */
    public static String INTERVALREMINDER_ACTION = "com.example.IntervalCameraAd.INTERVALCAMERA_ACTION";
    
    /**
     * Method that instantiate a singleton instance of this IntervalCameraStore class
     * 
     * @param context
     * @return instance of IntervalCameraStore
     */
    public IntervalCameraStore getStore(Context context){
    	if (m_store==null|| m_store.isOpen()==false){
    		// The store is reopened whenever it was closed, e.g. after onDisabled.
    		m_store = new IntervalCameraStore(context.getSharedPreferences(IntervalCamera.TAG,Context.MODE_PRIVATE),context);
    	}
    	return m_store;
    }
    
    /**
     * Method to get the singleton instance of the SparseIntArray
     * @return instance of SparseIntArray
     */
    public SparseIntArray getAppWidgetIDs(){
    	// The static map keeps index-to-widget-id pairs across calls only while the process lives.
    	if (this.m_appWidIds == null){
    		m_appWidIds = new SparseIntArray();
    	}
    	return m_appWidIds;
    }
    
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}
	
	@Override
	public void onEnabled(Context context) {
        m_store = this.getStore(context);
		m_appWidIds = this.getAppWidgetIDs();
	}

	@Override
	public void onDisabled(Context context) {
		int size = 0;
		if ( m_appWidIds != null ){
			size = m_appWidIds.size();
			if ( size > 0 ){
		        m_store = this.getStore(context);
				//if this is the last instance of the widget in homescreen delete all record in the app_widget table
				m_store.deleteFromAppWidget("1", null);
			}
			// Clearing is needed so a later enable does not reuse stale widget ids.
			m_appWidIds.clear();
		}
		if ( m_store!=null ){
			m_store.close();			
		}			
	}

	@Override
	public void onReceive(Context context, Intent intent){
		String action = null;
		if(intent!=null){ action=intent.getAction(); }
		if(action!=null){
        	if(action.equalsIgnoreCase(INTERVALREMINDER_ACTION)){
		    	// After a process restart the static map is null, so widget ids are reloaded from
		    	// the table; the value is read from column 1.
		    	if (m_appWidIds==null){
	    			m_appWidIds = new SparseIntArray();
	    			m_store = this.getStore(context);
	    			Cursor cursor = m_store.getFromAppWidget(null, null, null);
	    			int counter = 0;
	    			cursor.moveToFirst();
	    			while ( !cursor.isAfterLast() ){
	    				m_appWidIds.put(counter, cursor.getInt(1));
	    				counter++;
	    				cursor.moveToNext();
	    			}
					cursor.close();
	    		}
	    		int size = m_appWidIds.size();
	    		if ( size > 0 ){
			    	//go and update widget in the homescreen
			        int[] widgetIds = new int[size];
			    	for (int i=0; i<size; i++){
			    		// Keys are 0 to size-1 in order, so get(i) returns each stored id.
			    		widgetIds[i] = m_appWidIds.get(i);
			    	}
 			    	onUpdate(context, AppWidgetManager.getInstance(context), widgetIds );
	    		}
        	} else {
    	   	    // Only the custom action is handled here; system widget broadcasts go to the
    	   	    // normal dispatch.
    	   	    super.onReceive(context, intent);
	        }
		}
	}

	/**
	 * Main method that create a widget in Home screen of the device
	 */
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
    		int[] appWidgetIds) {
		// Nothing is stored or drawn for a null or empty id array.
		if ( appWidgetIds==null || appWidgetIds.length==0 ){ return; }
		this.m_store = this.getStore(context);
		this.m_appWidIds = this.getAppWidgetIDs();
    	final int N = appWidgetIds.length;
    	int size = m_appWidIds.size();
    	if ( size==0 ){
        	//copy all layout ids from appWidgetIds to m_appWidIds
        	for (int i=0; i<N; i++){
        		m_appWidIds.put(i, appWidgetIds[i]);
        		m_store.putToAppWidget(appWidgetIds[i]);
        	}
    	} else {
        	//add in new appWidgetIds to end of m_appWidIds
        	for (int i=0,j=size; i<N; i++){
        		//check if appWidgetIds[i] is already in m_appWidIds
                final int index = m_appWidIds.indexOfValue(appWidgetIds[i]);
                // Only ids not yet known are appended with the next key and written to the table.
                if ( index < 0 ){
                	m_appWidIds.put(j++, appWidgetIds[i]);
            		m_store.putToAppWidget(appWidgetIds[i]);
                }
            }
    	}
    	
    	Resources res = context.getResources();
    	//not running app, this text will be used as string to be displayed in widget 
       	String header = "<font color=\"red\">" + res.getString(R.string.app_name) + "</font><br>";		
    	String messageToWidget = "";
    	StringBuffer buffer = null;
		int scheduleTime = 0;
		Cursor cursor = m_store.getFromStoreRawQuery("select alarm_date from alarm where next_active='Y' order by rowid asc",null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()){
			// The stored value is read as minutes of the day; 545 shows as 09:05.
			scheduleTime = (int)cursor.getLong(0);
			messageToWidget = new StringBuilder(res.getString(R.string.next_alarm)).append(" ").append(String.format("%02d",scheduleTime/60)).append(":").append(String.format("%02d",scheduleTime%60)).toString();			
		}
		cursor.close();
	    buffer = new StringBuffer(header);
		// With no active alarm the widget shows only the red title.
		if (!"".equalsIgnoreCase(messageToWidget)){
	   		buffer.append("<font color=\"black\">"+messageToWidget.replaceAll("\n", "<br>")+"</font>");
	    }
    	for (int i=0; i<N; i++) {
    		int appWidgetId = appWidgetIds[i];
			RemoteViews f_views = new RemoteViews(context.getPackageName(), R.layout.intervalcamera_appwidget);
    		//populate text
	   		f_views.setTextViewText(R.id.text, Html.fromHtml(buffer.toString()));
	   		appWidgetManager.updateAppWidget(appWidgetId, f_views);
    	}
    }
}
