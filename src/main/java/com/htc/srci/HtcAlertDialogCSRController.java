/*
 * Lets an autotest middleware act on and read an HtcAlertController: injectEvent recognises a
 * single command that dismisses the dialog, and the MyISRSpy from getSpy reports the title and
 * message as strings. The controller is held weakly, so each entry point checks it first and logs
 * and returns nothing or null when it has been collected.
 */
package com.htc.srci;

import android.os.Handler;

import com.htc.app.HtcAlertController;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class HtcAlertDialogCSRController extends CSRController {
	private static final String PARAMETER_DELIMITER = " ";
	private static final String TAG = "[SRCI][HtcAlertDialog]";
	
	/**
	 * Compared against the first space-separated word of the event's string form.
	 */
	private static final String EVENT_DISMISS_DIALOG = "dismiss_dialog"; 
	
	private MyISRSpy mSpy;
	private Handler mHandler;
	private WeakReference<HtcAlertController> mAlertRef;
	
	public HtcAlertDialogCSRController(HtcAlertController controller, Handler handler) {
		super(controller, handler);
		mAlertRef = new WeakReference<HtcAlertController>(controller);
		mHandler = handler;
	}

	@Override
	public String[] genActionString(CSREvent event) {
		// Not implemented here. 
		return null;
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public ISRSpy getSpy() {
		// Built lazily once and reused.
		if(mSpy == null){
			mSpy = new MyISRSpy();
		}
		return mSpy;
	}

	@Override
	public void injectEvent(CSREvent event) {
		// Split on every space; only the first word is used, and any unrecognised command is
		// ignored after the null check.
		String [] strArray = event.toString().split(PARAMETER_DELIMITER);
		
		String methodName = strArray[0];
		Util.dLog(TAG, "injectEvent: " + methodName);
		
		HtcAlertController dlg = mAlertRef.get();
		if(dlg == null){
			Util.dLog(TAG, "instance is null!");
			return;
		}
		
		if(EVENT_DISMISS_DIALOG.equals(methodName)){
			// Dismissal goes through the controller's DialogInterface.
			dlg.getDialogInterface().dismiss();
			Util.dLog(TAG, EVENT_DISMISS_DIALOG + " success!");
		}
	}
	
	public class MyISRSpy implements ISRSpy{
		// The method list spied.
		private String[] mStrMethodList;
			
		public MyISRSpy(){
			// Reflection lists every public method of this class, inherited ones included, as
			// generic-signature strings for getMethodList.
			Method[] methods = this.getClass().getMethods();
			String[] stringArray = new String[methods.length];  
            for(int i=0; i<methods.length; i++){  
            	stringArray[i] = methods[i].toGenericString();  
            }  
            mStrMethodList = stringArray;
		}
		
		@Override
		public String[] getMethodList() {
			return mStrMethodList;
		}
		
		public String getTitle(){
			Util.dLog(TAG, "ISRSpy: getTitle");
			HtcAlertController dlg = mAlertRef.get();
			
			if(dlg == null){
				Util.dLog(TAG, "instance is null!");
				return null;
			}
			
			// A null title is reported as null rather than an empty string, so callers can tell a
			// missing title from blank text; getMessage does the same for the message.
			CharSequence title = dlg.getTitle();
			if(title == null){
				Util.dLog(TAG, "title is null!");
				return null;
			}
			
			return title.toString();
		}
		
		public String getMessage(){
			Util.dLog(TAG, "ISRSpy: getMessage");
			HtcAlertController dlg = mAlertRef.get();
			
			if(dlg == null){
				Util.dLog(TAG, "instance is null!");
				return null;
			}
			
			CharSequence string = dlg.getMessage();
			if(string == null){
				Util.dLog(TAG, "message is null!");
				return null;
			}
			
			return string.toString();
		}
	}

}
