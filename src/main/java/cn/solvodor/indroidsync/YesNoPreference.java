/*
 * A dialog preference that asks a yes/no question. Every constructor leads to the three-argument
 * one, and the platform's yesNoPreferenceStyle is the default style.
 */
package cn.solvodor.indroidsync;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A preference that asks a yes/no question in its dialog; subclasses act on the answer in
 * onClick.
 */
public class YesNoPreference extends DialogPreference {

	public YesNoPreference(Context context) {
		this(context, null);
	}

	public YesNoPreference(Context context, AttributeSet attrs) {
		// Without an explicit style, the platform's yes/no dialog style is used.
		this(context, attrs, android.R.attr.yesNoPreferenceStyle);
	}

	public YesNoPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
