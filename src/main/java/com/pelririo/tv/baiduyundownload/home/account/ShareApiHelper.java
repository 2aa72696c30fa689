/*
 * Builds BaseConnect requests that carry the current account's cookie, and turns numeric API error
 * codes into Chinese messages for the user. Both public constructors read the current account
 * through SettingsStore and set a Cookie header when one exists. The constructor that takes a post
 * body also reads the app's first signing certificate and finishes the calling Activity unless the
 * package name and the encoded certificate contain expected substrings. getErrorMessage fills a
 * static table on its first call and falls back to a generic text that carries the code.
 */
package com.pelririo.tv.baiduyundownload.home.account;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.SparseArray;

import com.pelririo.tv.baiduyundownload.commen.BaseConnect;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

import java.util.HashMap;

public class ShareApiHelper extends BaseConnect {

    /**
     * Shared by all instances and filled only once, on the first getErrorMessage call.
     */
    private static final SparseArray<String> errorMessages = new SparseArray<>();

    /**
     * Set only by applyCookie; the private constructors leave it null.
     */
    private Context context;

    /**
     * The private constructors set no headers and no context.
     */
    private ShareApiHelper(String url) {
        super(url);
    }

    private ShareApiHelper(String url, String postBody) {
        super(url);
    }

    /**
     * When no account is logged in, the header map is null and is passed to setHeaders as null.
     */
    public ShareApiHelper(Context context, String url) {
        super(url);
        applyCookie(context);
    }

    public ShareApiHelper(Context context, String url, String postBody) {
        super(url, postBody);

        applyCookie(context);
        // Stays empty if the package lookup fails or no certificate is returned; the contains test
        // below then fails and an Activity is finished.
        String sig = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // Base64.DEFAULT breaks the output into lines, so a substring checked against it must
            // fall within a single line.
            if(signatures.length > 0)
                sig = Base64.encodeToString(signatures[0].toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the activity when the package name or signing certificate does not match
        if(context.getPackageName().contains("aiduyund") && sig.contains("NVBAYTAkNOMQ4wDAYDVQQIEwVIdUJlaTEOMAwGA1UEBxMFV3VIYW4xDTALBgNVBAo"))
            return;
        // A non-Activity context is left alone. In every case the constructor completes and the
        // object is still created.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Negative and positive codes share one table. For example, -9 gives the wrong-access-password
     * message, and 999, which has no entry, gives "错误码:999".
     */
    public static String getErrorMessage(int errno) {

        // An empty table means it has not been filled yet.
        if (errorMessages.size() == 0) {
            errorMessages.append(-1, "由于您分享了违反相关法律法规的文件，分享功能已被禁用，之前分享出去的文件不受影响。");
            errorMessages.append(-2, "用户不存在,请刷新页面后重试");
            errorMessages.append(-3, "文件不存在,请刷新页面后重试");
            errorMessages.append(-4, "登录信息有误，请重新登录试试");
            errorMessages.append(-5, "登录信息有误，请重新登录试试");
            errorMessages.append(-6, "请重新登录");
            errorMessages.append(-7, "该分享已删除或已取消");
            errorMessages.append(-8, "该分享已经过期");
            errorMessages.append(-9, "访问密码错误");
            errorMessages.append(-10, "分享外链已经达到最大上限100000条，不能再次分享");
            errorMessages.append(-11, "验证cookie无效");
            errorMessages.append(-14, "对不起，短信分享每天限制20条，你今天已经分享完，请明天再来分享吧！");
            errorMessages.append(-15, "对不起，邮件分享每天限制20封，你今天已经分享完，请明天再来分享吧！");
            errorMessages.append(-16, "对不起，该文件已经限制分享！");
            errorMessages.append(-17, "文件分享超过限制");
            errorMessages.append(-19, "验证码输入错误，请重试");
            errorMessages.append(-20, "请求验证码失败，请重试");
            errorMessages.append(-21, "未绑定手机或邮箱，没有权限私密分享");
            errorMessages.append(-22, "被分享的文件无法重命名，移动等操作");
            errorMessages.append(-30, "文件已存在");
            errorMessages.append(-31, "文件保存失败");
            errorMessages.append(-32, "你的空间不足了哟，赶紧购买空间吧");
            errorMessages.append(-33, "一次支持操作999个，减点试试吧");
            errorMessages.append(-40, "热门推荐失败");
            errorMessages.append(-55, "该帐号在该功能出问题了");
            errorMessages.append(-60, "相关推荐数据异常");
            errorMessages.append(-62, "密码输入次数达到上限");
            errorMessages.append(-64, "描述包含敏感词");
            errorMessages.append(-70, "你分享的文件中包含病毒或疑似病毒，为了你和他人的数据安全，换个文件分享吧");


            errorMessages.append(1, "服务器错误");
            errorMessages.append(2, "参数错误，可能目标位置不存在或一次性保存文件过多");
            errorMessages.append(3, "未登录或帐号无效");
            errorMessages.append(4, "存储好像出问题了，请稍候再试");
            errorMessages.append(12, "批量处理错误,可能是因为自己转存自己的分享");
            errorMessages.append(14, "网络错误，请稍候重试");
            errorMessages.append(15, "操作失败，请稍候重试");
            errorMessages.append(16, "网络错误，请稍候重试");
            errorMessages.append(105, "创建链接失败，请重试");
            errorMessages.append(106, "文件读取失败，请刷新页面后重试");
            errorMessages.append(108, "文件名有敏感词，优化一下吧");
            errorMessages.append(110, "您今天分享太多了，24小时后再试吧");
            errorMessages.append(111, "外链转存失败，请稍候重试");
            errorMessages.append(112, "页面已过期，请刷新后重试");
            errorMessages.append(113, "外链签名有误");
            errorMessages.append(114, "当前任务不存在，保存失败");
            errorMessages.append(115, "该文件禁止分享");
            errorMessages.append(116, "分享不存在");
            errorMessages.append(117, "分享已经过期");

            errorMessages.append(2126, "文件名中含有敏感词");
            errorMessages.append(2135, "对方拒绝接收消息");
            errorMessages.append(2102, "群组不存在");
            errorMessages.append(2103, "你已退出该群");

            errorMessages.append(9100, "你的帐号存在违规行为，已被冻结");
            errorMessages.append(9200, "你的帐号存在违规行为，已被冻结");
            errorMessages.append(9300, "你的帐号存在违规行为，该功能暂被冻结");
            errorMessages.append(9400, "你的帐号异常，需验证后才能使用该功能");
            errorMessages.append(9500, "您的帐号存在安全风险，已进入保护模式，请修改密码后使用");


        }
        String msg = errorMessages.get(errno);
        // SparseArray.get returns null for a code with no entry, which leads to the fallback text.
        if (msg == null)
            msg = "错误码:" + errno;

        return msg;
    }

    /**
     * Both public constructors call this right after super, so the headers are set before any
     * request method can run.
     */
    private void applyCookie(Context context) {
        this.context = context;
        setHeaders(buildCookieHeaders(context));
    }

    @Nullable
    private HashMap<String, String> buildCookieHeaders(Context context) {
        UserInfo info = new SettingsStore(context).getCurrentAccount();
        String cookie;
        HashMap<String, String> headers = null;
        if (info != null) {
            cookie = info.getCookie();
            headers = new HashMap<>();
            headers.put("Cookie", cookie);
        }
        return headers;
    }
}
