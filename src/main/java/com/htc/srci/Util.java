/*
 * Holds shared helpers: debug logging that is gated by a build flag, and lookup of a string
 * resource by name. The lookup tries the given package first, then "com.htc", then "android", and
 * returns the first value it finds.
 */
package com.htc.srci;

import android.content.Context;
import android.util.Log;

import com.htc.htcjavaflag.HtcBuildFlag;

import java.lang.reflect.Field;

public class Util {

	private static final String TAG = "[SRCI][Util]";

	private static final String ANDROID_PACKAGE = "android";
	private static final String COMMON_PACKAGE = "com.htc";

	public static void dLog(String tag, String text) {
		// When the flag is off, the message is dropped and nothing is logged.
		if (HtcBuildFlag.Htc_DEBUG_flag) {
			Log.d(tag, text);
		}
	}

	/**
	 * Loads the package's R$string class through that package's class loader, finds the public
	 * field whose name matches resName, reads its int id and resolves the text through that
	 * package's resources. It returns null if no field matches or if any step throws; the
	 * exception is only printed.
	 */
	private static String getResValueByResName(Context context, String targetPackageName, String resName) {
		String resValue = null;
		try { // get String
			Context targetPackageContext = context.createPackageContext(targetPackageName, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
			ClassLoader targetClassLoader = targetPackageContext.getClassLoader();

			String rClsName = targetPackageName + ".R$string";
			Class rCls = targetClassLoader.loadClass(rClsName);
			Object rObj = rCls.newInstance();
			for (Field field : rCls.getFields()) {
				if (resName.equals(field.getName())) {
					int id = field.getInt(rObj);
					resValue = targetPackageContext.getResources().getString(id);
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return resValue;
	}

	/**
	 * Returns null when none of the three packages yields a value, so callers must handle a
	 * missing resource.
	 */
	public static String searchResValueByResName(Context context, String targetPackageName, String resName) {
		String resValue = null;
		// search in target package
		resValue = getResValueByResName(context, targetPackageName, resName);
		if (resValue != null) {
			dLog(TAG, "resource value : " + resValue + " found in " +
					 targetPackageName);
			return resValue;
		}

		// search in common package
		resValue = getResValueByResName(context, COMMON_PACKAGE, resName);
		if (resValue != null) {
			dLog(TAG, "resource value : " + resValue + " found in " +
					 COMMON_PACKAGE);
			return resValue;
		}

		// search in Android package
		resValue = getResValueByResName(context, ANDROID_PACKAGE, resName);
		if (resValue != null) {
			dLog(TAG, "resource value : " + resValue + " found in " +
					 ANDROID_PACKAGE);
			return resValue;
		}

		dLog(TAG, "resource value not found");
		return null;
	}

}
