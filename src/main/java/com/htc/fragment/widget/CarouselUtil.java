/*
 * Groups static helpers for the carousel widgets: an index lookup for a task column name, two
 * logging front ends and dimension and skin getters. The logging front ends read their enable
 * flags once from the platform log settings when each class loads. The dimension and skin getters
 * mostly forward to TabBarUtils or return fixed colors. Nothing here keeps mutable state, so calls
 * can come in any order.
 */
package com.htc.fragment.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.htc.htcjavaflag.HtcBuildFlag;
import com.htc.view.tabbar.TabBarUtils;

public final class CarouselUtil {

	// Intentionally a no-op.
	static void disableGc(boolean disable) {}

	/**
	 * Scans CarouselSetting.TAKCOLUMNNAMES in order with equals and returns the first matching
	 * position, so with duplicate names the earlier one wins. It returns -1 when no entry matches.
	 */
	static int indexForTaskColumnName(String column) {
		for(int index = 0; index < CarouselSetting.TAKCOLUMNNAMES.length; ++index) {
			if(CarouselSetting.TAKCOLUMNNAMES[index].equals(column)) {
				return index;
			}
		}
		return -1;
	};
	
	/**
	 * Logging for the layout side under the tag CCLayout. Every level, v and e included, is
	 * emitted only when DEBUG is loggable for that tag, and each message gets the [Carousel]
	 * prefix.
	 */
	static class CCLog {
		
		static final String TAG = "CCLayout";
		/**
		 * Read once at class load, so changing the log property later has no effect until the
		 * process restarts.
		 */
		private static final boolean CCLOG= android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
		
		/**
		 * VERBOSE loggability turns on the stack traces in tw and the parent-chain dump.
		 */
		private static final boolean TRACE= android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
		
		private static final String PREFIX = "[Carousel] ";
		
		public static final void v(final String msg) {if (CCLOG) android.util.Log.v(TAG, PREFIX+msg);}

		public static final void d(final String msg) {if (CCLOG) android.util.Log.d(TAG, PREFIX+msg);}

		public static final void i(final String msg) {if (CCLOG) android.util.Log.i(TAG, PREFIX+msg);}

		public static final void w(final String msg) {if (CCLOG) android.util.Log.w(TAG, PREFIX+msg);}

		public static final void e(final String msg) {if (CCLOG) android.util.Log.e(TAG, PREFIX+msg);}		

		/**
		 * Logs a warning at the call site; when TRACE is also on, a new RuntimeException is
		 * attached so the log shows the caller's stack.
		 */
		public static final void tw(final String msg) {if (CCLOG) {
			if (!TRACE) {
				android.util.Log.w(TAG, PREFIX+msg);
			} else {
				android.util.Log.w(TAG, PREFIX+msg, new RuntimeException());
			}
		}}

		/**
		 * Brackets the dump with warn-level markers. Unlike the other methods here, it depends
		 * only on TRACE and not on CCLOG.
		 */
		public static final void dumpLayoutPath(View view) {if (TRACE) {
			android.util.Log.w(TAG, PREFIX+"--- start dump ---");
			dumpLayoutPathInternal(view);
			android.util.Log.w(TAG, PREFIX+"---  end dump  ---");
		}}
		
		/**
		 * Logs the view and whether it has a pending layout request, then recurses to its parent
		 * while that parent is a View. The output therefore runs from the given view up to the top
		 * of its hierarchy.
		 */
		private static final void dumpLayoutPathInternal(View view) {
			android.util.Log.d(TAG, PREFIX+view+": "+view.isLayoutRequested());
			if (view.getParent() instanceof View) {
				dumpLayoutPathInternal((View)view.getParent());
			}
		}
		
	} // CCLog
	
	/**
	 * Size getters; all of them except getFooterHeight forward to TabBarUtils.dimen.
	 */
	public static class Dimen {

		public static int getWidgetHeight(Context context, boolean landscape) {
			return TabBarUtils.dimen.height(context, landscape);
		}

		public static int getHeaderHeight(Context context, boolean landscape) {
			return TabBarUtils.dimen.headerHeight(context, landscape);
		}

		public static int getFooterHeight(Context context) {
			// The bottom shadow resource is chosen by the orientation TabBarUtils reports, not by
			// a parameter, so the result follows the current screen.
			if (TabBarUtils.checkScreen(context).portrait) {
				return context.getResources().getDimensionPixelSize(R.dimen.carousel_bottom_shadow_portrait);
			} else {
				return context.getResources().getDimensionPixelSize(R.dimen.carousel_bottom_shadow_landscape);
			}
		}

		public static int getCarModeListItemHeight(Context context) {
			// Car mode and small item heights differ only in the flag passed to listItemHeight:
			// true here, false below.
			return TabBarUtils.dimen.listItemHeight(context, true);
		}
	
		public static int getSmallListItemHeight(Context context) {
			return TabBarUtils.dimen.listItemHeight(context, false);
		}
		
		public static int getScreenHeight(Context context) {
			return TabBarUtils.dimen.screenHeight(context);
		}
		
		public static int getM1(Context context) {
			return TabBarUtils.dimen.m1(context);
		}
		
