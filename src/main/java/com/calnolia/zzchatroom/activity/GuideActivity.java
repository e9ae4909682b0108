package com.calnolia.zzchatroom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 引导页, opened by InitDataActivity once the local data is ready. Written for this project from
 * its caller: the guide pictures are not in the tree, so it goes straight on to the login screen.
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, LoginActivity.class));
		// Finishing takes this page off the back stack, so Back from login does not return here.
		finish();
	}
}
