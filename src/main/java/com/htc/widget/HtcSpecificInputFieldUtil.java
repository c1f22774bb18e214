/*
 * Computes, caches and applies layout values for an input field that has an optional trailing
 * image or text button and a character counter. These values are pixel margins, button widths,
 * paddings, colors and drawables. Most getters read a resource dimension or the display size once
 * through the given Context and store it in a static field. Later calls ignore their Context, and
 * every field in the process shares the one value. Composite sizes are built from these cached
 * parts: the editor's right padding is a button width plus a margin plus the divider's intrinsic
 * width. setEditorTopDividerHeight must run on a background drawable before
 * getEditorTopDividerHeight or getAuxilaryPadding report a measured height.
 */
package com.htc.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

final class HtcSpecificInputFieldUtil {
	/**
	 * Theme attributes read by getEditBackgroundAssets: index 0 names an array resource of
	 * background drawables, and index 1 is the divider color.
	 */
	final private static int[] backgroundAttr = new int[] {
		android.R.attr.entries,
		com.htc.R.attr.htcActivatedColor
	};

	/**
	 * Marks an int cache as not yet computed, so a value that truly resolves to -1 (such as opaque
	 * white as a color) is looked up again on every call.
	 */
	final private static int UNDEFINED = -1;
	final private static int DEFAULT_BACKGROUND_ARRAY_ID = 34471947;
	/**
	 * The resting and pressed backgrounds sit at positions 5 and 4 of the themed array, and a
	 * missing entry falls back to resource id 0.
	 */
	final private static int DEFAULT_BACKGROUND_REST_INDEX = 5;
	final private static int DEFAULT_BACKGROUND_REST_ID = 0;
	final private static int DEFAULT_BACKGROUND_PRESS_INDEX = 4;
	final private static int DEFAULT_BACKGROUND_PRESS_ID = 0;
	/**
	 * Button widths are fractions of the portrait screen width: on a 1080-pixel side, an image
	 * button is round(0.147 * 1080) = round(158.76) = 159 px.
	 */
	final private static float IMAGE_BUTTON_WIDTH_PERCENTAGE = 0.147f;
	final private static float TEXT_BUTTON_WIDTH_PERCENTAGE = 0.19f;
	final private static int[] buttonAttr = new int[] {com.htc.R.attr.htcEditInputFieldButtonTextOverlayColor};

	/**
	 * Cached Rects are returned as the same object, so a caller that mutates one changes it for
	 * every later caller.
	 */
	private static Rect sAuxilaryPadding;
	private static int sImageButtonWidth = UNDEFINED;
	private static int sTextButtonWidth = UNDEFINED;
	private static int sPortraitScreenWidth = UNDEFINED;
	private static int sM1 = UNDEFINED;
	private static int sM2 = UNDEFINED;
	private static int sM3 = UNDEFINED;
	private static int sM4 = UNDEFINED;
	private static int sM6 = UNDEFINED;
	private static Rect sEditorPadding = null;
	private static Rect sBackgroundDrawablePadding = null;
	private static int sEditorTopDividerHeight = UNDEFINED;
	private static int sMinEditorHeightNoButton = UNDEFINED;
	private static int sSipShowThreshold = UNDEFINED;
	private static int sOverlayColor = UNDEFINED;
	private static Drawable sDividerDrawable = null;
	private static int sImageButtonHeight = UNDEFINED;

	static Rect getAuxilaryPadding(Context context) {
		if (sAuxilaryPadding == null) {
			// The left inset clears the button margin and the vertical divider, and the top inset
			// is the editor's top divider height.
			sAuxilaryPadding = new Rect(getM2(context) + getButtonDividerDrawable(context).getIntrinsicWidth(),
					getEditorTopDividerHeight(context), 0, 0);
		}
		return sAuxilaryPadding;
	}

	static int getButtonBottomMargin(Context context) {
		return getM2(context);
	}

	static Drawable getButtonDividerDrawable(Context context) {
		if (sDividerDrawable == null) {
			sDividerDrawable = context.getResources().getDrawable(com.htc.R.drawable.input_field_divider_vertical_holo_dark);
		}
		// mutate() separates this drawable's state from others loaded from the same resource, so
		// color filters set on it stay local.
		Drawable divider = sDividerDrawable.mutate();
		return divider;
	}

	static int getButtonTopMargin(Context context) {
		return getM2(context);
	}

	/**
	 * A counter above buttons uses the M3 bottom margin, and one without buttons uses M4.
	 */
	static int getCounterBottomMargin(Context context, boolean hasButtons) {
		if (hasButtons) {
			return getM3(context);
		}
		return getM4(context);
	}

	static int getCounterTopMargin(Context context) {
		return getM2(context);
	}

