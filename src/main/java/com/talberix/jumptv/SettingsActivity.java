/*
 * Settings screen with four buttons: server settings behind a code prompt, clearing the stored
 * user, version details, and an autostart-at-boot toggle. The server and version buttons open
 * ItemDetailActivity with item_id "1" and "3". Clearing the user and toggling autostart both go
 * through EPGBrowserInterface. The callback methods are empty; the interfaces are implemented so
 * that fragments needing them can attach, and ServerListFragment throws on attach without
 * SvrInfoChangeCallBack.
 */
package com.talberix.jumptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;

import com.selsatix.settings.CustomDialog;
import com.selsatix.settings.ItemListFragment;
import com.selsatix.settings.ServerFragment;
import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.js.EPGBrowserInterface;

/**
 * Settings screen: server settings (password protected), clearing the user,
 * version info and the autostart-at-boot toggle.
 */
public class SettingsActivity extends Activity
        implements ItemListFragment.Callbacks, ServerFragment.SvrCallbacks, ServerListFragment.SvrInfoChangeCallBack{
    /**
     * Created lazily by initEPGBI and used only by the autostart button.
     */
    private EPGBrowserInterface mEPGBI = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Button btnSvr = findViewById(R.id.buttonServer);
        btnSvr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog dlg = new CustomDialog(SettingsActivity.this,
                        getString(R.string.server_pwd_title), true, new CustomDialog.OnCustomDialogListener() {
                            @Override
                            public void onBtnClick(int nID, String strEditText) {
                                // Only button ID 1 from CustomDialog goes on; any other ID is
                                // ignored.
                                if (nID != 1) {
                                    return;
                                }
                                // The entry is compared case-insensitively with a fixed code. A
                                // wrong or empty entry shows an error and stays on this screen.
                                if (strEditText.length() == 0 || !strEditText.equalsIgnoreCase("010305")) {
                                    Dialog dialog = new AlertDialog.Builder(SettingsActivity.this).setTitle(getString(R.string.mb_tip)).setMessage(getString(R.string.server_pwd_error))
                                            .setPositiveButton(getString(R.string.mb_btn_ok), null)
                                            .create();
                                    dialog.show();
                                } else {
                                    // A correct entry opens the detail screen for server settings,
                                    // chosen by item_id "1".
                                    Intent detailIntent = new Intent(SettingsActivity.this, ItemDetailActivity.class);
                                    detailIntent.putExtra("item_id", "1");
                                    startActivity(detailIntent);
                                }
                            }
                        });
                dlg.show();
            }
        });
        Button btnUser = findViewById(R.id.buttonUser);
        btnUser.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog dlg = new  CustomDialog(SettingsActivity.this, getString(R.string.user_to_clear), true,
                        new CustomDialog.OnCustomDialogListener() {
                            @Override
                            public void onBtnClick(int nID, String strEditText) {
                                if (nID != 1) {
                                    return;
                                }
                                // Clearing drops the WebView session cookies and stores an empty
                                // user through EPGBrowserInterface. CookieSyncManager is created
                                // first because older platforms need it before CookieManager is
                                // used.
                                EPGBrowserInterface pi = new EPGBrowserInterface(SettingsActivity.this, null, null);
                                CookieSyncManager.createInstance(SettingsActivity.this);
                                CookieManager.getInstance().removeSessionCookie();
                                pi.setUser("");
                                new AlertDialog.Builder(SettingsActivity.this).setTitle(getString(R.string.mb_tip)).setMessage(getString(R.string.user_clear_done))
                                        .setPositiveButton(getString(R.string.mb_btn_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Settings closes once the user acknowledges the
                                                // clear.
                                                SettingsActivity.this.finish();
                                            }
                                        })
                                        .show();
                            }
                        });
                dlg.show();
                // The same prompt dialog serves as a plain confirmation: after show(), its text
                // field is hidden and its title is centred.
                dlg.findViewById(R.id.edit).setVisibility(View.GONE);
                dlg.findViewById(R.id.textTitle).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
        });
        Button btnVersion = findViewById(R.id.buttonVersion);
        btnVersion.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detailIntent = new Intent(SettingsActivity.this, ItemDetailActivity.class);
                detailIntent.putExtra("item_id", "3");
                startActivity(detailIntent);
            }
        });
        final Button btnAutostart = findViewById(R.id.buttonAutostart);
        // Must run before the label is set, since mEPGBI is null until initEPGBI creates it.
        initEPGBI(getBaseContext());
        // The label names the action the button will take: disable when autostart is on, enable
        // when it is off.
        btnAutostart.setText(mEPGBI.isAutoStartAtBoot() ? R.string.settings_autostart_disable : R.string.settings_autostart_enable);
        btnAutostart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag, then reads it back so the label follows the value
                // actually stored.
                mEPGBI.setAutoStartAtBoot(!mEPGBI.isAutoStartAtBoot());
                btnAutostart.setText(mEPGBI.isAutoStartAtBoot() ? R.string.settings_autostart_disable : R.string.settings_autostart_enable);
            }
        });
    }
    /**
     * Empty; present only to satisfy the fragment callback interfaces.
     */
    @Override
    public void onServerSettingsSelected(String id) {
    }
    @Override
    public void onItemSelected(String id) {
    }
    @Override
    public void onServerInfoChanged(ServerList.ServerInfo si) {
    }
    /**
     * Creates the interface once; later calls keep the existing instance.
     */
    void initEPGBI(Context ct) {
        if (mEPGBI == null) {
            mEPGBI = new EPGBrowserInterface(ct, null, null);
        }
    }
}
