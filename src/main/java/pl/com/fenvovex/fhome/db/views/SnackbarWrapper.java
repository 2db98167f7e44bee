/*
 * Builds a Snackbar on the activity's root content view and shows it with its text view allowed up
 * to five lines. The static make overloads take the text directly or as a string resource id
 * resolved through the activity.
 */
package pl.com.fenvovex.fhome.db.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

public class SnackbarWrapper {

	private final int mDuration;
	private final Context mActivity;
	private final CharSequence mText;

	public static SnackbarWrapper make(Activity activity, CharSequence text, int duration) {
		return new SnackbarWrapper(activity, text, duration);
	}

	public static SnackbarWrapper make(Activity activity, Integer text, int duration) {
		return new SnackbarWrapper(activity, activity.getText(text), duration);
	}

	private SnackbarWrapper(Activity activity, CharSequence text, int duration) {
		this.mActivity = activity;
		this.mText = text;
		this.mDuration = duration;
	}

	public void show() {
		// Both factories pass an Activity to the private constructor, so this cast holds.
		View view = ((Activity) this.mActivity).findViewById(android.R.id.content);
		Snackbar snackbar = Snackbar.make(view, mText, mDuration);
		TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		textView.setMaxLines(5);
		snackbar.show();
	}
}