	/**
	 * Fills ary[0] with the pressed background and ary[1] with the resting one, so ary needs at
	 * least two slots. Returns the theme's activated color, or 0 when none is defined. The default
	 * style supplies attributes that the context's theme lacks.
	 */
	static int getEditBackgroundAssets(Context context, Drawable[] ary) {
		Resources resources = context.getResources();
		// check Theme's attr
		TypedArray a = context.obtainStyledAttributes(null/*attrs*/, backgroundAttr,
				0/*defStyleAttr*/, com.htc.R.style.Theme_HTC_DeviceDefault/* set default style */);

		// check Theme's background resources
		int arrayResId = a.getResourceId(0, DEFAULT_BACKGROUND_ARRAY_ID);
		TypedArray array = resources.obtainTypedArray(arrayResId);
		ary[0] = resources.getDrawable(array.getResourceId(DEFAULT_BACKGROUND_PRESS_INDEX, DEFAULT_BACKGROUND_PRESS_ID));
		ary[1] = resources.getDrawable(array.getResourceId(DEFAULT_BACKGROUND_REST_INDEX, DEFAULT_BACKGROUND_REST_ID));
		// Both typed arrays are recycled only after their last read, which is why dividerColor is
		// taken before a.recycle().
		array.recycle();

		int dividerColor = a.getColor(1, 0);

		a.recycle();

		return dividerColor;
	}

	static int getEditorMinHeightNoButton(Context context) {

		if (sMinEditorHeightNoButton == UNDEFINED) {
			sMinEditorHeightNoButton = context.getResources().getDimensionPixelOffset(com.htc.R.dimen.input_linespace);
		}

		return sMinEditorHeightNoButton;

	}

	static Rect getEditorPadding(Context context) {
		if (sEditorPadding == null) {
			sEditorPadding = new Rect(getM1(context),
					getM4(context),
					getM2(context),
					getM2(context));
		}
		return sEditorPadding;
	}

	/**
	 * Example: a 159 px image button, an M2 of 12 and a 2 px divider give 159 + 12 + 2 = 173 px of
	 * right padding.
	 */
	static int getEditorPaddingRightForButton(boolean hasImageButton, Context context) {
		if (hasImageButton) {
			return getImageButtonWidth(context) + getM2(context) +
					getButtonDividerDrawable(context).getIntrinsicWidth();
		} else {
			return getTextButtonWidth(context) + getM2(context) +
					getButtonDividerDrawable(context).getIntrinsicWidth();

		}
	}

	static int getEditorTopDividerHeight(Context context) {
		return sEditorTopDividerHeight;
	}

	static int getImageButtonHeight(Context context) {
		if (sImageButtonHeight == UNDEFINED) {
			// The button size dimension minus an M2 margin above and below.
			sImageButtonHeight = context.getResources().getDimensionPixelOffset(com.htc.R.dimen.input_button_size) - 2 * getM2(context);
		}
		return sImageButtonHeight;
	}

	static int getImageButtonWidth(Context context) {
		if (sImageButtonWidth == UNDEFINED) {
			sImageButtonWidth = Math.round(IMAGE_BUTTON_WIDTH_PERCENTAGE * getPortraitScreenWidth(context));
		}
		return sImageButtonWidth;
	}

	static void setImageButtonAppearance(ImageButton v) {
	}

	static int getM1(Context context) {
		if (sM1 == UNDEFINED) {
			sM1 = context.getResources().getDimensionPixelOffset(com.htc.R.dimen.margin_M1);
		}
		return sM1;
	}

	static int getM2(Context context) {
		if (sM2 == UNDEFINED) {
			sM2 = context.getResources().getDimensionPixelOffset(com.htc.R.dimen.margin_M2);
		}
		return sM2;
	}

	static int getM3(Context context) {
		if (sM3 == UNDEFINED) {
			sM3 = context.getResources().getDimensionPixelOffset(com.htc.R.dimen.margin_M3);
		}
		return sM3;
	}

	static int getM4(Context context) {
		if (sM4 == UNDEFINED) {
			Resources r = context.getResources();
			sM4 = r.getDimensionPixelOffset(com.htc.R.dimen.margin_M4);
		}
		return sM4;
	}

	static int getM6(Context context) {
		if (sM6 == UNDEFINED) {
			sM6 = context.getResources().getDimensionPixelOffset(com.htc.R.dimen.margin_M6);
		}
		return sM6;
	}

	/**
	 * Takes the shorter display side, so the width is the same in either orientation: a 1920x1080
	 * landscape display yields 1080. It is computed once, at the first call.
	 */
	private static int getPortraitScreenWidth(Context ctx) {
		if (sPortraitScreenWidth == UNDEFINED) {

			Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			Point outPoint = new Point();
			display.getSize(outPoint);

			sPortraitScreenWidth = Math.min(outPoint.x, outPoint.y);
		}
		return sPortraitScreenWidth;
	}

