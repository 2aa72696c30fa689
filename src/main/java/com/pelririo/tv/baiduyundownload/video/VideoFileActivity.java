package com.pelririo.tv.baiduyundownload.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.commen.BaseActivity;
import com.pelririo.tv.baiduyundownload.home.FileGridAdapter;
import com.pelririo.tv.baiduyundownload.home.LoginActivity;
import com.pelririo.tv.baiduyundownload.home.account.PanApi;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.home.model.FileInfo;

import java.util.List;

import org.evilbinary.tv.widget.BorderView;
import org.evilbinary.tv.widget.TvGridLayoutManagerScrolling;

/**
 * 网盘全部视频列表，点击视频进入播放界面
 */
public class VideoFileActivity extends BaseActivity {

    // 用于显示所有视频
    private RecyclerView recyclerView;
    // 数据源适配器
    private FileGridAdapter adapter;
    // 当前加载的页码
    private int pageIndex = 1;
    // 标识当前是否正在加载数据
    private boolean loading = false;
    BorderView borderView;

    /**
     * 加载下一页视频，正在加载时忽略
     */
    private void loadVideos() {
        if (loading) {
            return;
        }
        loading = true;
        PanApi.loadCategory(this, pageIndex, new PanApi.FileListCallback() {
            @Override
            public void onSuccess(long time, @NonNull List<FileInfo> list) {
                loading = false;
                if (pageIndex == 1) {
                    // 根目录没有上级目录条目
                    adapter.setFiles(time, "/", list);
                } else {
                    adapter.appendFiles(list);
                }
                // 加载到数据时页码加一
                if (list.size() == 0) return;
                pageIndex++;
            }

            @Override
            public void onFailure(boolean login, @Nullable String msg) {
                loading = false;
                // 提示异常信息
                if (msg != null) {
                    Toast.makeText(VideoFileActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                // 账号过期，这里需要重新登录
                if (login) {
                    new SettingsStore(VideoFileActivity.this).saveCurrentAccount(null);
                    startActivity(new Intent(VideoFileActivity.this, LoginActivity.class));
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_home);
        recyclerView = findViewById(R.id.file_recycler_view);
        // 两行，横向滚动
        recyclerView.setLayoutManager(new TvGridLayoutManagerScrolling(this, 2, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter = new FileGridAdapter(this, null));

        // 向后滚动到最后一项时加载下一页
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (dx > 0 && layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    loadVideos();
                }
            }
        });

        borderView = new BorderView(this);
        borderView.setBackgroundResource(R.drawable.border_highlight);
        borderView.attachTo(recyclerView);
        // 列表本身不获取焦点，焦点留在条目上
        recyclerView.setFocusable(false);

        loadVideos();
    }
}
