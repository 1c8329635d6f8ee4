package com.appspot.sohguanh.IntervalCameraAd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

/**
 * Each show() builds a fresh AlertDialog; m_prevPath carries the folder picked in the list until
 * OK or the navigate button acts on it.
 */
public class FileChooserDialog extends AlertDialog {
	/**
	 * Interface listener
	 */
	private FileSelectedListener m_fileSelectedListener;
	/**
	 * Constant to represent TAG for logging error
	 */
	private static String TAG = FileChooserDialog.class.getSimpleName();
	/**
	 * Attribute to store the default go up msg to be displayed
	 */
	private static String GO_BACK = "[Go back to folder]";
	/**
	 * Attribute to store the starting folder
	 */
	private File m_startPath;
	/**
	 * Attribute to store the previous folder
	 */
	private File m_prevPath;
	/**
	 * Attribute to store if we are selecting only folders
	 */
	private boolean m_folderOnly;
	/**
	 * Attribute to store list of files/folders in this startPath
	 */
	private String[] m_fileList;
	/**
	 * Attribute to store the selected file
	 */
	private String m_selectedFile;
	/**
	 * Attribute to store the context of the calling class
	 */
	private Context m_context;

	/**
	 * Constructor
	 * @param context
	 */
	public FileChooserDialog(Context context) {
		super(context);
		m_startPath = Environment.getExternalStorageDirectory();
		m_prevPath = Environment.getExternalStorageDirectory();
		m_folderOnly = false;
		m_context = context;
		// GO_BACK is static, so every constructor overwrites it for all instances, and the context
		// must be an IntervalCameraFolder or this cast throws.
		GO_BACK = ((IntervalCameraFolder)m_context).m_resources.getString(R.string.go_up);
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param theme
	 */
	public FileChooserDialog(Context context, int theme) {
		super(context, theme);
		m_startPath = Environment.getExternalStorageDirectory();
		m_prevPath = Environment.getExternalStorageDirectory();
		m_folderOnly = false;
		m_context = context;
		GO_BACK = ((IntervalCameraFolder)m_context).m_resources.getString(R.string.go_up);
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param cancelable
	 * @param cancelListener
	 */
	public FileChooserDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		m_startPath = Environment.getExternalStorageDirectory();
		m_prevPath = Environment.getExternalStorageDirectory();
		m_folderOnly = false;
		m_context = context;
		GO_BACK = ((IntervalCameraFolder)m_context).m_resources.getString(R.string.go_up);
	}
	
	/**
	 * Method to return the selected file
	 * @return
	 */
	public String getSelectedFile(){
		return m_selectedFile;
	}
	
	/**
	 * Method to set the start path of the file chooser
	 * @param startPath
	 */
	public void setStartPath(File startPath){
		if ( startPath == null ){
			m_startPath = Environment.getExternalStorageDirectory();			
		} else {
			m_startPath = startPath;
		}
		m_prevPath = m_startPath;
	}
	
	/**
	 * Method to set a listener event
	 * @param fsl
	 */
	public void setOnFileSelectedListener(FileSelectedListener fsl){
		m_fileSelectedListener = fsl;
	}
	
	/**
	 * Method to set the flag whether the file chooser is for folder or file
	 * @param folderOnly
	 */
	public void setFolderOnly(boolean folderOnly){
		m_folderOnly = folderOnly;
	}
	
	/**
	 * Method to return the flag whether the file chooser is for folder or file
	 * @return
	 */
	public boolean getFolderOnly(){
		return m_folderOnly;
	}
	
	/**
	 * Method to load the objects under this folder in a list
	 * @param startPath
	 */
	private void loadFileList(String startPath){
		File startLoadPath = new File(startPath);
		if ( !startLoadPath.exists()){
			m_fileList = new String[0];
		} else {
			//access the folder
			FilenameFilter filter = new FilenameFilter(){
				public boolean accept(File dir, String filename){
					return (!(filename.startsWith(".")));
				}
			};
			String[] tempFileArr = startLoadPath.list(filter);
			// list() gives null when the path is not a readable folder; both null and empty become
			// an empty list.
			if ( tempFileArr == null || tempFileArr.length == 0 ){
				m_fileList = new String[0];
			} else {
				//sort the file list
				List<String> tempList = new LinkedList<String>();
				for ( String i : tempFileArr ){ tempList.add(i); }
				Collections.sort(tempList, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.compareTo(o2);
					}
				});
				int counter = 0;
				// The sorted names are written back over the same array, so its length is
				// unchanged.
				for ( String i : tempList ){ tempFileArr[counter++] = i; }
				
				// The go-up entry is only added when the folder differs from the start folder,
				// compared without case.
				if ( !m_startPath.getPath().equalsIgnoreCase(m_prevPath.getPath())){
					//this is not start point msg
					m_fileList = new String[tempFileArr.length+1];
					m_fileList[0] = GO_BACK;
					for ( int i=0; i<tempFileArr.length; i++){
						m_fileList[i+1] = tempFileArr[i];
					}
				} else {
					//copy the directories from tempFileArray into m_fileList
					m_fileList = new String[tempFileArr.length];
					for ( int i=0; i<tempFileArr.length; i++){
						m_fileList[i] = tempFileArr[i];
					}
				}
			}
		}
	}
	
	/**
	 * Method to create the dialog
	 * @param startPath
	 */
	private void createDialog(final String startPath){
		// The list must be loaded first because the builder and the click handler both read
		// m_fileList.
		loadFileList(startPath);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if ( !m_folderOnly ){
			builder.setTitle(((IntervalCameraFolder)m_context).m_resources.getString(R.string.choose_file));			
		} else if ( m_folderOnly ){
			builder.setTitle(((IntervalCameraFolder)m_context).m_resources.getString(R.string.choose_folder));
		} 
		if ( m_fileList != null ){
			builder.setSingleChoiceItems(m_fileList, -1, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A real file named like the go-up label would be treated as going up,
							// since the match ignores case.
							if ( GO_BACK.equalsIgnoreCase(m_fileList[which]) ){
								//go back
								m_prevPath = new File(startPath).getParentFile();
							} else {
								//go forward
								File sel = new File(startPath, m_fileList[which]);
								// Picking a plain file changes nothing, so OK still acts on the
								// last folder chosen.
								if ( sel.isDirectory()){
									m_prevPath = new File(startPath + "/" + m_fileList[which]);
								} 
							}

						}
					});
			builder.setNegativeButton(((IntervalCameraFolder)m_context).m_resources.getString(R.string.back_next), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Navigation works by rebuilding the whole dialog on the chosen folder.
					createDialog(m_prevPath.getPath());
				}
			});
			builder.setNeutralButton(((IntervalCameraFolder)m_context).m_resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//do nothing, just exit 
				}
			});
			builder.setPositiveButton(((IntervalCameraFolder)m_context).m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//get the file name selected
					if ( m_prevPath.isDirectory() ){
						m_selectedFile = m_prevPath.getPath();
						if ( m_fileSelectedListener != null ){
							m_fileSelectedListener.fileSelected(new FileSelectedEvent(m_selectedFile));
						}
					}
				}
			});
			builder.show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void show(){
		// The start path is read at show time, so setStartPath must be called before this.
		createDialog(m_startPath.getPath());
	}
	
	/**
	 * Event is for 'fileSelected'
	 */
	class FileSelectedEvent extends EventObject {
		/**
		 * Attribute to store the file that was selected
		 */
		private String m_selectedFile;
		/**
		 * Method to return the selected file
		 * @return the selectedFile
		 */
		public String getSelectedFile() {
			return m_selectedFile;
		}
		/**
		 * Constructor
		 * @param source
		 */
		public FileSelectedEvent(Object source) {
			super(source);
			// The source must be a String or this cast throws.
			m_selectedFile = (String) source;
		}
	}
	
	/**
	 * Interface to event listener
	 */
	interface FileSelectedListener extends EventListener
	{
		/**
		 * Method that handles the file that was selected
		 * @param obj
		 */
		void fileSelected(FileSelectedEvent obj);
	}
}