	static int getSIPShowThreshold(Context context) {
		if (sSipShowThreshold == UNDEFINED) {
			sSipShowThreshold = context.getResources().getDimensionPixelOffset(com.htc.R.dimen.input_sip_show_default_threshold);
		}
		return sSipShowThreshold;
	}

	static int getTextButtonOverlayColor(Context context) {
		if (sOverlayColor == UNDEFINED) {
			// Reads from the context's theme, and a missing attribute yields color 0.
			TypedArray a = context.obtainStyledAttributes(buttonAttr);
			sOverlayColor = a.getColor(0, 0);
			a.recycle();
		}
		return sOverlayColor;
	}

	static int getTextButtonWidth(Context context) {
		// Example: with a 1080 px portrait side, round(0.19 * 1080) = 205, plus the M2 and M1
		// margins.
		if (sTextButtonWidth == UNDEFINED) {
			sTextButtonWidth = Math.round(TEXT_BUTTON_WIDTH_PERCENTAGE
					* getPortraitScreenWidth(context))
					+ getM2(context)
					+ getM1(context);
		}
		return sTextButtonWidth;
	}

	/**
	 * Reuses one static Rect for the padding. Only a nonnegative top inset replaces the stored
	 * height, so a negative one keeps the earlier value.
	 */
	static void setEditorTopDividerHeight(Drawable background) {
		if (sBackgroundDrawablePadding == null) {
			sBackgroundDrawablePadding = new Rect();
		}
		background.getPadding(sBackgroundDrawablePadding);
		if (sBackgroundDrawablePadding.top >= 0) {
			sEditorTopDividerHeight = sBackgroundDrawablePadding.top;
		}
	}

	/**
	 * When not editing, the button gets the base text appearance and its left icon loses any
	 * filter. When editing, a color of 0 is replaced by the theme overlay color, which then tints
	 * both the text and the left icon.
	 */
	static void setTextButtonAppearance(Button v, boolean toEdit, int color) {
		Context context = v.getContext();

		v.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		v.setEllipsize(TruncateAt.END);
		v.setSingleLine();
		if (!toEdit) {
			v.setTextAppearance(context, com.htc.R.style.TextAppearance_InputField_EditInput_Button);
			Drawable[] drawables = v.getCompoundDrawables();
			// Index 0 of getCompoundDrawables is the left drawable, which may be null.
			if (drawables[0] != null) {
				drawables[0].clearColorFilter();
			}
		} else {
			v.setTextAppearance(context, com.htc.R.style.TextAppearance_InputField_EditInput_Button);
			if (color == 0) {
				color = getTextButtonOverlayColor(context);
			}
			v.setTextColor(color);
			Drawable[] drawables = v.getCompoundDrawables();
			if (drawables[0] != null) {
				// SRC_ATOP paints the color only over the icon's opaque pixels. mutate() keeps the
				// tint from reaching other users of the same drawable.
				drawables[0].mutate().setColorFilter(color, Mode.SRC_ATOP);
			}
		}
		v.setCompoundDrawablePadding(getM4(context));
	}

	static void setTextCounterAppearance(TextView v, boolean toEdit) {
		Context context = v.getContext();
		v.setGravity(Gravity.RIGHT);
		v.setTextAppearance(context, com.htc.R.style.TextAppearance_InputField_EditInput_Counter);
	}

	/**
	 * selectedColor needs at least three entries: index 1 is the overlay color and index 2 the
	 * category color. ret must be the image-button type when hasImageButton is true and the
	 * text-button type otherwise, or the cast throws ClassCastException.
	 */
	static void updateColor(int[] selectedColor, View ret, boolean hasImageButton, boolean toEdit) {
		if (hasImageButton) {
			final HtcImageButton button = (HtcImageButton) ret;
			button.setCustomOverlayColor(selectedColor[1]);
			button.setCustomCategoryColor(selectedColor[2]);
		} else {
			final HtcButton button = (HtcButton) ret;
			button.setCustomOverlayColor(selectedColor[1]);
			button.setCustomCategoryColor(selectedColor[2]);
			// In edit mode, the text and left icon also take the category color, matching
			// setTextButtonAppearance's edit styling.
			if (toEdit) {
				button.setTextColor(selectedColor[2]);
				Drawable[] drawables = button.getCompoundDrawables();
				if (drawables[0] != null) {
					drawables[0].mutate().setColorFilter(selectedColor[2], Mode.SRC_ATOP);
				}
			}
		}
	}
}
