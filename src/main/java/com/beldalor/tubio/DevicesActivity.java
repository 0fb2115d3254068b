/*
 * Shows the device list that BrowserActivity supplies in a single-choice list and keeps the
 * checked row in line with BrowserActivity's current cast session. Tapping a row asks
 * BrowserActivity to switch to that device, after a confirm dialog when a player is playing, and
 * refuses type-0 devices whose DLNA type is not "MediaRenderer". When started with a "videoUrl"
 * extra, the accept button plays that URL on the chosen device and closes the screen, and a back
 * press asks before leaving. A static field exposes the most recently created activity, and a flag
 * records whether it sits between resume and pause.
 */
package com.beldalor.tubio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class DevicesActivity extends AppCompatActivity implements
        View.OnClickListener  {
    /**
     * Set true in onResume and false in onPause, and read through isVisible.
     */
    private boolean visible;
    /**
     * Assigned in onCreate and returned by getInstance; nothing here clears it.
     */
    private static DevicesActivity instance;
    private ListAdapter adapter;
    private ListView listView;
    /**
     * Read from the intent on each onResume; when non-null it shows the accept button and makes a
     * back press ask for confirmation.
     */
    private String selectedUrl;

    /**
     * Must run after setContentView, because the view is looked up in the inflated layout; a
     * layout without this id throws here.
     */
    private void initListView() {
        listView = findViewById(R.id.listView);

        if (listView == null)
            throw new RuntimeException("ListView cannot be null. Please set a valid ListViewId");

        listView.setOnItemClickListener(itemClickListener);
    }

    public static AppCompatActivity getInstance() {

        return instance;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DevicesActivity.this.handleItemClick((ListView) parent, view, position, id);
        }

    };

    /**
     * Uses getAdapter and getListView rather than its arguments, and compares each row with the
     * cast session via equals. Only the first match is checked. With no session, the checks are
     * left as they are.
     */
    private void selectCurrentDevice(ListAdapter adapter, ListView list) {
        if (BrowserActivity.instance().getCastSession() != null) {
            for (int pos = 0; pos < getAdapter().getCount(); pos++) {
                RemoteDevice2 item = (RemoteDevice2) getAdapter().getItem(pos);
                if (item.equals(BrowserActivity.instance().getCastSession())) {
                    getListView().setItemChecked(pos, true);
                    break;
                }
            }
        }
    }

    protected ListView getListView() {
        if (listView == null) {
            initListView();
        }
        return listView;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Puts the check back on the current device after a switch was cancelled.
     */
    public void cancelSelection() {
        selectCurrentDevice(getAdapter(), getListView());
    }

    /**
     * Refused devices get their check removed and the current device's check restored. Otherwise
     * the switch is immediate when BrowserActivity is missing or finishing, or no player is
     * playing. If a player is playing, it happens only when OK is pressed in the dialog, after
     * stopping and resetting the player, and Cancel restores the previous check.
     */
    protected void handleItemClick(ListView l, View v, int position, long id) {
        final RemoteDevice2 selectedDevice = (RemoteDevice2) getAdapter().getItem(position);
        // For example, a type-0 device whose DLNA type string is anything other than
        // "MediaRenderer" ends here and never reaches switchDevice.
        if (selectedDevice.getType() == 0 && !selectedDevice.getDlnaDevice().getType().
                getType().equals("MediaRenderer")) {
            getListView().setItemChecked(position, false);
            Toast.makeText(this, selectedDevice.toString() +
                    getResources().getString(R.string.not_supported), Toast.LENGTH_SHORT).show();
            selectCurrentDevice(getAdapter(), getListView());
            return;
        }

        final BrowserActivity instance = BrowserActivity.instance();
        if (instance == null || instance.getActivePlayer() == null || instance.isFinishing() ||
            !instance.getActivePlayer().isPlaying()) {
            BrowserActivity.instance().switchDevice(selectedDevice);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.playing));
            builder.setMessage(getResources().getString(R.string.confirm_stop));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            BrowserActivity.instance().getActivePlayer().stop();
                            BrowserActivity.instance().resetPlayerState();
                            BrowserActivity.instance().switchDevice(selectedDevice);
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(
                                                                      DialogInterface dialogInterface,
                                                                      int i) {
                                                                  selectCurrentDevice(getAdapter(),
                                                                          getListView());
                                                              }
                                                          }
            );
            AlertDialog confirmDialog = builder.create();
            confirmDialog.show();

        }

        // Runs right after the branch above, so on the dialog path it fires before the user has
        // answered.
        if (selectedDevice.getType() == 1) {
            instance.syncCastItem();
        }
    }

    /**
     * Stores the adapter and binds it to the list under the same lock, so getAdapter and the list
     * refer to one adapter.
     */
    public void setListAdapter(ListAdapter adapter) {
        synchronized (this) {
            this.adapter = adapter;
            getListView().setAdapter(adapter);
        }
    }

    @Override
    public void onBackPressed() {
        // Without a pending URL or without a cast session, back behaves normally.
        if (selectedUrl == null || BrowserActivity.instance().getCastSession() == null) {
            super.onBackPressed();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirm_exit));
        // The positive button is labelled "no" and has no listener, so it only closes the dialog;
        // leaving is on the negative "exit" button.
        builder.setPositiveButton(getResources().getString(R.string.no), null);
        builder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DevicesActivity.super.onBackPressed();
                    }
                }
        );
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        // Accept needs a chosen device. Without a session it shows a toast and stays open; with
        // one it plays the pending URL, if any, and closes.
        if (v.getId() == R.id.devicesButton) {
            if (BrowserActivity.instance().getCastSession() == null) {
                Toast.makeText(this, getResources().getString(R.string.select_playback),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (selectedUrl != null)
                BrowserActivity.instance().playUrl(selectedUrl);

            finish();
        }
    }

    /**
     * Any exception during setup finishes the activity. The local toggle starts checked when the
     * current device has type 6.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.devices_layout);

        try {
            instance = this;
            // The list shows BrowserActivity's own adapter, so changes to the devices there appear
            // here directly.
            final ArrayAdapter deviceAdapter = BrowserActivity.instance().getAdapter();
            if (deviceAdapter == null)
                finish();
            setListAdapter(deviceAdapter);
            final ListView list = getListView();
            if (list == null)
                finish();
            list.setItemsCanFocus(false);
            // In single-choice mode, checking one row with setItemChecked unchecks the previously
            // checked row.
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setEmptyView(findViewById(R.id.empty));
            // Re-applies the check whenever the device list changes, because added or removed rows
            // would otherwise move the check to the wrong position.
            deviceAdapter.registerDataSetObserver(
                    new DataSetObserver() {
                    public void onChanged() {
                        selectCurrentDevice(deviceAdapter, list);
                    }
                }
            );

            ImageView acceptButton = (ImageView) findViewById(R.id.devicesButton);
            acceptButton.setOnClickListener(this);

            RadioButton localToggle = findViewById(R.id.localToggle);
            RemoteDevice2 currentItem = BrowserActivity.instance().getCastSession();
            if (currentItem != null && currentItem.getType() == 6)
                localToggle.setChecked(true);
            else
                localToggle.setChecked(false);

            localToggle.setText(BrowserActivity.instance().getDeviceLabel());
            // Only the checked state acts; unchecking the toggle calls nothing.
            localToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b)
                        BrowserActivity.instance().setLocalPlayback(b);
                }
            });
        }
        catch (Exception ex) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // Re-read from the starting intent on each resume.
        selectedUrl = getIntent().getStringExtra("videoUrl");

        ImageView acceptButton = (ImageView) findViewById(R.id.devicesButton);
        // GONE also removes the button from the layout, not just from view.
        acceptButton.setVisibility(selectedUrl != null ? View.VISIBLE : View.GONE);

        ArrayAdapter<RemoteDevice2> deviceAdapter = BrowserActivity.instance().getAdapter();

        // Same matching as selectCurrentDevice: the first row equal to the session is checked.
        if (BrowserActivity.instance().getCastSession() != null) {
            for (int pos = 0; pos < deviceAdapter.getCount(); pos++) {
                RemoteDevice2 item = (RemoteDevice2) getAdapter().getItem(pos);
                if (item.equals(BrowserActivity.instance().getCastSession())) {
                    getListView().setItemChecked(pos, true);
                    break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Null until setListAdapter runs in onCreate.
     */
    public ListAdapter getAdapter() {
        return adapter;
    }
}
