/*
 * Dialog preference that, when its dialog view is bound, turns any web URLs in the view's link
 * text into clickable links before the standard binding runs.
 */
package com.melrarex.music;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class DialogDismlairPreference
extends DialogPreference {

	public DialogDismlairPreference (Context oContext, AttributeSet attrs)
	{
		super (oContext, attrs);
	}

	@Override
	public void onBindDialogView(View view)
	{
		final TextView link = (TextView)view.findViewById(R.id.link);
		if(link != null)
		{
			Linkify.addLinks(link, Linkify.WEB_URLS);
		}
		super.onBindDialogView(view);
	}
}
