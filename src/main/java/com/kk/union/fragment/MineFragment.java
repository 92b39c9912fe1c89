/*
 * Shows the signed-in user's portrait and nickname, an unread-message red dot, and entry buttons
 * for profile editing, downloads, the offline package, settings and sharing the app. The profile
 * display is filled once when the view is created and again whenever a local broadcast reports
 * login, logout, a profile update or a new portrait. The receiver is registered in onCreateView
 * and unregistered in onDestroyView, so it lives only as long as the view. The ShareManager
 * created in onCreate receives activity results and has its temp files cleared in onDestroy.
 */
package com.kk.union.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.kk.union.R;
import com.kk.union.activity.DownloadActivity;
import com.kk.union.activity.MineInfoEditActivity;
import com.kk.union.activity.PictureCatalogActivity;
import com.kk.union.activity.SettingActivity;
import com.kk.union.activity.ThirdPartyLoginActivity;
import com.kk.union.kkyingyuk.activity.YykVideoCatalogDownloadManagerActivity;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.MessageManager;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ShareManager;
import com.kk.union.util.ShareManager.ShareType;
import com.kk.union.util.ToastFacade;
import com.kk.union.view.CircleImageView;
import com.kk.union.view.ShareDialog;

public class MineFragment extends Fragment implements OnClickListener{
    private View userInfoButton;
    private CircleImageView portraitImage;
    private TextView nicknameText;
    private ImageView redDotImage;
    /**
     * Fetched once in onCreate; the static isLogined check is used alongside it.
     */
    private UserManager userManager;
    private ShareManager shareHelper;
    /**
     * Kept so onDestroyView can unregister the same instance that was registered.
     */
    private UserInfoReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers are built from the activity, so the fragment must already be attached here.
        userManager = UserManager.getInstance(getActivity());
        shareHelper = new ShareManager(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine_main, null);
        bindViews(rootView);
        registerLoginReceiver();
        return rootView;
    }

    private void bindViews(View rootView) {
        View mainLayout = rootView.findViewById(R.id.mine_main_layout);
        // Pads the content below the status bar when the bar is drawn over the layout and its
        // height is known; a height of 0 leaves it unpadded.
        if ((AppConfig.immersiveStatusBar || DisplayUtils.isMeizuAboveKitKat() || Build.VERSION.SDK_INT >= 19)
                && AppConfig.statusBarHeight > 0) {
            mainLayout.setPadding(0, AppConfig.statusBarHeight, 0, 0);
        }
        ((TextView)rootView.findViewById(R.id.title_text)).setText(R.string.mine);
        rootView.findViewById(R.id.image_back).setVisibility(View.GONE);

        // Every clickable row uses this fragment as its listener, and onClick dispatches on the
        // view id.
        userInfoButton = rootView.findViewById(R.id.mine_userinfo_btn);
        portraitImage = (CircleImageView)rootView.findViewById(R.id.mine_portrait_img);
        nicknameText = (TextView)rootView.findViewById(R.id.mine_nickname_text);
        redDotImage = (ImageView)rootView.findViewById(R.id.setting_red_dot);

        userInfoButton.setOnClickListener(this);
        rootView.findViewById(R.id.function_package_btn).setOnClickListener(this);
        rootView.findViewById(R.id.share_app_btn).setOnClickListener(this);
        rootView.findViewById(R.id.setting_btn).setOnClickListener(this);
        rootView.findViewById(R.id.video_download_btn).setOnClickListener(this);
        rootView.findViewById(R.id.picture_download_btn).setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the nickname and portrait once; later changes arrive through UserInfoReceiver.
        refreshUserInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queried again on each resume so the dot follows messages read elsewhere.
        refreshRedDot();
        if (getActivity() != null) {
            ErrorReporter.onEvent(getActivity(), "mine_main_resume");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the share helper can finish share flows that come back through an activity
        // result.
        shareHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private void registerLoginReceiver() {
        // These four actions are the ones UserInfoReceiver matches; a new action here needs a
        // matching branch there.
        IntentFilter filter = new IntentFilter();
        // 监听登录成功，获取其他用户信息结束
        filter.addAction("com.kk.union.action.broadcast_param_login_success_getuserinfo");
        // 用户信息更新
        filter.addAction("com.kk.union.action.broadcast_update_userinfo");
        // 修改头像成功
        filter.addAction("com.kk.union.action.broadcast_update_user_info_portrait");
        // 登出
        filter.addAction("com.kk.union.action.broadcast_broadcast_logout");

        receiver = new UserInfoReceiver();
        // Registered with LocalBroadcastManager, so only broadcasts sent within this app reach it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    private void unregisterLoginReceiver() {
        // A null receiver means registration never ran, so there is nothing to unregister.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    private void refreshRedDot() {
        MessageManager.getUnreadCount(new IUnreadCountCallback() {

            @Override
            public void onSuccess(final int count) {
                // View changes are posted to the UI thread with runOnUiThread, and a detached
                // fragment skips the update.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // INVISIBLE rather than GONE keeps the dot's layout space.
                            if (count > 0) {
                                redDotImage.setVisibility(View.VISIBLE);
                            } else {
                                redDotImage.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }

            // An error leaves the dot as it was.
            @Override
            public void onError(int code, String message) {
            }
        });
    }

    private void refreshUserInfo() {
        // Logged in with no stored info leaves the views untouched; logged out shows the login
        // prompt and passes an empty URL with the default portrait resource.
        if (UserManager.isLogined()) {
            ThirdPartyLoginRet.LoginUserInfo info = userManager.getUserInfo();
            if (info != null) {
                nicknameText.setText(info.getNickname());
                loadPortrait(null);
            }
        } else {
            nicknameText.setText(R.string.login_click);
            ImageManager.getInstance().displayNetworkImage(
                    "",
                    portraitImage,
                    R.drawable.union_mine_portrait_default_big);
        }
    }

    /**
     * A null or empty key loads the portrait URL from the stored user info, which must then be
     * non-null; a non-empty key comes from the portrait broadcast and shows a cached circular
     * image.
     */
    private void loadPortrait(String key) {
        if (TextUtils.isEmpty(key)) {
            String url = UserManager.getInstance(getActivity()).getUserInfo().getPortrait();
            ImageManager.getInstance().displayNetworkImage(
                    url,
                    portraitImage, R.drawable.union_mine_portrait_default_big);
        } else {
            ImageManager.getInstance().displayCachedCircleImage(
                    key, portraitImage, R.drawable.union_mine_portrait_default_big);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_userinfo_btn:
                // Logged-in users open profile editing; everyone else goes to third-party login.
                if (UserManager.isLogined()) {
                    startActivity(new Intent(getActivity(), MineInfoEditActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), ThirdPartyLoginActivity.class));
                }
                break;
            case R.id.video_download_btn:
                startActivity(new Intent(getActivity(), YykVideoCatalogDownloadManagerActivity.class));
                break;
            case R.id.picture_download_btn:
                Intent intent = new Intent(getActivity(), PictureCatalogActivity.class);
                // Opens the picture catalog with catalog 2 and subject 0 as extras.
                intent.putExtra("param_catalog", 2);
                intent.putExtra("param_subject", 0);
                startActivity(intent);
                break;
            case R.id.function_package_btn:
                startActivity(new Intent(getActivity(), DownloadActivity.class));
                if (getActivity() != null) {
                    ErrorReporter.onEvent(getActivity(), "mine_offline_package_click");
                }
                break;
            case R.id.share_app_btn:
                if (getActivity() != null) {
                    showShareDialog();
                    ErrorReporter.onEvent(getActivity(), "mine_share_app_click");
                }
                break;
            case R.id.setting_btn:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; each new view creates and registers a fresh
        // receiver.
        unregisterLoginReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shareHelper != null) {
            // Temporary share files held by the helper are cleared once the fragment itself is
            // destroyed.
            shareHelper.clearShareTempFiles();
        }
    }

    /**
     * Login, logout and profile-update broadcasts all just re-read the user info; a portrait
     * broadcast with an empty image key is ignored.
     */
    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.union.action.broadcast_param_login_success_getuserinfo")) {
                refreshUserInfo();
            } else if (action.equals("com.kk.union.action.broadcast_broadcast_logout")) {
                refreshUserInfo();
            } else if (action.equals("com.kk.union.action.broadcast_update_userinfo")) {
                refreshUserInfo();
            } else if (action.equals("com.kk.union.action.broadcast_update_user_info_portrait")) {
                String key = intent.getStringExtra("param_image_key");
                if (!TextUtils.isEmpty(key)) {
                    loadPortrait(key);
                }
            }
        }

    }

    /**
     * 显示分享对话框
     */
    private void showShareDialog() {
        // Sharing needs the network; a tap while offline only shows a short toast.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastFacade.makeToastFromRes(getActivity(), R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        ShareDialog dialog = new ShareDialog(getActivity());
        dialog.setListener(new ShareDialog.ShareListener() {

            @Override
            public void onShare(ShareManager.ShareType type) {
                String title = getString(R.string.app_name);
                String content = getString(R.string.share_app_content);
                // The SINA type gets the link appended to the content and an empty link argument;
                // WEIXIN_CIRCLE joins title and content into the title and uses its own image;
                // every other type passes title, content, image and link separately.
                if (type == ShareType.SINA) {
                    shareHelper.shareWithResource(type, title, content + "http://share.example/app/index.html",
                            R.drawable.share_image, "");
                } else if(type.equals(ShareType.WEIXIN_CIRCLE)) {
                    title += "，"+content;
                    shareHelper.shareWithResource(type, title, content,
                            R.drawable.share_image_weixin_circle, "http://share.example/app/index.html");
                } else {
                    shareHelper.shareWithResource(type, title, content,
                            R.drawable.share_image, "http://share.example/app/index.html");
                }
            }
        });
        dialog.show();
    }

}
