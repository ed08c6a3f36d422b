/*
 * Wraps a shared title bar layout. The constructor finds its child views inside a given view, and
 * the setters switch their visibility and content. setTitle chooses between plain text and the
 * segment control by how many titles it gets. setSegmentControlListener accepts a listener only
 * while the segment control is visible, so setTitle with two or more titles must come first.
 * Setters that return this can be chained.
 */
package com.solronix.business.tools;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.widget.segmentcontrol.SegmentControl;

/**
 * 	标题栏类
 */
public class TitleBar {

	private ImageButton backButton;
	private TextView titleText;
	private TextView rightText;
	private ImageButton rightButton;
	private SegmentControl segmentControl;


	public TitleBar(View view) {
		// If an id is missing from the given view, the field stays null and the setters that use
		// it throw.
		this.backButton		= (ImageButton) view.findViewById(R.id.ivb_main_common_title_back);
		this.titleText 		= (TextView) view.findViewById(R.id.tv_main_common_title_title);
		this.rightText		= (TextView) view.findViewById(R.id.tv_main_common_title_right_text);
		this.segmentControl = (SegmentControl) view.findViewById(R.id.sc_main_common_title_title);
		this.rightButton    = (ImageButton) view.findViewById(R.id.ivb_main_common_title_right_btn);
	}


	/**
	 * 获取标题栏内的分段控制器
	 * @return 分段控制器对象
	 */
	public SegmentControl getSegmentControl(){
		return segmentControl;
	}


	/**
	 *	设置标题内容
	 *	@param title 内容
	 *	@return this
	 */
	public TitleBar setTitle(String... title) {
		// setTitle() with no arguments passes an empty array, not null; length 0 takes the else
		// branch and shows an empty segment control.
		if (title == null) {
			throw new IllegalArgumentException("title can not be null!");
		}
		if (title.length == 1) {
			this.titleText.setVisibility(View.VISIBLE);
			this.segmentControl.setVisibility(View.GONE);
			this.titleText.setText(title[0]);
		} else {
			this.titleText.setVisibility(View.GONE);
			this.segmentControl.setVisibility(View.VISIBLE);
			this.segmentControl.setText(title);
		}
		return this;
	}


	/**
	 * 	设置右边图标
	 * 	@param drawable	右边图标图片资源
	 * 	@return this
	 */
	public TitleBar setRightButton(int visibility, int drawable, View.OnClickListener listener){
		// Any value other than the three View constants falls back to GONE; the image is set
		// whatever the visibility.
		switch (visibility){
			case View.VISIBLE:
				this.rightButton.setVisibility(View.VISIBLE);
				break;
			case View.INVISIBLE:
				this.rightButton.setVisibility(View.INVISIBLE);
				break;
			case View.GONE:
				this.rightButton.setVisibility(View.GONE);
				break;
			default:
				this.rightButton.setVisibility(View.GONE);
				break;
		}
		this.rightButton.setImageResource(drawable);
		// A null listener keeps the previous click listener instead of clearing it.
		if(listener != null)
			this.rightButton.setOnClickListener(listener);
		return this;
	}

	public void setRightButtonVisibility(int visibility){
		// Same mapping as in setRightButton, without touching the image or listener.
		switch (visibility){
			case View.VISIBLE:
				this.rightButton.setVisibility(View.VISIBLE);
				break;
			case View.INVISIBLE:
				this.rightButton.setVisibility(View.INVISIBLE);
				break;
			case View.GONE:
				this.rightButton.setVisibility(View.GONE);
				break;
			default:
				this.rightButton.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * 	设置右边文本
	 * 	@param status		右边文本状态
	 * 	@param rightText	右边文本内容
	 * 	@param listener		点击事件监听
	 * 	@return this
	 * 	@throws IllegalArgumentException 传入参数错误
	 */
	public TitleBar setRightText(int status, String rightText, View.OnClickListener listener) {
		// Visibility is applied before the null check, so a null text still changes visibility and
		// then throws.
		switch (status) {
			case View.VISIBLE:
				this.rightText.setVisibility(View.VISIBLE);
				break;
			case View.INVISIBLE:
				this.rightText.setVisibility(View.INVISIBLE);
				break;
			case View.GONE:
				this.rightText.setVisibility(View.GONE);
				break;
			default:
				this.rightText.setVisibility(View.GONE);
				break;
		}
		if (rightText == null) {
			throw new IllegalArgumentException("right text can not be null!");
		}
		this.rightText.setText(rightText);
		// A null listener keeps any earlier click listener.
		if (listener != null) {
			this.rightText.setOnClickListener(listener);
		}
		return this;
	}

	/**
	 * 设置分段控制点击事件监听
	 * @param listener 监听
	 */
	public void setSegmentControlListener(SegmentControl.OnSegmentControlClickListener listener){
		// Throws unless an earlier setTitle call with several titles made the segment control
		// visible.
		if (this.segmentControl.getVisibility() != View.VISIBLE) {
			throw new IllegalArgumentException("sc_title unvisible!");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener can not be null!");
		}
		this.segmentControl.setOnSegmentControlClickListener(listener);
	}


}
