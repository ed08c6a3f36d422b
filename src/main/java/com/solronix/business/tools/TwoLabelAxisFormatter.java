/*
 * Labels a chart Y axis with two strings: one for the value zero and the other for every other
 * value.
 */
package com.solronix.business.tools;

import com.github.mikephil.charting.components.YAxis;

/**
 * 两点轴格式化
 */
public class TwoLabelAxisFormatter implements com.github.mikephil.charting.b.h {

	private String zeroLabel;
	private String otherLabel;

	public TwoLabelAxisFormatter(String zeroLabel, String otherLabel) {
		this.zeroLabel	= zeroLabel;
		this.otherLabel = otherLabel;
	}

	@Override
	public String a(float value, YAxis axis) {
		// Uses exact float equality, so a value such as 0.0001 gets otherLabel.
		return (value == 0)?zeroLabel:otherLabel;
	}
}
