/*
 * Shows a device's recorded history alerts and can save a screenshot. Each resume presses the
 * refresh button, which builds a Modbus read-history-alert request for the address held by
 * SolarDevice and sends it through SolarTcpDataService with this activity as the callback.
 * onResponse rebuilds the list from SolarDevice's stored alerts when the result is the alert-read
 * code, and onTimeout reports connect or receive timeouts. Both stop the spinning icon. The
 * capture text and the menu item both write a PNG of the window to external storage.
 */
package com.lanmevia.solar.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.device.SolarHistoryAlertSignal;
import com.lanmevia.solar.modbus.ModbusHelper;
import com.lanmevia.solar.view.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class ActivityHistoryAlert extends Activity implements View.OnClickListener, ISolarTask {

    ImageView btRefresh;
    TextView textviewUpdatetime;
    TextView textviewCaptureScreen;
    SimpleAdapter mSimpleAdapter = null;
    List<TreeMap<String, String>> dataSource;
    ListView lv;
    Animation anim = null;
    Context mContext;
    /**
     * Last accepted tap, in elapsedRealtime milliseconds, which do not jump when the wall clock
     * changes.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_history);
        mContext = this;
        anim = AnimationUtils.loadAnimation(this, R.anim.refreshanim);

        findViewById(R.id.nav_back).setOnClickListener(this);
        btRefresh = (ImageView) findViewById(R.id.nav_refresh);
        btRefresh.setOnClickListener(this);
        textviewUpdatetime = (TextView) findViewById(R.id.fragmentalert_textview_update_time);
        // Hidden at start; refreshData reuses this view to show the no-history message when the
        // list is empty.
        textviewUpdatetime.setVisibility(View.GONE);
        textviewCaptureScreen = (TextView) findViewById(R.id.fragmentalert_textview_capturescreen);
        textviewCaptureScreen.setOnClickListener(this);

        lv = (ListView) findViewById(R.id.list_historyalert);
        dataSource = new LinkedList<TreeMap<String, String>>();
        mSimpleAdapter = new SimpleAdapter(
                this,
                dataSource,
                R.layout.fragment_alert_item_history,
                new String[]{"itemsn", "itemname", "itemvalue"},
                new int[]{R.id.fragmentalert_item_history_sn, R.id.fragmentalert_item_history_name, R.id.fragmentalert_item_history_val});
        lv.setAdapter(mSimpleAdapter);
    }

    @Override
    public void onClick(View v) {
        // All three buttons share one 1-second guard, including the click made by onResume;
        // tapping capture half a second after the screen resumes does nothing.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        if (v.getId() == R.id.nav_back) {
            finish();
        } else if (v.getId() == R.id.nav_refresh) {
            int device_address = SolarDevice.getInstance().getMbAddress();
            byte[] cmd = ModbusHelper.exReadHistoryAlert(device_address);
            // This activity is passed as the ISolarTask whose onResponse and onTimeout stop the
            // spinning started below.
            int result = SolarTcpDataService.getInstance().sendModbusRequest(cmd, this);
            // 0: sent, 1: busy, otherwise failed
            if (result == SolarSendResult.SUCCESS) {
                btRefresh.startAnimation(anim);
            } else if (result == SolarSendResult.FAIL_NOTENABLE) {
                Toast.makeText(mContext, R.string.common_send_busy, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.common_send_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.fragmentalert_textview_capturescreen) {
            myShot(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first removes any spin left by a request that never answered. performClick then
        // runs onClick as a tap would, so a fresh read starts unless a click came within the last
        // second.
        btRefresh.clearAnimation();
        btRefresh.performClick();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.menu_historyalert, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == R.id.menu_historyalert_screen) {
            myShot(this);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public void myShot(Activity activity) {
        // Locale.US keeps the digits in the name ASCII whatever the device language; a second
        // capture within the same second overwrites the first file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        String fname = sdf.format(new Date()) + ".png";

        View screenView = activity.getWindow().getDecorView();
        screenView.setDrawingCacheEnabled(true);
        screenView.buildDrawingCache();
        // The cache can be null, in which case nothing is saved and no message is shown; the cache
        // is destroyed only after a non-null bitmap.
        Bitmap bmp = screenView.getDrawingCache();
        if (bmp != null) {
            try {
                saveToSD(bmp, fname);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.fragmentalert_tip_capturescreen_failed, Toast.LENGTH_SHORT).show();
            }
            screenView.destroyDrawingCache();
        }
    }

    private void saveToSD(Bitmap bmp, String fileName) throws IOException {
        FileOutputStream fos = null;
        String storageState = Environment.getExternalStorageState();
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.fragmentalert_tip_nosdcard, Toast.LENGTH_SHORT).show();
        }
        // Files go to an iSolarView folder at the root of external storage, created on first use.
        File sdcardDir = new File(Environment.getExternalStorageDirectory() + File.separator + "iSolarView");
        if (!sdcardDir.exists()) {
            sdcardDir.mkdirs();
        }
        File newFile = new File(sdcardDir.getPath() + "/" + fileName);
        try {
            fos = new FileOutputStream(newFile);
            if (fos != null) {
                // PNG is lossless, so the quality argument has no effect; the media-scanner
                // broadcast asks the system to index the new file so gallery apps can list it.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(newFile);
                intent.setData(uri);
                this.sendBroadcast(intent);
                fos.flush();
                fos.close();
                Toast.makeText(this, R.string.fragmentalert_tip_capturescreen_success, Toast.LENGTH_SHORT).show();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.fragmentalert_tip_capturescreen_failed, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.fragmentalert_tip_capturescreen_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshData() {
        dataSource.clear();
        int index = 1;
        List<SolarHistoryAlertSignal> list = SolarDevice.getInstance().getHistoryAlerts();
        // Reads exactly the first 10 entries, so getHistoryAlerts must return at least 10. Only
        // entries marked successful become rows, numbered without gaps, so successes at 0 and 3
        // give rows 1 and 2.
        for (int i = 0; i < 10; i++) {
            SolarHistoryAlertSignal info = list.get(i);
            if (info.isSuccess()) {
                TreeMap<String, String> map = new TreeMap<String, String>();
                map.put("itemsn", index + "");
                map.put("itemname", "(" + info.id + ")" + info.name);
                map.put("itemvalue", info.val);
                dataSource.add(map);
                index++;
            }
        }
        mSimpleAdapter.notifyDataSetInvalidated();
        if (dataSource.size() < 1) {
            // When no entry succeeded the list is empty, and this view shows the no-history text
            // in place of the update time.
            textviewUpdatetime.setText(R.string.fragmentalert_txt_nohistoryalarm);
            textviewUpdatetime.setVisibility(View.VISIBLE);
        } else {
            textviewUpdatetime.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResponse(int result) {
        // Any response ends the spin; results other than the alert-read code and -1 show nothing.
        btRefresh.clearAnimation();
        if (result == SolarRecieveResult.SUCCESS_04_ALERT) {
            refreshData();
        } else if (result == -1) {
            Toast.makeText(mContext, R.string.common_decode_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTimeout(int type) {
        // The icon stops for every timeout type, including ones that show no message.
        btRefresh.clearAnimation();
        // Type 1 is a connect timeout and 2 is a receive timeout; other types show nothing.
        if (type == 1) {
            Toast.makeText(mContext, R.string.common_connect_timeout, Toast.LENGTH_SHORT).show();
        } else if (type == 2) {
            Toast.makeText(mContext, R.string.common_recieve_timeout, Toast.LENGTH_SHORT).show();
        }
    }
}
