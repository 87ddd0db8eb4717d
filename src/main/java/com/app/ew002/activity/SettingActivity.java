/*
 * Reads and changes the left earbud's voice-assistant setting over a BleManager link, keeping the
 * value cached in the application object. The toggle starts disabled. Each sent frame disables it,
 * any received frame enables it, and a dropped link disables it, so it cannot be tapped between a
 * send and its reply. Received frames are parsed on the UI thread: set replies copy the local
 * value into the cache when the left side succeeded, and query replies carry type-length-value
 * entries that set the toggle. The receiver handles adapter power-off and device disconnect
 * events.
 */
package com.app.ew002.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import earphone.upgrade.core.util.AppLog;
import earphone.upgrade.core.util.BleManager;
import earphone.upgrade.core.util.BtUtil;

import com.app.ew002.application.Ew002Application;
import com.app.ew002.views.HintDialog;
import com.huawei.cmh1c.oversea.R;

/**
 * 设置页面类
 * Settings screen. It uses BleManager to read and change the left earbud's voice assistant
 * setting. When Bluetooth goes off or the device disconnects, it offers a way back.
 */
public class SettingActivity extends BaseActivity {
    private ToggleButton voiceToggle;
    /**
     * The last known left setting. It comes from the application cache in onCreate and is updated
     * by taps and query replies; the toggle listener compares against it to tell user taps from
     * setChecked calls made in code.
     */
    private boolean leftVoiceEnabled = true;

    @Override
    protected void initViews() {
        // Stays disabled until the first reply arrives, so no setting goes out before the link
        // answers.
        voiceToggle = findViewById(R.id.left_voice_assistant_toggle);
        voiceToggle.setChecked(leftVoiceEnabled);
        voiceToggle.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log("SettingActivity=============onCreate");
        leftVoiceEnabled = Ew002Application.getInstance().isLeftVoiceEnabled();
        setContentView(R.layout.activity_setting);
        // Registered here and unregistered in onDestroy.
        registerADReceiver();
        bleManager = new BleManager();
        bleManager.setCallback(new BleManager.Callback() {
            @Override
            public void onConnectionStateChanged(final boolean connected) {
                // State changes that arrive while the screen is closing are dropped.
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.log("onConnectionStateChanged:" + connected);
                        if(!connected){
                            voiceToggle.setEnabled(false);
                        }
                    }
                });
            }

