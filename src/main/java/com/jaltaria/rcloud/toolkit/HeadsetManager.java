/*
 * Watches wired and Bluetooth headsets and media keys, and turns what it sees into calls on two
 * listener interfaces. register() attaches three broadcast receivers (wired plug, Bluetooth link
 * and SCO, media button) and then creates and activates a MediaSessionCompat. unregister()
 * detaches the receivers and releases that session. Keys delivered through the session go to
 * handleMediaButtonEvent, which groups hook and play/pause presses into multi-clicks on the
 * main-thread clickHandler. Keys delivered by broadcast go straight to
 * handleMediaButtonFromBroadcast. Either listener may be null at any time, and every dispatch
 * checks it first.
 */
package com.jaltaria.rcloud.toolkit;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ClickRunnable;
import unnamed.CountLabelFormatter;
import unnamed.LogUtil;

public final class HeadsetManager extends Object {
    private final Context context;
    private HeadsetStateListener headsetStateListener;
    private MediaButtonListener mediaButtonListener;
    private final Handler clickHandler;
    /**
     * Number of hook or play/pause presses in the current burst. reportClickCount sets it back to
     * 0 after reporting.
     */
    private int clickCount;
    /**
     * Wall-clock time in milliseconds of the previous counted press. It starts at 0, so the first
     * press always starts a new burst.
     */
    private long lastClickTime;
    /**
     * -1 means no HEADSET_PLUG broadcast has been seen yet. Otherwise it holds the last state
     * extra, so a repeated broadcast with the same state notifies nobody.
     */
    private int lastWiredHeadsetState;
    /**
     * 500 ms window, used both to join presses into one burst and as the delay before the burst is
     * reported.
     */
    private final long CLICK_DELAY;
    private final Runnable clickRunnable;
    private final BroadcastReceiver wiredHeadsetReceiver;
    private final BroadcastReceiver bluetoothHeadsetReceiver;
    private final BroadcastReceiver mediaButtonReceiver;
    /**
     * Created lazily by initMediaSession and set back to null by unregister, so a later register
     * builds a fresh session.
     */
    private MediaSessionCompat mediaSession;
    private static final String TAG;
    public static final Companion Companion = new Companion(null);

