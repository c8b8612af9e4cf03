/*
 * An ImageView used as a two-state check mark, showing one image when checked and another when
 * not. setCheck stores the state and swaps the image, and each constructor calls it, so a new view
 * shows the unchecked image.
 */
package com.norvirio.teacherrecontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvirio.teacherrecontrol.R;

public class ChooseView extends ImageView {
	private int checkedImageId = R.mipmap.choose_on;
	private int uncheckedImageId = R.mipmap.choose_off;
	private boolean checked = false;

	public ChooseView(Context context) {
		super(context);
		updateImage();
	}
	public ChooseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateImage();
	}
	public ChooseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateImage();
	}

	private void updateImage() {
		setCheck(checked);
	}

	public void setCheck(boolean check) {
		checked = check;
		if (checked) {
			setImageResource(checkedImageId);
		} else {
			setImageResource(uncheckedImageId);
		}
	}

	public Boolean isChecked() {
		return checked;
	}

	/**
	 * Only stores the new images; the displayed image changes on the next setCheck call.
	 */
	public void setImageIds(int onImageId, int offImageId) {
		this.checkedImageId = onImageId;
		this.uncheckedImageId = offImageId;
	}
}
