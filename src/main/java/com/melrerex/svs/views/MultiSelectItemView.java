/*
 * A list row that inflates R.layout.multi_select_item and registers itself as its own click
 * listener. Each click flips the View's built-in selected flag, so the selection is kept there and
 * not in a separate field.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrerex.svs.R;

public class MultiSelectItemView extends LinearLayout implements View.OnClickListener{

	private TextView nameView;
	
	public MultiSelectItemView(Context context) {
		super(context);
		initViews(context, null, 0);
	}
	
	private void initViews(Context context, AttributeSet attrs, int defStyle)
	{
		View.inflate(context, R.layout.multi_select_item, this);
		nameView = (TextView)findViewById(R.id.textView_item_name);
		setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		// setSelected also passes the state down to child views, so selector drawables in the
		// layout can follow it.
		setSelected(!isSelected());
	}
	
	public void setItemName(String name)
	{
		nameView.setText(name);
	}
}
