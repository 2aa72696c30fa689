/*
 * Home screen for a logged-in account: it starts the download service, then either redirects to
 * login when no account is stored or shows the user's name, avatar and version. Clicks dispatched
 * by view id open the file browser, the video list, the login code screen, a placeholder toast or
 * a statement dialog. Back checks the update cache first: a downloaded update produces an install
 * prompt, and otherwise an exit confirmation appears. On destroy, the stored list refresh time is
 * updated.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.appdownload.DownLoadService;
import com.pelririo.tv.baiduyundownload.appdownload.UpdateInfo;
import com.pelririo.tv.baiduyundownload.appdownload.UpdateInfoCache;
import com.pelririo.tv.baiduyundownload.commen.ApkInstaller;
import com.pelririo.tv.baiduyundownload.commen.AppUtils;
import com.pelririo.tv.baiduyundownload.commen.BaseActivity;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;
import com.pelririo.tv.baiduyundownload.video.VideoFileActivity;

import org.evilbinary.tv.widget.BorderView;

public class MainActivity extends BaseActivity {

    
    /**
     * Holds whichever dialog back most recently showed, either the exit prompt or the upgrade
     * prompt.
     */
    AppCompatDialog dialog;
    
    
    private TextView usernameView;
  private ImageView avatarView;
    private View fileEntry;
    private LinearLayout rootView;
    private TextView versionView;
  
    private void initViews(){
        versionView = findViewById(R.id.home_version);
        fileEntry = findViewById(R.id.home_file);
        avatarView = findViewById(R.id.home_user_avatar);
        usernameView = findViewById(R.id.home_username);
        rootView = findViewById(R.id.main_root_view);
        versionView.setText("Village TV "+AppUtils.getVersionName(this));
    }
    
    @Override public void onBackPressed() {
        // 存在已下载的更新包时提示升级，否则弹出退出确认
        UpdateInfo info = new UpdateInfoCache(this).loadUpdate();
        // With no cached update, leaving happens only through the exit dialog's listener, which
        // calls the default back behavior.
        if (info==null){
            // 普通退出
            dialog = new ExitDialog(this)
                    .setListener(new ExitDialog.ExitListener() {
                        @Override
                        public void onExit() {
                            MainActivity.super.onBackPressed();
                        }
                    });
                    dialog.show();
        }else{
            // 程序升级
            TvAlertDialog tvAlertDialog = new TvAlertDialog(this)
                    .setTitleText("更新提示")
                    .setMessageText("新版本" + info.versionName + ",安装包已下载，请点击升级！\r\n" + info.describe)
                    .setPositiveButton("升级",new DialogInterface.OnClickListener(){
                        @Override public void onClick(DialogInterface dialog, int which) {
                            try {
                                // An exception while building or starting the install intent is
                                // shown to the user.
                                Intent installIntent = ApkInstaller
                                        .createInstallIntent(MainActivity.this, info.getTargetFile(MainActivity.this));
                                MainActivity.this.startActivity(installIntent);
                            }catch (Exception ex){
                                Toast.makeText(MainActivity.this, "安装失败", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
            // A forced update gets no exit button and cannot be canceled, so the prompt can only
            // be closed by installing.
            if(!info.force) tvAlertDialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.super.onBackPressed();
                }
            });
            else  tvAlertDialog.setCancelable(false);

            dialog = tvAlertDialog;

            dialog.show();
        }
    }

    /**
     * Ids not listed here fall through to default and do nothing.
     */
    public void onClick(View view){
    switch (view.getId()){
      case R.id.home_file:
          startActivity(new Intent(this,FileHomeActivity.class));
          break;
      case R.id.home_video_file:
          startActivity(new Intent(this,VideoFileActivity.class));
          break;
      case R.id.home_tv_code:
          // This screen finishes; LoginActivity's back reopens it when an account exists.
          Intent loginIntent= new Intent(this,LoginActivity.class);
          startActivity(loginIntent);
          finish();
          break;
          case R.id.home_setting:
              Toast.makeText(this,"敬请期待",Toast.LENGTH_SHORT).show();
              break;
          case R.id.home_declare:
              // A null listener on the close button only dismisses the dialog.
              new TvAlertDialog(this).setTitleText("声明").setMessageRes(R.string.app_declare).setPositiveButton("关闭",null).show();
              break;
      default:
        break;
    }
  }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 启动下载服务
        DownLoadService.startServiceIfNeeded(this);

        // The download service has already been started above, whether or not an account exists.
        UserInfo user = new SettingsStore(this).getCurrentAccount() ;
        // Views are not bound in this branch, so the screen only redirects and finishes.
        if(user == null){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }else{
            initViews();
            BorderView borderView = new BorderView(this);
            borderView.setBackgroundResource(R.drawable.border_highlight);
            borderView.attachTo(rootView);
            // The avatar loads asynchronously into the image view from the account's avatar value.
            ImageLoader.getInstance().displayImage(user.getAvatar(),new ImageViewAware(avatarView));
            usernameView.setText(user.getUsername());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including the redirect-to-login path.
        new SettingsStore(this).updateListRefreshTime();
    }
}
