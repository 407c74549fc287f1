/*
 * Edits the keyword list stored under the name passed in the extras. Typed text is added as a
 * positive or a negative word by the two buttons, and tapping a listed item deletes it. Both paths
 * change the KeywordList and then notify the adapter so the list redraws.
 */
package com.renrerel.api11.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.renrerel.api11.KeywordList;
import com.renrerel.api11.R;
import com.renrerel.api11.TwoTypeKeywordAdapter;

public class KeywordSettingActivity extends Activity implements View.OnClickListener{
	private ListView mListView;
	private Button mAddButton;
	private Button mNgButton;
	private EditText mEditText;
	private BaseAdapter mAdapter;
	private KeywordList mList;
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.keyword_setting);
		mAddButton = (Button)findViewById(R.id.addButton);
		mNgButton = (Button)findViewById(R.id.ngButton);
		mEditText = (EditText)findViewById(R.id.keywordEdit);
		mListView = (ListView)findViewById(R.id.listView);
		mAddButton.setOnClickListener(this);
		mNgButton.setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		String name = "N/A";
		if(extras != null){
			name = extras.getString("name");
		}
		// Without a name in the extras, the activity asks to finish.
		if(name.equals("N/A")){
			finish();
		}
		mList = new KeywordList(this, name);
		mAdapter = new TwoTypeKeywordAdapter(this, mList);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(getResources().getDrawable(
		R.drawable.listview_black_divider));
		// タップした項目を削除する
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	  // The adapter item is the keyword string itself, and it is passed straight to
		    	  // delete.
		    	  String str = (String) mListView.getItemAtPosition(position);
		    	  mList.delete(str);
		    	  mAdapter.notifyDataSetChanged();
		      }
		    });
	}
	public void onClick(View button) {
		String text = mEditText.getText().toString();
		// Both buttons ignore empty input; the field is cleared only after a word has been added.
		if(text.length() == 0){
			return;
		}
		if(button == mAddButton){
			mList.addPositiveWord(text);
			mAdapter.notifyDataSetChanged();
			mEditText.setText("");
			mEditText.clearFocus();
		}else if(button == mNgButton){
			mList.addNegativeWord(text);
			mAdapter.notifyDataSetChanged();
			mEditText.setText("");
			mEditText.clearFocus();
		}
	}
}
