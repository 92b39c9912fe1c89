/*
 * Shows the about screen: a version label, buttons leading to the about web page and the user
 * protocol, and two hidden diagnostics. onCreate looks up the views and registers this activity as
 * their click or long-click listener. onClick and onLongClick then route each event by comparing
 * the source view with the stored fields. Tapping the app-name image counts taps in clickCount.
 * Long-pressing the channel view toasts the channel, the build type and the result of a signature
 * check.
 */
package com.kk.union.activity;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.SignatureUtil;
import com.kk.union.util.ToastFacade;
import com.umeng.message.PushAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

@SuppressWarnings("deprecation")
public class AboutActivity extends BaseActivity implements View.OnClickListener,
        View.OnLongClickListener{
    private static final String TAG = "AboutActivity";
    private ImageButton backButton;
    private TextView titleText;
    private View aboutButton;
    private View protocolButton;
    private View channelView;
    private ImageView appNameImage;
    /**
     * Never reset while the activity lives, so a new instance of the screen starts counting again
     * from zero.
     */
    private int clickCount;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set content view: set the layout file to draw
        setContentView(R.layout.ac_about);
     
        backButton = (ImageButton)findViewById(R.id.image_back);
        titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(R.string.setting_about_text);
        appNameImage = (ImageView)findViewById(R.id.about_image_app_name_id);
        TextView versionCodeTv = (TextView)findViewById(R.id.about_version_tv_id);
        // Prefixes the configured version with "v", so a version of 2.1 shows as "v2.1".
        String versioncode = "v" + AppConfig.appVersion;
        versionCodeTv.setText(versioncode);
        aboutButton = findViewById(R.id.about_btn);
        protocolButton = findViewById(R.id.protocol_btn);
        channelView = findViewById(R.id.about_view_channel_id);
        
        //registe listener to widget
        backButton.setOnClickListener(this);
        appNameImage.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        protocolButton.setOnClickListener(this);
        // Only the channel view takes long presses; every other view here reacts to single clicks.
        channelView.setOnLongClickListener(this);
    }

    protected void onResume() {
        super.onResume();
        // Records an analytics event each time this screen comes to the foreground, on top of the
        // page tracking the base classes already do.
        ErrorReporter.onEvent(this, "about_resume");
    }
    
    protected void onPause(){
        super.onPause();
    }

    /**
     * Implement the OnClickListener callback
     */
    public void onClick(View v) {
        // Views are matched by identity against the fields set in onCreate, so a view that is not
        // stored there falls through every branch and is ignored.
        if(v.equals(backButton)) {
            finish();
        } else if (v.equals(aboutButton)) {
            startActivity(new Intent(this, AboutWebActivity.class)); 
        } else if (v.equals(protocolButton)) {
            startActivity(new Intent(this, UserProtocolActivity.class)); 
        } else if (v.equals(appNameImage)) {
            clickCount++;
            // every third click copies the push ids to the clipboard
            if ((clickCount % 3) == 0) {
                // The clipboard text holds two labelled lines, one for each push library, each
                // filled from that library's registration-id call.
                String pushkey = "UMengPushDeviceToken: " + PushAgent.getInstance(this).getRegistrationId()
                        + "\nXiaomiPushRegId: " + MiPushClient.getRegId(this);
                // Uses the older text clipboard API, which is why the class suppresses deprecation
                // warnings; setText replaces whatever the clipboard held.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);  
                cm.setText(pushkey);  
                ToastFacade.makeToast(this, "Push Key Copied!", Toast.LENGTH_SHORT).show();
            }
        } 
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.equals(channelView)) {
            String channel = DisplayUtils.getChannel(this);
            // Builds text such as "xyz(Debug)" for debug builds and "xyz(Release)" or "xyz(Release
            // Piracy)" for release builds, where xyz is the channel; the debug branch closes the
            // bracket itself, the release branch closes it after the optional marker.
            String infoText = channel + "(";
            if (Logger2.isDebug()) {
                infoText += "Debug)";
            } else {
                infoText += "Release";
                // Only release builds compare the signing certificate digest from getSignatureMd5
                // with this fixed value; any mismatch adds the marker, including the empty result
                // returned when no signature is found.
                String releaseMd5 = "47f4637cfb4fee7e91debefab92c5e31";
                if (!releaseMd5.equals(getSignatureMd5())) {
                    infoText += " Piracy";
                }
                infoText += ")";
            }
            ToastFacade.makeToast(this, infoText, Toast.LENGTH_SHORT).show();
            // The push ids are written to the log on every long press, independent of the toast.
            Log.i(TAG, "UMengPushDeviceToken: " + PushAgent.getInstance(this).getRegistrationId());
            Log.i(TAG, "XiaomiPushRegId: " + MiPushClient.getRegId(this));
        }
        // Returning false leaves the long press unconsumed, so the view's own long-click handling
        // still runs.
        return false;
    }
    
    /**
     * Returns the hex MD5 of the first signature the package reports, or an empty string when none
     * is returned; only the first entry is hashed even if several exist.
     */
    private String getSignatureMd5() {
        String result = "";
        String packageName = getPackageName();
        Signature[] signatures = SignatureUtil.getSignatures(this, packageName);
        if (signatures != null && signatures.length != 0) {
            result = DisplayUtils.md5Hex(signatures[0].toByteArray());
        }
        return result;
    }
}
