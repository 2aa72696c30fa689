/*
 * Carries three kinds of event inside the app over LocalBroadcastManager: a key code, an account
 * as JSON text, and the listening key with its port. The send methods pack the values into private
 * extras. ActionReceiver registers for all three actions and unpacks each one into its own
 * abstract callback, so senders and receivers meet only through this class.
 */
package com.pelririo.tv.baiduyundownload.commen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用内广播：遥控按键、手机登录、监听端口就绪。
 */
public class ActionBroadcast {

    public static final String ACTION_KEY_EVENT = "com.pelririo.tv.baiduyundownload.action.KEY_EVENT";
    public static final String ACTION_LOGIN = "com.pelririo.tv.baiduyundownload.action.LOGIN";
    public static final String ACTION_LISTENING = "com.pelririo.tv.baiduyundownload.action.LISTENING";

    private static final String EXTRA_KEY_CODE = "key_code";
    private static final String EXTRA_ACCOUNT = "account_json";
    private static final String EXTRA_KEY = "key";
    private static final String EXTRA_NUM = "num";

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process.
     */
    private static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 手机端发来的遥控按键
     */
    public static void sendKeyEvent(Context context, int keyCode) {
        send(context, new Intent(ACTION_KEY_EVENT).putExtra(EXTRA_KEY_CODE, keyCode));
    }

    /**
     * 手机端发来的账号，以 JSON 文本传递
     */
    public static void sendLogin(Context context, UserInfo user) {
        // Depends on UserInfo.toString giving JSON that the UserInfo constructor can read again;
        // otherwise the receiver drops the login.
        send(context, new Intent(ACTION_LOGIN).putExtra(EXTRA_ACCOUNT, user.toString()));
    }

    /**
     * 监听已开始：本机IP的编码和端口
     */
    public static void sendListening(Context context, String key, int num) {
        send(context, new Intent(ACTION_LISTENING).putExtra(EXTRA_KEY, key).putExtra(EXTRA_NUM, num));
    }

    /**
     * The constructor only stores the context, so it can be created as a field initializer.
     * unregister() does nothing when register() never ran.
     */
    public static abstract class ActionReceiver extends BroadcastReceiver {
        private Context context;
        /**
         * Guards against registering twice and against unregistering a receiver that was never
         * registered.
         */
        private boolean registered = false;

        public ActionReceiver(Context context) {
            this.context = context;
        }

        public void register() {
            if (registered) return;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_KEY_EVENT);
            filter.addAction(ACTION_LOGIN);
            filter.addAction(ACTION_LISTENING);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            registered = true;
        }

        public void unregister() {
            if (!registered) return;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            registered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_KEY_EVENT.equals(action)) {
                // Only a key-down event is built, never a key-up. A missing extra gives
                // KEYCODE_UNKNOWN.
                onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, intent.getIntExtra(EXTRA_KEY_CODE, KeyEvent.KEYCODE_UNKNOWN)));
            } else if (ACTION_LOGIN.equals(action)) {
                try {
                    // An account text that JSONObject or UserInfo cannot parse reaches no
                    // callback, and nothing is logged.
                    onLogin(new UserInfo(new JSONObject(intent.getStringExtra(EXTRA_ACCOUNT))));
                } catch (JSONException | NullPointerException ignore) {
                    // 无法解析的账号不分发
                }
            } else if (ACTION_LISTENING.equals(action)) {
                // key may be null if the extra is absent, and num defaults to 0.
                onListening(intent.getStringExtra(EXTRA_KEY), intent.getIntExtra(EXTRA_NUM, 0));
            }
        }

        public abstract void onKeyEvent(KeyEvent event);

        public abstract void onLogin(UserInfo user);

        public abstract void onListening(String key, int num);
    }
}
