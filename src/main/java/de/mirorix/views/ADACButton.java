package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.mirorix.application.AppProperties;

/**
 * Square grid button of the ADAC menu styles: a frame on the bordered grid background, which
 * changes color while pressed. Subclasses add the text and the icon.
 */
public class ADACButton extends FrameLayout {

	public ADACButton(Context context) {
		this(context, null, 0);
	}

	public ADACButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ADACButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(AppProperties.getMenuColors().getGridWithBorderBackgroundSelector());
	}
}
