/*
 * Restores a level and experience value from an incoming intent into the "lvSystem" preferences.
 * The write happens only when the action is the backup action and the incoming level is not below
 * the stored one, and a toast reports each of the three outcomes.
 */
package com.renrerel.api11.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

public class BackupActivity extends Activity{
	//バックアップ用Activity
	public void onCreate(Bundle b){
		super.onCreate(b);
		Intent intent = getIntent();
		SharedPreferences setting = getSharedPreferences("lvSystem", MODE_PRIVATE);
		 if (intent.getAction().equals("com.renrerel.backup")) {
			 int lv = intent.getIntExtra("level", 1);
			 int exp = intent.getIntExtra("experience", 0);
			 int old_lv = setting.getInt("level", 1);
			 // Equal levels still overwrite, so experience can be restored at the same level:
			 // stored 5 and incoming 5 is accepted, stored 6 and incoming 5 is refused.
			 if(lv >= old_lv){
			 SharedPreferences.Editor edit = setting.edit();
			 edit.putInt("level", lv);
			 edit.putInt("experience", exp);
			 edit.commit();
			 Toast.makeText(getApplicationContext(), "復元しました", Toast.LENGTH_SHORT).show();
			 }else{
				 Toast.makeText(getApplicationContext(), "今のレベルのほうが高いよ", Toast.LENGTH_SHORT).show(); 
			 }
		 }else{
			 Toast.makeText(getApplicationContext(), "なにかがおかしいよ", Toast.LENGTH_SHORT).show();
		 }

	}

}
