/*
 * A menu row that inflates R.layout.menu_item into itself and exposes setters for its icon, label
 * text and label color. Every constructor funnels into the three-argument one, so the child views
 * are always looked up right after inflation.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrerex.svs.R;

public class MenuItemView extends LinearLayout{

	private ImageView iconView;
	private TextView labelView;
	
	public MenuItemView(Context context)
	{
		this(context, null);
	}
	
	public MenuItemView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public MenuItemView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		View.inflate(context, R.layout.menu_item, this);
		
		iconView = (ImageView)findViewById(R.id.imageView_item_icon);
		labelView = (TextView)findViewById(R.id.textView_item_text);
	}
	
	/**
	 * A resId of 0 or below hides the icon as INVISIBLE, so it still takes up its space in the
	 * row. A positive id shows the icon and loads the image.
	 */
	public void setIconRes(int resId) {
		if(resId > 0)
		{
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(resId);
		}else
		{
			iconView.setVisibility(View.INVISIBLE);
		}		
	}
	
	public void setText(String text)
	{
		if(labelView != null)
			labelView.setText(text);
	}
	
	public void setTextColor(int color)
	{
		labelView.setTextColor(color);
	}
}