    public HeadsetManager(final Context context) {
        this.context = context;
        this.lastWiredHeadsetState = -1;
        this.clickHandler = new Handler(Looper.getMainLooper());
        this.CLICK_DELAY = 500L;
        this.wiredHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.HEADSET_PLUG")) {
                    final int state = intent.getIntExtra("state", -1);
                    final String name = intent.getStringExtra("name");
                    final int microphone = intent.getIntExtra("microphone", -1);
                    // A missing state extra reads as -1 and the broadcast is ignored entirely,
                    // leaving the stored state untouched.
                    if (state != -1) {
                        // The first broadcast only records the initial state.
                        if (HeadsetManager.this.lastWiredHeadsetState == -1) {
                            HeadsetManager.this.lastWiredHeadsetState = state;
                            Log.d("HeadsetManager", "初始有线耳机状态: state=" + state + ", name=" + name + ", microphone=" + microphone);
                            return;
                        }
                        // Only a change notifies. For example, a stored 0 followed by a broadcast
                        // of 1 calls onWiredHeadsetPlugged, and a second 1 does nothing. A state
                        // other than 0 or 1 is still stored but calls no listener.
                        if (state != HeadsetManager.this.lastWiredHeadsetState) {
                            HeadsetManager.this.lastWiredHeadsetState = state;
                            if (state == 0) {
                                Log.d("HeadsetManager", "有线耳机已拔出");
                                if (HeadsetManager.this.headsetStateListener != null) {
                                    HeadsetManager.this.headsetStateListener.onWiredHeadsetUnplugged();
                                }
                            } else if (state == 1) {
                                Log.d("HeadsetManager", "有线耳机已插入: name=" + name + ", microphone=" + microphone);
                                if (HeadsetManager.this.headsetStateListener != null) {
                                    HeadsetManager.this.headsetStateListener.onWiredHeadsetPlugged();
                                }
                            }
                        }
                    }
                }
            }
        };
        this.clickRunnable = new ClickRunnable(22, this);
        this.bluetoothHeadsetReceiver = new BroadcastReceiver() {
            @Override
            @SuppressLint("MissingPermission")
            public void onReceive(final Context context, final Intent intent) {
                Log.d("HeadsetManager", "蓝牙广播接收: action=" + (intent != null ? intent.getAction() : null));
                final String action = intent != null ? intent.getAction() : null;
                if (action == null) {
                    return;
                }
                if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
                    // The device extra may be null. The log then shows null, and
                    // isBluetoothAudioDevice rejects a null device, so no callback runs.
                    final BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    Log.d("HeadsetManager", "蓝牙设备已连接: "
                            + (device != null ? device.getName() : null) + " ("
                            + (device != null ? device.getAddress() : null) + ")");
                    // This fires for every ACL link, so only audio devices are passed on.
                    if (HeadsetManager.this.headsetStateListener != null && HeadsetManager.this.isBluetoothAudioDevice(device)) {
                        HeadsetManager.this.headsetStateListener.onBluetoothHeadsetConnected(device);
                    }
                } else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                    final BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    Log.d("HeadsetManager", "蓝牙设备已断开: "
                            + (device != null ? device.getName() : null) + " ("
                            + (device != null ? device.getAddress() : null) + ")");
                    if (HeadsetManager.this.headsetStateListener != null && HeadsetManager.this.isBluetoothAudioDevice(device)) {
                        HeadsetManager.this.headsetStateListener.onBluetoothHeadsetDisconnected(device);
                    }
                } else if (action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
                    // SCO state changes are only logged; 0 is disconnected and 1 is connected, and
                    // any other value is ignored.
                    final int scoState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                    if (scoState == 0) {
                        Log.d("HeadsetManager", "蓝牙音频 SCO 已断开");
                    } else if (scoState == 1) {
                        Log.d("HeadsetManager", "蓝牙音频 SCO 已连接");
                    }
                }
            }
        };
        this.mediaButtonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.MEDIA_BUTTON")) {
                    final KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                    if (keyEvent != null) {
                        Log.d("HeadsetManager", "媒体按键广播: keyCode=" + keyEvent.getKeyCode() + ", action=" + keyEvent.getAction());
                        // 0 is KeyEvent.ACTION_DOWN, so each physical press is handled once and
                        // its key-up is skipped. This path bypasses the click counter, so 79 and
                        // 85 here always mean a single play/pause.
                        if (keyEvent.getAction() == 0) {
                            HeadsetManager.this.handleMediaButtonFromBroadcast(keyEvent.getKeyCode());
                        }
                    }
                }
            }
        };
    }

    /**
     * Static entry into reportClickCount for a given manager; it reports and resets that manager's
     * current press count.
     */
    public static void dispatchClickRunnable(final HeadsetManager manager) {
        reportClickCount(manager);
    }

    // Passes the counted presses on, as the player's own session takes them (one press plays or
    // pauses, two skip to the next song, three go back), then resets the counter.
    private static final void reportClickCount(final HeadsetManager manager) {
        final int clickCount = manager.clickCount;
        final MediaButtonListener listener = manager.mediaButtonListener;
        // Four or more presses match no branch and are discarded, though the count below is still
        // reset.
        if (clickCount == 1) {
            Log.d("HeadsetManager", "MediaSession: wired_1 (有线控制单击)");
            if (listener != null) {
                listener.onPlayPause();
            }
        } else if (clickCount == 2) {
            Log.d("HeadsetManager", "MediaSession: wired_2 (有线控制双击)");
            if (listener != null) {
                listener.onNext();
            }
        } else if (clickCount == 3) {
            Log.d("HeadsetManager", "MediaSession: wired_3 (有线控制三击)");
            if (listener != null) {
                listener.onPrevious();
            }
        }
        manager.clickCount = 0;
    }

    /**
     * Only the hook key (79) and play/pause (85) reach the click counter. Keys 86 to 88, 126 and
     * 127 are passed to mediaButtonListener, 89 and 90 are only logged, and any other key is
     * dropped silently. The click counter passes one, two or three presses to mediaButtonListener.
     */
    private final void handleMediaButtonEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final long currentTime = System.currentTimeMillis();
        // 79 falls through this chain to the click counter below, and 85 reaches it through its
        // empty case.
        if (keyCode == 79) {
            Log.d("HeadsetManager", ("MediaSession: bluetooth_耳机按钮 (keyCode=" + keyCode + ')'));
        } else if (keyCode == 126 || keyCode == 127) {
            Log.d("HeadsetManager", ("MediaSession: bluetooth_播放/暂停 (keyCode=" + keyCode + ')'));
            this.handleMediaButtonFromBroadcast(keyCode);
            return;
        } else {
            switch (keyCode) {
                case 85:
                    break;
                case 86:
                    Log.d("HeadsetManager", ("MediaSession: bluetooth_停止 (keyCode=" + keyCode + ')'));
                    this.handleMediaButtonFromBroadcast(keyCode);
                    return;
                case 87:
                    Log.d("HeadsetManager", ("MediaSession: bluetooth_下一首 (keyCode=" + keyCode + ')'));
                    this.handleMediaButtonFromBroadcast(keyCode);
                    return;
                case 88:
                    Log.d("HeadsetManager", ("MediaSession: bluetooth_上一首 (keyCode=" + keyCode + ')'));
                    this.handleMediaButtonFromBroadcast(keyCode);
                    return;
                case 89:
                    Log.d("HeadsetManager", ("MediaSession: bluetooth_快退 (keyCode=" + keyCode + ')'));
                    return;
                case 90:
                    Log.d("HeadsetManager", ("MediaSession: bluetooth_快进 (keyCode=" + keyCode + ')'));
                    return;
                default:
                    return;
            }
        }

        // Presses within CLICK_DELAY of each other are counted as one multi-click.
        if (keyCode == 79 || keyCode == 85) {
            // Example: presses at 1000, 1300 and 1700 ms give gaps of 300 and 400 ms, both under
            // 500, so clickCount goes 1, 2, 3. A gap of exactly 500 ms starts a new burst at 1.
            if (currentTime - this.lastClickTime < this.CLICK_DELAY) {
                this.clickCount++;
            } else {
                this.clickCount = 1;
            }

            this.lastClickTime = currentTime;
            // Removing the pending runnable before posting it again means it runs only once per
            // burst, CLICK_DELAY after the last press. In the example above it is due at 2200 ms.
            this.clickHandler.removeCallbacks(this.clickRunnable);
            this.clickHandler.postDelayed(this.clickRunnable, this.CLICK_DELAY);
        }

    }

    /**
     * Maps one key code to one listener call, with no counting. Codes other than 79, 85 to 88, 126
     * and 127 do nothing here, so the 89 and 90 branches of handleMediaButtonEvent do not forward
     * to it.
     */
    private final void handleMediaButtonFromBroadcast(final int keyCode) {
        if (keyCode == 79) {
            Log.d("HeadsetManager", "媒体按键: 耳机钩键（默认播放/暂停）");
            if (this.mediaButtonListener != null) {
                this.mediaButtonListener.onPlayPause();
            }
        } else if (keyCode == 126) {
            Log.d("HeadsetManager", "媒体按键: 播放");
            if (this.mediaButtonListener != null) {
                this.mediaButtonListener.onPlay();
            }
        } else if (keyCode == 127) {
            Log.d("HeadsetManager", "媒体按键: 暂停");
            if (this.mediaButtonListener != null) {
                this.mediaButtonListener.onPause();
            }
        } else if (keyCode == 85) {
            Log.d("HeadsetManager", "媒体按键: 播放/暂停");
            if (this.mediaButtonListener != null) {
                this.mediaButtonListener.onPlayPause();
            }
        } else if (keyCode == 86) {
            Log.d("HeadsetManager", "媒体按键: 停止");
            if (this.mediaButtonListener != null) {
                this.mediaButtonListener.onStop();
            }
        } else if (keyCode == 87) {
            Log.d("HeadsetManager", "媒体按键: 下一首");
            if (this.mediaButtonListener != null) {
                this.mediaButtonListener.onNext();
            }
        } else if (keyCode == 88) {
            Log.d("HeadsetManager", "媒体按键: 上一首");
            if (this.mediaButtonListener != null) {
                this.mediaButtonListener.onPrevious();
            }
        }

    }

    private final void initMediaSession() {
        if (this.mediaSession == null) {
            MediaSessionCompat session = new MediaSessionCompat(this.context, "HeadsetManagerSession");
            // 3 combines FLAG_HANDLES_MEDIA_BUTTONS (1) and FLAG_HANDLES_TRANSPORT_CONTROLS (2),
            // so the session receives both media keys and transport commands.
            session.setFlags(3);
            session.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
                    // The base implementation is never called, so media keys reach only
                    // handleMediaButtonEvent. Every MEDIA_BUTTON intent is reported as handled,
                    // including key-ups and intents without a KeyEvent.
                    if (mediaButtonEvent != null && TextUtils.equals(mediaButtonEvent.getAction(), "android.intent.action.MEDIA_BUTTON")) {
                        final KeyEvent keyEvent = (KeyEvent)mediaButtonEvent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                        if (keyEvent != null && keyEvent.getAction() == 0) {
                            CountLabelFormatter.logValue(keyEvent.getKeyCode(), "MediaSession onMediaButtonEvent: keyCode=", "HeadsetManager");
                            HeadsetManager.this.handleMediaButtonEvent(keyEvent);
                        }

                        return true;
                    } else {
                        return false;
                    }
                }

                // Transport commands map one to one: onPlay calls onPlay, not onPlayPause, and
                // none of them go through the click counter.
                @Override
                public void onPlay() {
                    Log.d("HeadsetManager", "MediaSession onPlay");
                    if (HeadsetManager.this.mediaButtonListener != null) {
                        HeadsetManager.this.mediaButtonListener.onPlay();
                    }
                }

                @Override
                public void onPause() {
                    Log.d("HeadsetManager", "MediaSession onPause");
                    if (HeadsetManager.this.mediaButtonListener != null) {
                        HeadsetManager.this.mediaButtonListener.onPause();
                    }
                }

                @Override
                public void onSkipToNext() {
                    Log.d("HeadsetManager", "MediaSession onSkipToNext");
                    if (HeadsetManager.this.mediaButtonListener != null) {
                        HeadsetManager.this.mediaButtonListener.onNext();
                    }
                }

                @Override
                public void onSkipToPrevious() {
                    Log.d("HeadsetManager", "MediaSession onSkipToPrevious");
                    if (HeadsetManager.this.mediaButtonListener != null) {
                        HeadsetManager.this.mediaButtonListener.onPrevious();
                    }
                }
            }, null);
            // The session must be active before the system routes media keys to it.
            session.setActive(true);
            this.mediaSession = session;
            Log.d("HeadsetManager", "MediaSession 已初始化并激活");
        }
    }

    @SuppressLint("MissingPermission")
    private final boolean isBluetoothAudioDevice(final BluetoothDevice device) {
        // Both a null device and a missing BluetoothClass count as not audio, so the receiver
        // above sends no callback for them.
        if (device == null) {
            return false;
        } else {
            try {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass == null) {
                    return false;
                } else {
                    int majorDeviceClass = bluetoothClass.getMajorDeviceClass();
                    // 1024 is BluetoothClass.Device.Major.AUDIO_VIDEO. Headsets, speakers and car
                    // kits pass, while phones, computers and input devices do not.
                    return majorDeviceClass == 1024;
                }
            } catch (Exception e) {

                // getBluetoothClass can throw a SecurityException when the Bluetooth connect
                // permission is missing. The error is logged and the device is treated as not
                // audio.
                LogUtil.logFailure("判断蓝牙设备类型失败: ", e.getMessage(), "HeadsetManager");

                return false;
            }
        }
    }

    public final boolean isBluetoothHeadsetConnected() {
        return false;
    }

    public final boolean isWiredHeadsetConnected() {
        // "audio" is Context.AUDIO_SERVICE. If that service is missing or not an AudioManager, the
        // result is false.
        Object systemService = this.context.getSystemService("audio");
        AudioManager audioManager = systemService instanceof AudioManager ? (AudioManager)systemService : null;
        return audioManager != null ? audioManager.isWiredHeadsetOn() : false;
    }

    @SuppressLint({"UnspecifiedRegisterReceiverFlag"})
    public final void register() {
        // All registrations share one try block. If one throws, the receivers after it stay
        // unregistered and no session is created, and the error is only logged.
        try {
            IntentFilter wiredFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            this.context.registerReceiver(this.wiredHeadsetReceiver, wiredFilter);
            Log.d("HeadsetManager", "有线耳机监听已注册");
            IntentFilter bluetoothFilter = new IntentFilter();
            bluetoothFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            bluetoothFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            bluetoothFilter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
            this.context.registerReceiver(this.bluetoothHeadsetReceiver, bluetoothFilter);
            Log.d("HeadsetManager", "蓝牙耳机监听已注册");
            IntentFilter mediaButtonFilter = new IntentFilter("android.intent.action.MEDIA_BUTTON");
            // 1000 is the highest priority, so this receiver comes early among ordered
            // MEDIA_BUTTON receivers.
            mediaButtonFilter.setPriority(1000);
            if (Build.VERSION.SDK_INT >= 33) {
                // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so only the system or this app can
                // deliver to the receiver. Below API 33 the overload without flags is used.
                this.context.registerReceiver(this.mediaButtonReceiver, mediaButtonFilter, 4);
            } else {
                this.context.registerReceiver(this.mediaButtonReceiver, mediaButtonFilter);
            }

            Log.d("HeadsetManager", "媒体按键广播监听已注册");
            // The session comes last, after the receivers. initMediaSession does nothing if a
            // session already exists.
            this.initMediaSession();
        } catch (Exception e) {

            LogUtil.logFailure("注册监听失败: ", e.getMessage(), "HeadsetManager");

        }

    }

    public final void setHeadsetStateListener( final HeadsetStateListener headsetStateListener) {
        // Replaces any earlier listener. Null turns off plug and Bluetooth callbacks while the
        // receivers keep running and logging.
        this.headsetStateListener = headsetStateListener;
    }

    public final void setMediaButtonListener( final MediaButtonListener mediaButtonListener) {
        // Replaces any earlier listener. Null makes key presses only logged, though the click
        // counter still runs and resets.
        this.mediaButtonListener = mediaButtonListener;
    }

    public final void unregister() {
        // The three unregistrations share one try block. If the first one throws, for example
        // because register never ran, the others are skipped.
        try {
            this.context.unregisterReceiver(this.wiredHeadsetReceiver);
            this.context.unregisterReceiver(this.bluetoothHeadsetReceiver);
            this.context.unregisterReceiver(this.mediaButtonReceiver);
            Log.d("HeadsetManager", "所有耳机监听已取消注册");
        } catch (Exception e) {

            LogUtil.logFailure("取消注册监听失败: ", e.getMessage(), "HeadsetManager");

        } finally {
            try {
                if (mediaSession != null) {
                    // Deactivating first stops media-key routing to the session before it is
                    // released.
                    mediaSession.setActive(false);
                }

                if (mediaSession != null) {
                    // Release detaches the callback before freeing the session, so later events
                    // cannot reach this manager.
                    mediaSession.release();
                }
            } catch (Exception ignored) {

            } finally {
                // Cleared even when release throws, so a later register creates a new session
                // instead of reusing a released one.
                this.mediaSession = null;
            }
        }

    }

    static {
        TAG = "HeadsetManager";
    }

    public static final class Companion {
        /**
         * The marker argument is ignored; this only forwards to the private no-argument
         * constructor.
         */
        public Companion(final DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Bluetooth callbacks receive only devices recognised as audio devices.
     */
    public interface HeadsetStateListener {
        void onWiredHeadsetPlugged();

        void onWiredHeadsetUnplugged();

        /**
         * Called only when the device's major class is audio/video; the device is never null here.
         */
        void onBluetoothHeadsetConnected( final BluetoothDevice device);

        void onBluetoothHeadsetDisconnected( final BluetoothDevice device);
    }

    /**
     * onPlayPause gets single hook or play/pause presses from either path. onNext and onPrevious
     * get double and triple presses as well as their own keys and transport commands.
     */
    public interface MediaButtonListener {
        void onPlayPause();

        void onPlay();

        void onPause();

        void onStop();

        void onNext();

        void onPrevious();
    }

}
