package com.appspot.sohguanh.IntervalCameraAd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Activity that lets the user build a list of folders, returned to the caller as the "fileFolder"
 * extra.
 */
public class IntervalCameraFolder extends Activity { 
	/**
	 * Constant used to identify for logging 
	 */
	private static String TAG = IntervalCameraFolder.class.getSimpleName();
	/**
	 * Attribute to store file chooser dialog obj
	 */
	private FileChooserDialog m_fileChooserDialog;
	/**
	 * Attribute to store file select listener
	 */
	private FileChooserDialog.FileSelectedListener m_fileChooserListener;
	/**
	 * Attribute to store the mode of this Activity, 1=SingleFolder, 0=MultipleFolder
	 */
	private int m_mode;
	/**
	 * Attribute to store master file/folder name
	 */
	private ArrayList<String> m_aryFolderName = new ArrayList<String>();
	/**
	 * Resource to application resources
	 */
	protected Resources m_resources;
	/**
	 * Attribute to reference to the custom scrollview
	 */
	private MyScrollView m_scrollview;
	/**
	 * Attribute to store the get folder button
	 */
	private Button m_btnGetFolder;
	/**
	 * Attribute to store the clear all button
	 */
	private Button m_btnClear;
	/**
	 * Attribute to store the select all button
	 */
	private Button m_btnSelAll;
	/**
	 * Attribute to store the exit button
	 */
	private Button m_btnExit;
	/**
	 * Attribute to store the layout holding the folder checkboxes
	 */
	private LinearLayout m_dynamicLayout;

	/**
	 * Method to refresh the list which consists of checkboxes and a list of masterfile/folder names
	 */
	private void refreshList(){
		//removed any checkboxes whose status are checked from the list
		if ( m_dynamicLayout.getChildCount() > 0 ){
			// Clearing keeps the unchecked names only, so checked boxes are removed; this relies
			// on m_aryFolderName and the checkboxes staying in the same order.
			m_aryFolderName.clear();
			for (int i=0; i<m_dynamicLayout.getChildCount(); i++){
				CheckBox chkBox = (CheckBox)m_dynamicLayout.getChildAt(i);
				if ( !chkBox.isChecked() ){ m_aryFolderName.add(chkBox.getText().toString()); }
			}			
		}
		//remove all previous checkboxes and recreate from the array
		if ( m_dynamicLayout.getChildCount() > 0 ){ m_dynamicLayout.removeAllViews(); }
		//add to the dynamic area, first reset the parent first
		for ( String i : m_aryFolderName ){
			CheckBox chkBox = new CheckBox(this);
			chkBox.setText(i);
			m_dynamicLayout.addView(chkBox);
		}
	}
	
