/*
 * AlertDialog that, when it is given DialogParameters, builds its content from the dialog layout:
 * a header and a body text in one colour and an OK button. With mode 0 the button dismisses the
 * dialog; with any other mode no listener is added here. Constructors without parameters leave
 * m_params null, so the dialog keeps the plain AlertDialog content.
 */
package com.appspot.sohguanh.IntervalCameraAd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MyDialog extends AlertDialog {
	
	private DialogParameters m_params;
	
    @SuppressWarnings("unused")
	private static String TAG = "IntervalCameraDialog";

	public MyDialog(Context context) {
        super(context);
        init(null);
    }

    public MyDialog(Context context, int theme) {
        super(context, theme);
        init(null); 
    }
    
    public MyDialog(Context context, DialogParameters dlgParams) {
        super(context);
        init(dlgParams);
    }

    public MyDialog(Context context, int theme, DialogParameters dlgParams) {
        super(context, theme);
        init(dlgParams); 
    }
    
	private void init(DialogParameters dlgParams) { 
        m_params = dlgParams;
    }
        
	@Override
	protected void onCreate(Bundle savedInstanceState) { 		
		// The view is built whenever parameters were given, also when a saved state is restored,
		// and setView has to come before super.onCreate for it to take effect.
		if (m_params != null) { 			
			View ll = getLayoutInflater().inflate(R.layout.dialog, null);
	        
			TextView headerView = (TextView) ll.findViewById(R.id.dialogHeader);
			headerView.setText(m_params.m_textHeader);
			headerView.setTextColor(m_params.m_textColor);
			
			TextView textView= (TextView) ll.findViewById(R.id.dialogText);
			textView.setText(m_params.m_text);
			textView.setTextColor(m_params.m_textColor);
			
			Button btn = (Button) ll.findViewById(R.id.dialogOk);
			// Only mode 0 gets a click listener; with other modes, pressing the button does
			// nothing unless something else sets a listener.
			if (m_params.m_mode == 0) {
				btn.setOnClickListener( new View.OnClickListener() {
		            @Override
					public void onClick(View v) {
				    	dismiss();	            		
				    }
				});
			}
        
			// Zero spacing on every side lets the inflated layout fill the dialog area.
			setView(ll, 0, 0, 0, 0);     
		}
		super.onCreate(savedInstanceState);
    }
    
	/**
	 * Holds the values a MyDialog shows: header and body text, their shared colour, and a mode in
	 * which 0 means the OK button dismisses.
	 */
	static class DialogParameters {
    	public Context m_context;
    	public int m_mode;
    	public String m_textHeader;
    	public String m_text;
    	public int m_textColor;
    	
    	public DialogParameters(Context context, int mode, String textHeader, String text, int textColor) {
    		m_context = context;
    		m_mode = mode;
    		m_textHeader = textHeader;
    		m_text = text;
    		m_textColor = textColor;
    	}    	
    }
    
}
