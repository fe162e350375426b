/*
 * Subclasses ProgressBar with only the two-argument constructor that layout inflation calls, so
 * XML can name it but code cannot build it without attributes.
 */
package com.zaltatro.sdk.internal.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The loading dialog's spinner, inflated from kg_custom_progressdialog.
 */
public class CustomProgressBar extends ProgressBar {

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
