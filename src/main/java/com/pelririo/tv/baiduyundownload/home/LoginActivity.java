/*
 * Pairs the device with a sender by showing a code built from the local IP address and listening
 * for login broadcasts. When the IP address is available, the code and IP are shown and the
 * receiver is registered. A received login saves the account and opens MainActivity. Without an
 * address, a non-cancelable alert offers only to close the screen.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.commen.ActionBroadcast;
import com.pelririo.tv.baiduyundownload.commen.BaseActivity;
import com.pelririo.tv.baiduyundownload.commen.BaseConnect;
import com.pelririo.tv.baiduyundownload.commen.StringUtils;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

public class LoginActivity extends BaseActivity {
    private TextView ipView;
    private TextView keyView;


    /**
     * Only login events are acted on; key events and listening notices are ignored here.
     */
    ActionBroadcast.ActionReceiver codeController = new ActionBroadcast.ActionReceiver(this) {
        @Override
        public void onKeyEvent(KeyEvent event) {

        }

        @Override
        public void onLogin(UserInfo user) {
            // The account is saved before MainActivity starts, because MainActivity sends the user
            // back here when no account is stored.
            new SettingsStore(LoginActivity.this).saveCurrentAccount(user);
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }

        @Override
        public void onListening(String key, int num) {

        }
    };

    private void bindViews() {
        ipView = findViewById(R.id.local_ip_tip);
        keyView = findViewById(R.id.dialog_login_key);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super has already finished this screen; with a stored account, the home screen is
        // reopened instead of the app being left.
        if(new SettingsStore(this).getCurrentAccount() != null){
            startActivity(new Intent(this,MainActivity.class));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindViews();
        // 获取本地IP地址，并在当前界面上显示
        String localIP = BaseConnect.getLocalIp();
        // Null and empty both mean there is no network address to build a code from.
        if (localIP == null || localIP.equals("")) {
            new TvAlertDialog(this)
                    .setTitleText("网络异常")
                    .setMessageText("无法获取本地IP地址，请检查网络是否连通!")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .disableCancel()
                    .show();
        }else{
            keyView.setText(StringUtils.ipToCode(localIP));
            ipView.setText(localIP);
            // Registered only when a code is shown, so no login can arrive while the network alert
            // is up.
            codeController.register();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is initialized at construction, so this check always passes and unregister is
        // always called.
        if(codeController != null){
            codeController.unregister();
        }

    }

}