            @Override
            public void onDataReceived(final byte[] data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.log("receive:" + toHexString(data));
                        if (data != null && data.length > 5) {
                            // Byte 5 holds the command id; the mask turns the signed byte into 0
                            // to 255, so (byte) 0x81 becomes 129 rather than -127.
                            int commandId = data[5] & 0x000000ff;
                            AppLog.log("receive commandId = "+commandId);
                            if (commandId == BleManager.COMMAND_SET) {
                                // Nine bytes are needed for the result code at index 8 to exist.
                                if(data.length >= 9){
                                    //左右设备设置状态码，1B, 0：左右设备设置失败,1：左设备设置失败，右设备设置成功,2：左设备设置成功，右设备设置失败,3：左右设备设置成功
                                    int resultCode = data[8] & 0x000000ff;
                                    String message = null;
                                    if (resultCode == 0) {
                                        message = "左右设备设置失败";
                                    } else if (resultCode == 1) {
                                        message = "左设备设置失败，右设备设置成功";
                                    } else if (resultCode == 2) {
                                        // Only codes 2 and 3, where the left side succeeded, copy
                                        // leftVoiceEnabled into the application cache.
                                        Ew002Application.getInstance().setLeftVoiceEnabled(leftVoiceEnabled);
                                        message = "左设备设置成功，右设备设置失败";
                                    } else if (resultCode == 3) {
                                        Ew002Application.getInstance().setLeftVoiceEnabled(leftVoiceEnabled);
                                        message = "左右设备设置成功";
                                    }
                                    if (null != message) {
                                        AppLog.log(message);
                                    }
                                }
                            } else if (commandId == BleManager.COMMAND_QUERY) {
                                //从第6字节开始，逐项解析：类型(1B) + 长度(1B) + 数据
                                int currentPos = 6;
                                // Trace: the loop enters with currentPos at 6. The increment moves
                                // it to the length byte at index 7. Reading the length L moves it
                                // to 8, and requestData copies indexes 6 to 7+L as type, length
                                // and value. The skip below then lands on 8+L, the next entry's
                                // type. Example: 01 01 00 at index 6 gives requestData {1, 1, 0}.
                                // A truncated entry ends the loop.
                                while (currentPos + 1 < data.length) {
                                    currentPos++;
                                    int requestDataLength = (data[currentPos++] & 0x000000ff);
                                    byte[] requestData = new byte[requestDataLength + 2];
                                    if (data.length >= (currentPos - 2 + requestData.length)) {
                                        System.arraycopy(data, currentPos - 2, requestData, 0, requestData.length);
                                    } else {
                                        break;
                                    }
                                    AppLog.log("PSIUtil onReceive data  info = " + toHexString(requestData));
                                    currentPos += (data[currentPos - 1] & 0x000000ff);

                                    String message = null;
                                    // For type 1, state 0 turns the toggle on and every other
                                    // state turns it off, while the cache is kept in step.
                                    if (requestData[0] == 1) {
                                        int settingState = requestData[2] & 0x000000ff;
                                        if (settingState == 0) {
                                            // The field is set before setChecked so the listener
                                            // sees no change and does not send a set command back.
                                            leftVoiceEnabled = true;
                                            voiceToggle.setChecked(true);
                                            Ew002Application.getInstance().setLeftVoiceEnabled(true);
                                            message = "左耳语音助手";
                                        } else if (settingState == 1) {
                                            leftVoiceEnabled = false;
                                            voiceToggle.setChecked(false);
                                            Ew002Application.getInstance().setLeftVoiceEnabled(false);
                                            message = "左耳音乐播放、暂停控制";
                                        } else {
                                            leftVoiceEnabled = false;
                                            voiceToggle.setChecked(false);
                                            Ew002Application.getInstance().setLeftVoiceEnabled(false);
                                            message = "左耳关闭";
                                        }
                                    } else if (requestData[0] == 2) {

                                        // Right-side states are only logged; nothing on screen
                                        // changes.
                                        int settingState = requestData[2] & 0x000000ff;
                                        if (settingState == 0) {
                                            message = "右耳语音助手";
                                        } else if (settingState == 1) {
                                            message = "右耳音乐播放、暂停控制";
                                        } else {
                                            message = "右耳关闭";
                                        }
                                    } else if (requestData[0] == 3) {

                                        byte ownerState = requestData[2];
                                    }
                                    if (null != message) {
                                        AppLog.log(message);
                                    }
                                }
                            }
                        }
                        // Any received frame re-enables the toggle, including an unparsed one.
                        voiceToggle.setEnabled(true);
                    }
                });
            }

            @Override
            public void onDataSent(final byte[] data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Disabled on each send until a reply arrives.
                        voiceToggle.setEnabled(false);
                        AppLog.log("send:" + toHexString(data));
                    }
                });
            }
        });

        bleManager.connect();
    }

    @Override
    protected void onDestroy() {
        // The link is closed and the receiver unregistered before the base teardown runs.
        if (null != bleManager) {
            bleManager.close();
        }

        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * 绑定页面事件Listener
     */
    @Override
    protected void bindListeners() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        voiceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts only when the value differs from leftVoiceEnabled, so setChecked calls from
                // query replies do not send anything.
                if(leftVoiceEnabled != isChecked){
                    if(null != bleManager) {
                        bleManager.sendVoiceSetting(voiceToggle.isChecked(), true);
                    }
                    leftVoiceEnabled = isChecked;
                }
            }
        });
    }

    /**
     * Listens for adapter power changes and adapter connection state changes.
     */
    private void registerADReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BtUtil.isEmpty(action)) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra gives -1, which matches no case and is ignored.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            AppLog.log("BluetoothAdapter.STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            AppLog.log("BluetoothAdapter.STATE_OFF");
                            Ew002Application.getInstance().setConnected(false);
                            showDisconnectDialog();
                            break;
                    }
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing extra counts as disconnected and would show the dialog.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                            BluetoothAdapter.STATE_DISCONNECTED);
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null == bluetoothDevice) {
                        return;
                    }
                    String deviceName = bluetoothDevice.getName();
                    // Events from a device with a different non-null name are ignored; a device
                    // whose name is null is still handled.
                    if(deviceName != null && !deviceName.equals("FreeBuds Lite")){
                        return;
                    }
                    switch (state) {
                        case BluetoothAdapter.STATE_CONNECTING:
                            break;
                        case BluetoothAdapter.STATE_CONNECTED:
                            AppLog.log("BluetoothAdapter.STATE_CONNECTED");
                            Ew002Application.getInstance().setConnected(true);
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTING:
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            Ew002Application.getInstance().setConnected(false);
                            showDisconnectDialog();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private BleManager bleManager;

    /**
     * Single-button dialog whose confirm closes this screen; each call creates and shows a new
     * dialog.
     */
    private void showDisconnectDialog() {
        HintDialog hintDialog = new HintDialog(this);
        hintDialog.setContent(getString(R.string.bluetooth_disconnected),
                getString(R.string.back_to_home_page), getString(R.string.back_to_home_page));
        hintDialog.setSingleButton();
        hintDialog.setListener(new HintDialog.Listener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void cancel() {
            }
        });
        hintDialog.show();
    }

    /**
     * Lowercase hex digits indexed by a nibble value from 0 to 15.
     */
    private  static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes each byte as two lowercase digits joined by colons, and a null array gives an empty
     * string. Example: {0x0A, (byte) 0xFF} gives "0a:ff". Masking before the unsigned shift keeps
     * the sign bits of negative bytes out of the index.
     */
    public static String toHexString(byte[] data) {
        if (null == data) {
            return "";
        }
        StringBuilder hexString = new StringBuilder(2 * data.length);
        int byteLength = data.length;
        for (int i = 0; i < byteLength; ++i) {
            byte item = data[i];
            hexString.append(HEX_CHARS[(item & 0x000000F0) >>> 4]);
            hexString.append(HEX_CHARS[(item & 0x0000000F)]);
            if (i < data.length - 1) {
                hexString.append(":");
            }
        }
        return hexString.toString();
    }


}
