/*
 * Shows one settings detail page, chosen by the "item_id" intent extra, in
 * settings_detail_container. Ids 1, 2, 3 and 6 open the server, user, version and server-list
 * pages. The server page calls onServerSettingsSelected to push a list page onto the back stack.
 * The list page calls onServerInfoChanged to put the server page back with the chosen entry, and
 * Back pops the list page when it can, otherwise it finishes the activity.
 */
package com.talberix.jumptv;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.selsatix.settings.ServerFragment;
import com.selsatix.settings.UserFragment;
import com.selsatix.settings.VersionFragment;
import com.selsatix.settings.dummy.ServerList;

public class ItemDetailActivity extends FragmentActivity 
								implements ServerFragment.SvrCallbacks,
										   ServerListFragment.SvrInfoChangeCallBack{

	/**
	 * Kept so onServerInfoChanged can reuse the server page already shown; it is null unless id 1
	 * opened it or that callback created one.
	 */
	private ServerFragment mSvrFragment = null;
	private final String mStrServerListUrl = null;
	private Handler mHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);
		mHandler = new Handler();
		// Runs only on a fresh start; after recreation the fragment manager restores the page that
		// was shown.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().disallowAddToBackStack();

			// An id other than 1, 2, 3 or 6 adds no fragment, leaving the container empty.
			String strID = getIntent().getStringExtra("item_id");
			
			if(strID.equalsIgnoreCase("1")){
				Bundle arguments = new Bundle();
				arguments.putString("item_id",
						getIntent().getStringExtra("item_id"));
				mSvrFragment = new ServerFragment();
				mSvrFragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.settings_detail_container,	mSvrFragment)
						.commit();
			}
			else if(strID.equalsIgnoreCase("3")){
				Bundle arguments = new Bundle();
				arguments.putString("item_id",
						getIntent().getStringExtra("item_id"));
				VersionFragment verfrag = new VersionFragment();
				verfrag.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.settings_detail_container,	verfrag)
						.commit();
			}
			else if(strID.equalsIgnoreCase("2")){
				Bundle arguments = new Bundle();
				arguments.putString("item_id",
						getIntent().getStringExtra("item_id"));
				UserFragment userfrag = new UserFragment();
				userfrag.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.settings_detail_container,	userfrag)
						.commit();
			}
			else if(strID.equalsIgnoreCase("6")){
				// Id 6 passes the URL through under the open_url key, the same key
				// onServerSettingsSelected uses, instead of item_id.
				Bundle arguments = new Bundle();
				arguments.putString(getString(R.string.open_url),
						getIntent().getStringExtra(getString(R.string.open_url)));
				ServerListFragment listfrag = new ServerListFragment();
				listfrag.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.settings_detail_container,	listfrag)
						.commit();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
			if(keyCode == KeyEvent.KEYCODE_BACK)
	        {
				// Back on a list page opened from the server page goes back to that page.
				if(!(getSupportFragmentManager().findFragmentById(R.id.settings_detail_container) instanceof ServerListFragment)
						|| !getSupportFragmentManager().popBackStackImmediate()){
					finish();
				}
				// Back is always consumed here, so the default handling never runs for it.
				bRet = true;
	        }
			else{
				bRet = super.onKeyDown(keyCode, event);
			}
	    return bRet;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onServerInfoChanged(ServerList.ServerInfo si) {
		// When the list page was opened directly by id 6, no server page exists yet, so a new one
		// is created with no arguments.
		if (mSvrFragment == null) {
			mSvrFragment = new ServerFragment();
		}
		// The chosen entry is handed to the page before the transaction replaces the list page
		// with it.
		mSvrFragment.onServerInfoChanged(si);
		FragmentTransaction fgm = getSupportFragmentManager().beginTransaction();
		fgm.replace(R.id.settings_detail_container, mSvrFragment);
		fgm.commit();
	}

	@Override
	public void onServerSettingsSelected(String strUrl) {
		Bundle arguments = new Bundle();
		arguments.putString(getString(R.string.open_url),	strUrl);
		ServerListFragment listfrag = new ServerListFragment();
		listfrag.setArguments(arguments);
		FragmentTransaction fgm = getSupportFragmentManager().beginTransaction();
		fgm.replace(R.id.settings_detail_container,	listfrag);
		// This back-stack entry is what lets onKeyDown pop back to the server page.
		fgm.addToBackStack(null);
		fgm.commit();
	}
}
