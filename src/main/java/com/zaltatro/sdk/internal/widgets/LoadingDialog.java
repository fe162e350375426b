/*
 * Shows a non-cancelable loading dialog with a transparent, untitled window, finding its layout
 * and views by resource name at runtime. The constructor sets up the window before inflating
 * content, setMessage replaces the tip text afterward, and show also makes the progress bar
 * visible.
 */
package com.zaltatro.sdk.internal.widgets;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaltatro.sdk.internal.utils.ResourceHelper;
import com.kuyou.framework.common.base.BaseDialog;

public class LoadingDialog extends BaseDialog {

	private CustomProgressBar progressBar;
	private TextView tipsView;
	private String messageText;
	private Activity activity;

	public LoadingDialog(Activity activity) {
		this(activity, "");
	}

	public LoadingDialog(Activity activity, String message) {

		super(activity, 0);
		setCancelable(false);
		// Window features must be requested before setContentView in initViews, since Android
		// throws otherwise.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		this.activity = activity;
		
		messageText = message;

		initViews();
	}

	private void initViews() {
		setContentView(ResourceHelper.getLayoutId(getContext(),
				"kg_custom_progressdialog"));
		progressBar = findViewById(ResourceHelper.getViewId(
				getContext(), "progress_loading_bar"));
		tipsView = findViewById(ResourceHelper.getViewId(getContext(),
				"tv_loading_tips"));
		// Joining with an empty string shows a null message as the text "null".
		tipsView.setText(messageText + "");

	}

	public void setMessage(String message) {
		this.messageText = message;
		tipsView.setText(messageText + "");
	}

	@Override
	public void show() {
		super.show();
		progressBar.setVisibility(View.VISIBLE);
	}

}
