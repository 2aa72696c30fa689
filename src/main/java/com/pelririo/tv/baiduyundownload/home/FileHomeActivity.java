/*
 * Browses the current account's cloud drive one directory at a time in a horizontally scrolling
 * grid. loadDirectory pages through a path's listing with PanApi and appends later pages as the
 * user scrolls to the end. It also keeps one saved scroll offset and focused position per
 * directory level, so returning to a parent restores its place. The adapter's refresh and
 * folder-open callbacks and the end-of-list scroll listener all go through loadDirectory, and a
 * shared loading flag lets only one request run at a time. An authentication failure clears the
 * saved account and switches to LoginActivity.
 */
package com.pelririo.tv.baiduyundownload.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.commen.BaseActivity;
import com.pelririo.tv.baiduyundownload.commen.StringUtils;
import com.pelririo.tv.baiduyundownload.home.account.PanApi;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.home.model.FileInfo;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

import java.util.List;
import java.util.Stack;

import org.evilbinary.tv.widget.BorderView;
import org.evilbinary.tv.widget.TvGridLayoutManagerScrolling;

/**
 * 网盘文件目录浏览界面
 */

public class FileHomeActivity extends BaseActivity {

    // 用于显示所有目录及文件
    private RecyclerView recyclerView;
    // 数据源适配器
    private FileGridAdapter adapter;
    // 当前所在目录
    private String currentPath = "/";
    // 当前加载的页码
    private int pageIndex = 1;
    // 标识当前是否正在加载数据
    private boolean loading = false;
    // 每级目录的滚动位移与焦点位置，返回上级目录时用于恢复
    private Stack<Integer> scrollOffsets = new Stack<>();
    /**
     * Kept in step with scrollOffsets: each push or pop touches both stacks, so their sizes always
     * match.
     */
    private Stack<Integer> scrollPositions = new Stack<>();
    BorderView borderView;