		public static int getM2(Context context) {
			return TabBarUtils.dimen.m2(context);
		}
		
		public static int getM3(Context context) {
			return TabBarUtils.dimen.m3(context);
		}
		
	} // Dimen

	/**
	 * Logging under the tag CarouselFragment, with each level flag read once at class load. The
	 * d-prefixed methods take the caller's tag and also need DEBUG, which is on when VERBOSE is
	 * loggable or the build flag is set.
	 */
	static class Log {

		static final String TAG = "CarouselFragment";

		private static final boolean LOGV = android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
		private static final boolean LOGD = android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
		private static final boolean LOGI = android.util.Log.isLoggable(TAG, android.util.Log.INFO);
		private static final boolean LOGW = android.util.Log.isLoggable(TAG, android.util.Log.WARN);
		private static final boolean LOGE = android.util.Log.isLoggable(TAG, android.util.Log.ERROR);
		/**
		 * Stack-trace dumps are tied to verbose logging.
		 */
		private static final boolean LOGT = LOGV;
		private static final boolean DEBUG = LOGV || HtcBuildFlag.Htc_DEBUG_flag;

		public static final void v(final String msg) {if (LOGV) android.util.Log.v(TAG, msg);}

		public static final void d(final String msg) {if (LOGD) android.util.Log.d(TAG, msg);}

		public static final void i(final String msg) {if (LOGI) android.util.Log.i(TAG, msg);}

		public static final void w(final String msg) {if (LOGW) android.util.Log.w(TAG, msg);}

		// Errors are logged as warnings unless verbose logging is enabled.
		public static final void e(final String msg) {if (LOGE) {
			if (!LOGV) {
				android.util.Log.w(TAG, msg);
			} else {
				android.util.Log.e(TAG, msg);
			}
		}}

		public static final void e(final String msg, final Throwable tr) {if (LOGE) {
			if (!LOGV) {
				android.util.Log.w(TAG, msg, tr);
			} else {
				android.util.Log.e(TAG, msg, tr);
			}
		}}

		/**
		 * LOGV already makes DEBUG true, so this reduces to a plain LOGV check.
		 */
		public static final void dv(final String tag, final String msg) {if (DEBUG && LOGV) android.util.Log.v(tag, msg);}

		/**
		 * Example: with DEBUG loggable but VERBOSE not, this logs only when the build flag is set.
		 */
		public static final void dd(final String tag, final String msg) {if (DEBUG && LOGD) android.util.Log.d(tag, msg);}

		public static final void di(final String tag, final String msg) {if (DEBUG && LOGI) android.util.Log.i(tag, msg);}

		public static final void dw(final String tag, final String msg) {if (DEBUG && LOGW) android.util.Log.w(tag, msg);}

		/**
		 * Downgraded to a warning, as in e, unless VERBOSE is loggable.
		 */
		public static final void de(final String tag, final String msg) {if (DEBUG && LOGE) {
			if (!LOGV) {
				android.util.Log.w(tag, msg);
			} else {
				android.util.Log.e(tag, msg);
			}
		}}

		/**
		 * LOGT equals LOGV and implies DEBUG, so this needs only VERBOSE and ERROR loggable. The
		 * message becomes the exception's text, so the logged string starts with it and then shows
		 * the caller's stack.
		 */
		public static final void stackTraceE(final String tag, final String msg) {if (DEBUG && LOGT && LOGE) {
			android.util.Log.e(tag, android.util.Log.getStackTraceString(new RuntimeException(msg)));
		}}

		/**
		 * The exception is never thrown; it only captures the current call stack, which is logged
		 * at debug level.
		 */
		public static final void td() {if (LOGT && LOGD) {
			android.util.Log.d(TAG, android.util.Log.getStackTraceString(new RuntimeException("CarouselFragment stack trace")));
		}}

		public static final void te() {if (LOGT && LOGE) {
			android.util.Log.e(TAG, android.util.Log.getStackTraceString(new RuntimeException("CarouselFragment stack trace")));
		}}

	} // Log

	/**
	 * Colors and drawables for the widget. Methods that return fixed opaque ARGB constants ignore
	 * both the context and the attribute set, and the rest ask TabBarUtils.
	 */
	public static class Skin {

		public static int getBackgroundColorLight(Context context, AttributeSet attr) {
			return 0xFFEEEEEE;
		}

		public static int getBackgroundColorDark(Context context, AttributeSet attr) {
			return TabBarUtils.color.backgroundLight(context);
		}

		public static int getExpandedShadowColor(Context context, AttributeSet attr) {
			return 0xFFA6A6A6;
		}

		public static int getExpandedBackgroundColor(Context context, AttributeSet attr) {
			return 0xFFDFDFDF;
		}

		public static int getOverlayColor(Context context, AttributeSet attr) {
			return TabBarUtils.color.overlay(context);
		}

		public static Drawable getHeaderBackground(Context context) {
			return TabBarUtils.drawable.headerBackground(context);
		}

		public static Drawable getWidgetBackgroundDrawable(Context context, AttributeSet attr) {
			return TabBarUtils.drawable.background(context);
		}

	} // Skin
	

} // CarouselUtil