	/**
	 * Method to check if external storage is available for read and write
	 * @return boolean
	 */
	public static boolean canGetExternalStorageWrite() {
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageWriteable = false;
		} else {
		    // Something else is wrong.
		    mExternalStorageWriteable = false;
		}
		// Only MEDIA_MOUNTED gives true; a read-only mount counts as not writable.
		return mExternalStorageWriteable;
	}
	
	/**
	 * Method to return the current orientation of the display.
	 * @return Integer
	 */
    private int getOrientation(){
    	return this.m_resources.getConfiguration().orientation;
    }
    
	/**
	 * Method that initializes objects in the view
	 * @param savedInstanceState
	 */
	private void init(Bundle savedInstanceState){
		m_resources = getResources();
		m_scrollview = (MyScrollView)findViewById(R.id.scrollView);
		int orientation = getOrientation();
		if ( orientation == Configuration.ORIENTATION_LANDSCAPE ){
			// The second argument is 50 in landscape and 70 in portrait.
			m_scrollview.setDisplayMetrics(getWindowManager().getDefaultDisplay(),50);
		} else {
			m_scrollview.setDisplayMetrics(getWindowManager().getDefaultDisplay(),70);
		}
		m_dynamicLayout = (LinearLayout)findViewById(R.id.dynamicLayout);
		if ( savedInstanceState != null ){
			//restore previous instance state
			boolean[] chkArray = savedInstanceState.getBooleanArray("chkArray");
			// The names and the checked states are saved together only when the list is not empty,
			// so both are null or both present.
			m_aryFolderName = savedInstanceState.getStringArrayList("chkNameArray");
			//an empty list is not saved, so start again with an empty one
			if ( m_aryFolderName == null ){ m_aryFolderName = new ArrayList<String>(); }
			if ( m_aryFolderName != null && !m_aryFolderName.isEmpty() ){
				// The loop follows chkArray, so it must have the same length as the name list or
				// get(i) throws.
				for ( int i=0; i<chkArray.length; i++ ){
					CheckBox chkBox = new CheckBox(this);
					chkBox.setChecked(chkArray[i]);
					chkBox.setText(m_aryFolderName.get(i));
					m_dynamicLayout.addView(chkBox);
				}
			}
			m_mode = savedInstanceState.getInt("mode");
		} else {
			String[] arrStr = getIntent().getStringArrayExtra("fileFolder");
			if ( arrStr != null && arrStr.length > 0 ){
				for ( String i : arrStr ){
					m_aryFolderName.add(i);
					CheckBox chkBox = new CheckBox(this);
					chkBox.setText(i);
					m_dynamicLayout.addView(chkBox);
				}
			}
			// Mode defaults to 0, meaning several folders may be picked.
			m_mode = getIntent().getIntExtra("fileMode",0);
		}
		m_btnGetFolder = (Button)findViewById(R.id.btnGetFolder);
		m_btnGetFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!IntervalCameraFolder.canGetExternalStorageWrite()){
					// Folders are only chosen when external storage is writable; otherwise an
					// error dialog shows.
					MyDialog dialog = new MyDialog(IntervalCameraFolder.this,new MyDialog.DialogParameters(IntervalCameraFolder.this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.error4),IntervalCameraFolder.this.m_resources.getColor(R.color.solid_black)));
					dialog.show();
				} else {
					m_fileChooserDialog = new FileChooserDialog(IntervalCameraFolder.this);
					m_fileChooserDialog.setFolderOnly(true);
					m_fileChooserListener = new MyFileListener(IntervalCameraFolder.this, m_mode);
					m_fileChooserDialog.setOnFileSelectedListener(m_fileChooserListener);
					m_fileChooserDialog.show();					
				}
			}
		});
		m_btnClear = (Button)findViewById(R.id.btnClear);
    	m_btnClear.setOnClickListener(new View.OnClickListener() { 
    		public void onClick(View v) {
    			if ( m_dynamicLayout.getChildCount() > 0 ){
    				// Clear removes the checked entries, not all of them.
    				refreshList();
    			}
    		}
    	});
    	m_btnSelAll = (Button)findViewById(R.id.btnSelAll);
    	m_btnSelAll.setOnClickListener(new View.OnClickListener() { 
    	    public void onClick(View v) {
    	    	if ( m_dynamicLayout.getChildCount() > 0 ){
    				for(int i=0;i<m_dynamicLayout.getChildCount();i++){
    					CheckBox chkBox = (CheckBox)m_dynamicLayout.getChildAt(i);
    					if ( !chkBox.isChecked() ){ chkBox.setChecked(true); }
    				}
    			}
    	    }
    	});
    	m_btnExit = (Button)findViewById(R.id.btnExit);
    	m_btnExit.setOnClickListener(new View.OnClickListener() { 
    		public void onClick(View v) {
    			setDataAndFinish();
    		}
    	});
    	//hide soft keyboard from appearing when the activity is created
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Method to process data and finish activity
	 */
	private void setDataAndFinish(){
		//return the answers to the last Activity and end this activity
		Intent intent = new Intent();
		// With no folders the intent has no "fileFolder" extra, which the caller must treat as
		// empty.
		if ( m_aryFolderName != null && !m_aryFolderName.isEmpty() ){
			String[] arrStr = new String[m_aryFolderName.size()];
			int i=0;
			for ( Iterator<String> itr=m_aryFolderName.iterator(); itr.hasNext(); ){
				arrStr[i++] = itr.next();
			}
			intent.putExtra("fileFolder", arrStr);
		} 
		// The request code constant is sent as the result code; the caller must read it that way.
		setResult(IntervalCamera.FILE_FOLDER_REQUEST,intent);
		finish();
	}
    
    public void onBackPressed() {
    	//return the folder list and finish instead of the default back handling
    	setDataAndFinish();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder);
		init(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty list is not saved, which is why restore treats a missing list as empty.
		if ( m_aryFolderName != null && !m_aryFolderName.isEmpty() ){
			boolean[] blnArray = new boolean[m_dynamicLayout.getChildCount()];
			for(int i=0;i<m_dynamicLayout.getChildCount();i++){
				CheckBox chkBox = (CheckBox)m_dynamicLayout.getChildAt(i);
				blnArray[i] = chkBox.isChecked();
			}
			outState.putBooleanArray("chkArray",blnArray);
			outState.putStringArrayList("chkNameArray",m_aryFolderName);
		}
		outState.putInt("mode",this.m_mode);
	}
	
	@Override
	public void onStart() { super.onStart(); }
	@Override
	public void onStop() { super.onStop(); }
	@Override
	public void onDestroy() { super.onDestroy(); }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) { 
    	boolean res = super.onCreateOptionsMenu(menu);
    	//There are two ways to create Options Menu, Static/Dynamic, let's go Dynamic here
        menu.add(0,0,0,m_resources.getString(R.string.about));
        menu.add(0,1,0,m_resources.getString(R.string.exit));
        return res;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	// The super result is returned, so the handled items here are not reported as consumed.
    	boolean res = super.onOptionsItemSelected(item);
    	if ( item.getItemId() == 0 ){
    		//display about note
    		MyDialog dialog = new MyDialog(this,new MyDialog.DialogParameters(this,0,m_resources.getString(R.string.app_name),m_resources.getString(R.string.aboutMsg),m_resources.getColor(R.color.solid_black)));
    		dialog.show();
    	} else if ( item.getItemId() == 1 ){
    		//exit program
    		finish();
    	}
        return res;
    }
    
    /**
     * Inner class which will contain methods that are invoked by an event listener 
     */
    class MyFileListener implements FileChooserDialog.FileSelectedListener{
    	/**
    	 * Attribute to store context of parent  
    	 */
    	private IntervalCameraFolder m_context;
    	/**
    	 * Attribute to store mode: 1=single_folder, 0=multiple_folder
    	 */
    	private int m_mode;
    	
    	/**
    	 * Constructor
    	 * @param context
    	 * @param mode
    	 */
    	public MyFileListener(Context context, int mode){
    		m_context = (IntervalCameraFolder)context;
    		m_mode = mode;
    	}

		@Override
		public void fileSelected(FileChooserDialog.FileSelectedEvent obj) {
			String selectedFolder = obj.getSelectedFile();
			// Single mode replaces the one entry; with zero entries it falls through and adds the
			// first.
			if ( m_mode == 1 && m_context.m_dynamicLayout.getChildCount()==1 ){
				//this mode, you can only select 1 folder, so remove any previously selected folder
				m_context.m_aryFolderName.clear();
				m_context.m_aryFolderName.add(selectedFolder);
				CheckBox chkBox = (CheckBox)m_context.m_dynamicLayout.getChildAt(0);
				chkBox.setText(selectedFolder);
			} else {
				m_context.m_aryFolderName.add(selectedFolder);
				//add to the dynamic area, first reset the parent first
				CheckBox chkBox = new CheckBox(m_context);
				chkBox.setText(selectedFolder);
				m_context.m_dynamicLayout.addView(chkBox);
			}
		}
    }
}