    /**
     * 加载指定路径下的文件
     * @param path 路径
     * @param reset 是否重置页码
     */
    private void loadDirectory(String path , boolean reset) {

        // 正在加载数据…
        if (loading) {
            // A call made while a request is in flight is dropped, not queued.
            return;
        }

        if (reset == true) {
            pageIndex = 1;
        }

        // 没有账号信息，则关闭当前界面
        UserInfo user = new SettingsStore(this).getCurrentAccount();
        if (user == null) {
            finish();
            return;
        }

        // 保存
        currentPath = path;

        // 获取当前路径的层级
        int offset = StringUtils.countMatches(currentPath, "/");
        // Depth is the slash count, minus one for a trailing slash: "/" gives 0, "/a" gives 1,
        // "/a/b" gives 2, and "/a/" gives 1.
        if (currentPath.endsWith("/")) {
            offset --;
        }
        // 堆栈大小与层级不一致，说明目录层级发生了变化
        int scrollYCache = 0 ;
        int scrollPosCache = 0;
        // Each call pushes or pops at most one entry. A refresh of the same path leaves the stacks
        // unchanged, and both caches stay 0, so the list returns to its start.
        if(scrollOffsets.size() != offset){
            // 子目录往上级目录恢复，推出滚动数据
            if(scrollOffsets.size() > offset){
                scrollYCache = scrollOffsets.pop();
                scrollPosCache = scrollPositions.pop();
            }
            // 进入下级目录，压入滚动数据
            else{
                // Read before the adapter is cleared, while the parent's items are still laid out.
                int currY = computeScrollOffset();
                Log.e("scrollY",currY+"|");
                scrollOffsets.push(currY);
                // 存储当前焦点条目的位置
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int currPos= llm.getPosition(recyclerView.getFocusedChild());
                scrollPositions.push(currPos);

            }
        }
        // 显示堆栈位移集合
        Log.e("scrollPosStack",scrollOffsets.size()+"|"+scrollOffsets.toString()+"|"+scrollYCache);
        // 加载第一页时，先清理掉原来的文件目录内容
        if(pageIndex == 1){
            // The old listing is cleared before the request, so a failed page-one load leaves only
            // what onFailure adds.
            adapter.clearFiles();
        }
        loading = true;
        final int scrollYCacheTemp = scrollYCache;
        final int scrollPosCacheTemp = scrollPosCache;
        PanApi.loadFileList(FileHomeActivity.this, pageIndex, path, new PanApi.FileListCallback() {
            @Override
            public void onSuccess(long time, @NonNull List<FileInfo> fileInfoList) {
                loading = false;
                // pageIndex is still the page that was requested, because it is incremented only
                // at the end of this callback.
                if (pageIndex == 1) {
                    // 刷新数据列表
                    adapter.setFiles(time, path, fileInfoList);
                    // 先回到第一个元素，再恢复之前的滚动位移
                    recyclerView.scrollToPosition(0);
                    // The saved offset is applied on the x axis because the grid scrolls
                    // horizontally; the focus lookup only finds the item if it is laid out after
                    // this scroll.
                    recyclerView.scrollBy(scrollYCacheTemp,0);
                    Log.e("scrollBy",scrollYCacheTemp+"|");

                    try {
                        // 重新获得数据后寻找之前指定的元素
                        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                        View holder = llm.findViewByPosition(scrollPosCacheTemp);
                        if (holder != null) holder.requestFocus();
                    }catch(Exception ex){}
                } else {
                    adapter.appendFiles(fileInfoList);
                }

                // 加载到数据时页码加一
                if(fileInfoList.size() == 0)return;
                // An empty page leaves pageIndex unchanged, so the next scroll to the end asks for
                // the same page again.
                pageIndex++;
            }
            @Override
            public void onFailure(boolean auth_failure, String errorMsg) {
                loading = false;
                // A failed first page still shows an entry for the path, so the list is not left
                // empty.
                if (pageIndex == 1) {
                    // 记录当前路径并刷新列表
                    adapter.addRootEntry(path);
                    adapter.notifyDataSetChanged();
                }
                // 提示异常信息
                if (errorMsg != null) {
                    Toast.makeText(FileHomeActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
                // 账号过期，这里需要重新登录
                if (auth_failure) {
                    // Clearing the stored account makes MainActivity and this screen send the user
                    // to login next time.
                    new SettingsStore(FileHomeActivity.this).saveCurrentAccount(null);
                    startActivity(new Intent(FileHomeActivity.this, LoginActivity.class));
                    finish();
                }
            }
        });

    }

    private void bindViews() {
        recyclerView = findViewById(R.id.file_recycler_view);
    }

    /**
     * When the adapter can open the parent directory itself, the back press stops there; otherwise
     * the activity closes normally.
     */
    @Override
    public void onBackPressed() {
        // 刷新到上一级目录
        if (adapter.openParentIfLocal()) {

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_home);
        bindViews();
        recyclerView.setLayoutManager(new TvGridLayoutManagerScrolling(this, 2,LinearLayoutManager.HORIZONTAL,false));
        recyclerView.setAdapter(adapter = new FileGridAdapter(this, new FileGridAdapter.ItemActionListener() {
            @Override
            public void onRefresh() {
                loadDirectory(currentPath , true);
            }
            @Override
            public void onFolderOpened(String path){
                loadDirectory(path, true);
            }
        }));



        // 添加滚动监听，滚动到最后一项时加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // 记录最近一次滚动是否朝后方（dx > 0）
            boolean scrollingForward = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 屏幕停止且滚动到底部
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loads the next page only when scrolling has stopped, the last item is visible
                // and the last movement went forward; a backward fling that ends at the end does
                // not trigger a load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1 )&& scrollingForward) {
                    // 向底部继续加载数据
                    loadDirectory(currentPath,false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A zero dx, such as a pure vertical move, counts as not forward.
                if(dx > 0){
                    scrollingForward = true;
                }else{
                    scrollingForward = false;
                }
            }
        });

        borderView = new BorderView(this);
        borderView.setBackgroundResource(R.drawable.border_highlight);
        borderView.attachTo(recyclerView);
        recyclerView.setFocusable(false);

        // Starts at the root "/" with page 1.
        loadDirectory(currentPath,true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Estimates the horizontal distance scrolled from the first visible item. For a
     * GridLayoutManager with two rows, firstPos 5, width 200 and left -50 give (6 / 2) * 200 + 50
     * = 650. Position 0 always returns 0, and any exception, such as a missing view, also returns
     * 0.
     */
    public int computeScrollOffset() {
        try {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstPos = lm.findFirstVisibleItemPosition();
            if (firstPos == 0) return 0;
            View v = lm.findViewByPosition(firstPos);
            int w = v.getWidth();
            if(lm instanceof GridLayoutManager){
                return (firstPos + 1) / 2 * w - v.getLeft();
            }else{
                return (firstPos + 1) * w - v.getLeft();
            }

        }catch (Exception ex){
            return 0;
        }
    }
}
