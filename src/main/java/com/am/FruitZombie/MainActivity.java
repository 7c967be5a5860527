/*
 * Forwards each lifecycle callback, the back press and configuration changes of the game activity
 * to the static Wrapper helper, while keeping GameActivity's own handling. On start-up callbacks
 * Wrapper runs after super, and on teardown callbacks it runs before super, so Wrapper always acts
 * while the activity is fully set up.
 */
package com.am.FruitZombie;

import android.content.res.Configuration;
import android.os.Bundle;

import com.am.wrapper.Wrapper;

import org.haxe.nme.GameActivity;

public class MainActivity extends GameActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Wrapper.onCreate(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Wrapper.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Wrapper.onResume(this);
	}

	@Override
	protected void onPause() {
		Wrapper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Wrapper.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Wrapper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Wrapper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Wrapper.onConfigurationChanged(this, newConfig);
	}
}
