/*
 * Lists modules found on the local network by a UDP broadcast scan and opens the one the user
 * picks. onStart opens the socket and onStop closes it, while onResume and the refresh button
 * clear the list, spin the refresh icon and send the scan command. Replies reach the UI thread
 * through MyHandle. There each packet is decoded into a row keyed by MAC, and the end of a batch
 * stops the icon and toasts the count. Tapping a row closes the socket and hands the row's IP,
 * module ID and MAC to ActivityMain.
 */
package com.lanmevia.solar.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.hf.a11.model.Module;
import com.hf.a11.net.UdpBroadcast;
import com.hf.a11.utils.Utils;
import com.lanmevia.solar.view.R;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class ActivityDeviceList extends Activity {
    private static final String TAG = "HF-A11 | DeviceListActivity";
    /**
     * Index of rows by MAC for duplicate checks; it holds the same map objects as dataSource, so
     * clearItems empties both together.
     */
    TreeMap<String, TreeMap<String, String>> dataMap = new TreeMap<String, TreeMap<String, String>>();
    /**
     * Rows shown by simpleAdapter; each map uses the keys itemsn, itemname, itemip and itemmac
     * that setupViews binds to views.
     */
    List<TreeMap<String, String>> dataSource = new LinkedList<TreeMap<String, String>>();
    SimpleAdapter simpleAdapter = null;
    private UdpBroadcast udpBroadcast = null;
    private Handler mHandler = null;
    private ListView mIPsListView;
    /**
     * Time of the last scan in milliseconds, used to allow at most one refresh tap every 5
     * seconds.
     */
    private long lastTime;
    private Animation anim = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android only accepts window features before
        // content is set; setupViews then hides the indicator.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_devicelist);
        setupViews();

        // The callbacks below run off the UI thread, so they only post message codes: 1 with a
        // single packet, decoded on the UI thread, 2 after the batch ends.
        mHandler = new MyHandle(this);
        udpBroadcast = new UdpBroadcast() {
            @Override
            public void onReceived(List<DatagramPacket> arrayList) {
                decodePackets(arrayList);
                mHandler.sendEmptyMessage(2);
            }

            @Override
            public void onReceived(DatagramPacket packet) {
                mHandler.obtainMessage(1, packet).sendToTarget();
            }
        };
    }

    /**
     * Runs on the UI thread; the adapter is notified after every message, so a newly added row
     * shows at once.
     */
    public void doMsg(Message msg) {
        if (msg.what == 1) {
            decodePacket((DatagramPacket) msg.obj);
        }
        if (msg.what == 2) {
            stopAnimation();
            // The tip is chosen by count: 0 gives the not-found text, 1 the singular format, and 2
            // or more the plural format, each filled with the count.
            int count = dataSource.size();
            String tip;
            if (count == 0) {
                tip = getString(R.string.activitydevicelist_devicenotfound);
            } else if (count == 1) {
                tip = String.format(getString(R.string.activitydevicelist_founddevice), count);
            } else {
                tip = String.format(getString(R.string.activitydevicelist_founddevices), count);
            }
            Utils.toast(this, tip);
        }
        simpleAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // Each return to the foreground starts a fresh scan: old rows are dropped, the icon spins
        // until the batch-end message, and lastTime is reset so refresh taps are ignored for the
        // next 5 seconds.
        startAnimation();
        if (dataSource.size() > 0) {
            clearItems();
            simpleAdapter.notifyDataSetChanged();
        }
        udpBroadcast.send(Utils.getCMDScanModules(this));
        lastTime = System.currentTimeMillis();
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        udpBroadcast.open();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        udpBroadcast.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        udpBroadcast.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always opens ActivityLogin and finishes this screen instead of returning to the
            // screen below it.
            Intent intent = new Intent(ActivityDeviceList.this, ActivityLogin.class);
            startActivity(intent);
            finish();
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    private void setupViews() {
        ImageView mRefreshImageView = (ImageView) findViewById(R.id.devicelist_refresh);
        mIPsListView = (ListView) findViewById(R.id.devicelist_listview);
        mRefreshImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps within 5000 ms of the last scan are ignored; a tap 3 seconds after onResume
                // does nothing, while one 6 seconds after starts a new scan.
                if (System.currentTimeMillis() - lastTime > 5000) {
                    if (dataSource.size() > 0) {
                        clearItems();
                        simpleAdapter.notifyDataSetChanged();
                    }
                    startAnimation();
                    udpBroadcast.send(Utils.getCMDScanModules(ActivityDeviceList.this));
                    lastTime = System.currentTimeMillis();
                }
            }
        });
        mIPsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                udpBroadcast.close();
                TreeMap<?, ?> map = (TreeMap<?, ?>) simpleAdapter.getItem(position);
                String ip = (String) map.get("itemip");
                // The row's itemname holds the module ID set in decodePacket; it travels under the
                // extra key moduleid_, with the MAC under mac_ and the address under ip.
                String moduleID = (String) map.get("itemname");
                String mac = (String) map.get("itemmac");
                Log.d(TAG, "ip:" + ip);
                Intent intent = new Intent(ActivityDeviceList.this, ActivityMain.class);
                intent.putExtra("ip", ip);
                intent.putExtra("moduleid_", moduleID);
                intent.putExtra("mac_", mac);
                startActivity(intent);
                finish();
            }
        });
        anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.refreshanim);
        // Keys and view IDs pair by position, so the first key fills the serial-number view and so
        // on; changing one array needs the same change in the other.
        simpleAdapter = new SimpleAdapter(this, dataSource, R.layout.activity_devicelist_list_deviceitem, new String[]{"itemsn", "itemname", "itemip", "itemmac",}, new int[]{
                R.id.activity_devicelist_listitem_sn,
                R.id.activity_devicelist_listitem_name,
                R.id.activity_devicelist_listitem_ip,
                R.id.activity_devicelist_listitem_mac});
        mIPsListView.setAdapter(simpleAdapter);
        setProgressBarIndeterminateVisibility(false);
    }

    private void startAnimation() {
        findViewById(R.id.devicelist_refresh).clearAnimation();
        findViewById(R.id.devicelist_refresh).startAnimation(anim);
    }

    private void stopAnimation() {
        findViewById(R.id.devicelist_refresh).clearAnimation();
    }

    /**
     * Holds the activity only weakly, so queued scan messages do not keep a finished activity
     * alive; messages that arrive after it is collected are dropped.
     */
    static class MyHandle extends Handler {
        WeakReference<ActivityDeviceList> mActivity;

        MyHandle(ActivityDeviceList activity) {
            mActivity = new WeakReference<ActivityDeviceList>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityDeviceList theActivity = mActivity.get();
            if (theActivity != null) {
                theActivity.doMsg(msg);
            }
        }
    }

    private void decodePackets(List<DatagramPacket> arrayList) {
        int i = 1;
        List<String> recList = new ArrayList<String>();
        List<Module> datalist = new ArrayList<Module>();
        for (DatagramPacket packet : arrayList) {
            String data = new String(packet.getData(), 0, packet.getLength());
            Log.d(TAG, i + ": " + data);
            if (data.equals(Utils.getCMDScanModules(this))) {
                continue;
            }
            boolean needParse = true;
            for (String recItem : recList) {
                if (recItem.equals(data)) {
                    needParse = false;
                    break;
                }
            }
            if (needParse) {
                recList.add(data);
                Module module = Utils.decodeBroadcast2Module(data);
                if (module != null) {
                    module.setId(i);
                    datalist.add(module);
                    i++;
                }
            }
        }
    }


    private void decodePacket(DatagramPacket packet) {
        String data = new String(packet.getData(), 0, packet.getLength());
        Log.d(TAG, data);
        // A reply whose text equals the scan command is skipped rather than parsed as a module.
        if (data.equals(Utils.getCMDScanModules(this))) {
            return;
        }
        Module module = Utils.decodeBroadcast2Module(data);
        if (module != null) {
            // The serial is the row count plus one, so the first module shows 1; a repeat MAC gets
            // a serial but addItem drops it, so numbers stay consecutive.
            module.setId(dataSource.size() + 1);
            addItem(module.getId() + "", module.getModuleID(), module.getIp(), module.getMac());
        }
    }

    private void addItem(String itemsn, String itemname, String itemip, String itemmac) {
        // Only the first reply for each MAC is kept; later replies from that MAC, even with a new
        // IP, are ignored until the list is cleared.
        if (!dataMap.containsKey(itemmac)) {//判断重复
            TreeMap<String, String> map = new TreeMap<String, String>();
            map.put("itemsn", itemsn);
            map.put("itemname", itemname);
            map.put("itemip", itemip);
            map.put("itemmac", itemmac);
            dataSource.add(map);
            dataMap.put(itemmac, map);
        }
    }

    /**
     * Both must be emptied together, otherwise dataMap would keep rejecting MACs that no longer
     * appear in the list.
     */
    private void clearItems() {
        dataSource.clear();
        dataMap.clear();
    }

}
