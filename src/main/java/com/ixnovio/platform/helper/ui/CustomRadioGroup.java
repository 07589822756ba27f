package com.ixnovio.platform.helper.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixnovio.platform.resource.KNPlatformResource;

/**
 * The gender choice: male, female and other. The index is the gender code the server uses: 0
 * other, 1 male, 2 female.
 */
public class CustomRadioGroup extends RadioGroup {

	private static final String[] LABELS = { "k9_info_upload_profile_other",
			"k9_info_upload_profile_male", "k9_info_upload_profile_female" };

	/**
	 * The buttons share width (or height, when vertical) equally.
	 */
	public CustomRadioGroup(Context context, int width, int height, boolean vertical) {
		super(context);
		setOrientation(vertical ? VERTICAL : HORIZONTAL);
		int textSize = (int) ((vertical ? height / 3f : height) * 0.4f);
		for (int index : new int[] { 1, 2, 0 }) {
			RadioButton button = new RadioButton(context);
			// View ids must be positive, so the index is stored one higher.
			button.setId(index + 1);
			button.setText(KNPlatformResource.getInstance().getString(context, LABELS[index]));
			button.setTextColor(UIUtils.TEXT_SOLID_COLOR);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			addView(button, vertical ? new LayoutParams(width, height / 3)
					: new LayoutParams(width / 3, height));
		}
	}

	/** Checks the button of the given gender code. */
	public void setCheckedButton(int index) {
		check(index + 1);
	}

	/** The checked gender code, or -1 when nothing is checked. */
	public int getIndex() {
		return getCheckedRadioButtonId() - 1;
	}
}
