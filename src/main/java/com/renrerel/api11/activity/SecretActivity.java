/*
 * Builds, in code, a vertical list of three check boxes for Level's AirFav, toggle and vuvuzela
 * switches. Each box starts from Level's stored value, and one shared listener passes every change
 * to the matching setter.
 */
package com.renrerel.api11.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.renrerel.api11.Level;

/**
 * The hidden switches of Level, opened by the konami text on the tweet screen. Each tick is
 * stored at once.
 */
public class SecretActivity extends Activity {
	private Level level;
	private CheckBox airFav, toggle, vuvuzela;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		level = new Level(this);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		airFav = new CheckBox(this);
		airFav.setText("エアふぁぼ");
		airFav.setLayoutParams(lp);
		// The stored values are set before the listener is attached below, so filling the boxes
		// does not call the setters.
		airFav.setChecked(level.AirFav());

		toggle = new CheckBox(this);
		toggle.setText("ふぁぼ固定");
		toggle.setLayoutParams(lp);
		toggle.setChecked(level.toggle());

		vuvuzela = new CheckBox(this);
		vuvuzela.setText("ブブゼラ");
		vuvuzela.setLayoutParams(lp);
		vuvuzela.setChecked(level.vuvuzela());

		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The listener tells the boxes apart by identity with the fields, so the fields
				// must be assigned before any box can fire.
				if (buttonView == airFav) {
					level.setAirFav(isChecked);
				} else if (buttonView == toggle) {
					level.setToggle(isChecked);
				} else if (buttonView == vuvuzela) {
					level.setVuvuzela(isChecked);
				}
			}
		};
		airFav.setOnCheckedChangeListener(listener);
		toggle.setOnCheckedChangeListener(listener);
		vuvuzela.setOnCheckedChangeListener(listener);

		// Layoutを作成
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(airFav);
		layout.addView(toggle);
		layout.addView(vuvuzela);
		setContentView(layout);
	}
}
