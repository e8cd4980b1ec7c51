/*
 * Runs a full-screen live-channel player. At start-up a worker thread fetches a notice, tips, the
 * app version, the channel types and the channels from ServerApi. It then broadcasts an action,
 * and ActionReceiver handles it on the main thread by showing the channel list, an error or an
 * update download. A channel can be chosen from the drawer list, from ChannelListDialog, with
 * D-pad up/down, or by typing digits that searchTask resolves after a two-second pause; every one
 * of these paths ends in playChannel. playChannel asks the server for a play URL off the UI thread
 * and starts the video view on it. channelTypes, channels and filteredChannels are shared by the
 * dialogs, adapters and key handlers, and filteredChannels is rebuilt whenever a type is selected.
 */
package com.brisadex.ltv;

import abak.tr.com.boxedverticalseekbar.BoxedVertical;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.c_2;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.brisadex.ltv.prefs.AccountPrefs;
import com.brisadex.ltv.custom.ConfirmDialog;
import com.brisadex.ltv.custom.CustomDynamicImageView;
import com.brisadex.ltv.custom.MessageDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebViewActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set to true by the email, Facebook and Google sign-in handlers, and back to false by the
     * Facebook and Google logout branches of logoutAccount. Being static, it belongs to the class
     * rather than to one activity instance.
     */
    static boolean loggedIn = false;
    public static String facebookPageUrl = "https://www.facebook.com/example.page";
    public static String facebookPageName = "example.page";
    /**
     * Taken from the first of the two stored user lines, or set to a fixed key when those lines
     * are missing. onCreate only runs the loading path when this is not null; otherwise it shows
     * the notice dialog.
     */
    private String appKey = "";
    /**
     * Filled in by publicIpThread. It stays empty when onCreate finds no network. It is sent with
     * the logon, channel-list and play-URL requests.
     */
    private String publicIp = "";
    /**
     * Null when onCreate found no network. The start-up loader joins this thread before fetching
     * the channel list.
     */
    private Thread publicIpThread;
    /**
     * The second stored user line, or the "TIME" preference when the stored lines are missing or
     * not exactly two.
     */
    private String appTime = "";
    /**
     * Index into adLinks of the image now shown on adImageView. It is copied from adIndex whenever
     * the drawer loads an image, so that a click opens the link that belongs to that image.
     */
    private int adLinkIndex = 0;

    private String nativeTest1;
    private String nativeTest2;
    private String nativeTest3;
    private String nativeTest4;
    private String nativeTest5;
    private String nativeTest6;
    private String nativeXtest;
    private String nativeItest;
    private String nativeAtest;
    private String nativeRtest;
    private String nativePtest;
    private String nativeNtest;
    private String nativeMtest;
    private String nativeVtest;
    private String nativeHtest;

    /**
     * Broadcast actions handled by ActionReceiver. onCreate registers all nine in one
     * IntentFilter. Worker threads send them with sendBroadcast, so the handling they trigger runs
     * on the main thread.
     */
    private final String actionUpdate = "com.yxh.updata";
    private final String actionUpdateNotice = "com.yxh.updata.jinji";
    private final String actionErrorMsg = "com.yxh.error.msg";
    /**
     * Extra key that carries the error text on an actionErrorMsg broadcast; refreshChannelData and
     * the start-up loader put the raw channel-list response here.
     */
    private final String extraMessageText = "MSG_TEXT";
    private final String actionFeedbackMsg = "com.yxh.Player_FeedBack.msg";
    private final String actionRegisterMsg = "com.yxh.Player_Register.msg";
    private final String actionPlayerNull = "com.yxh.Player_NULL";
    private final String actionLogoutMsg = "com.yxh.Player_Logout.msg";
    private final String actionErrorMac = "com.yxh.error.mac";
    private final String actionDownloadStart = "com.yxh.downloadStart";
    /**
     * Set in onCreate to tmp.apk in the cache directory. downloadFile replaces any file already
     * there, and installHandler receives this path to install from.
     */
    private String apkPath;
    /**
     * installHandler message code for a finished download, with the file path in obj; the code
     * 10000 means the download failed.
     */
    private final int installMessageId = 9999;
    private FullScreenVideoView videoView;
    private LinearLayout channelInfoLayout;
    private TextView channelNoText;
    private TextView channelNameText;
    private MarqueeText announcementText;
    /**
     * Shown during start-up loading, while a stream connects, and after a playback error.
     * connectTimeoutTask and the error listener set it to null after closing it. Other paths only
     * cancel it and keep the reference.
     */
    private ProgressDialog loadingDialog;
    /**
     * Progress dialog shown while an update downloads. dismissDownloadDialog closes it and sets it
     * to null.
     */
    private ProgressDialog downloadDialog;
    /**
     * Index into filteredChannels, not into channels. The list dialogs, the typed-number search
     * and the D-pad up/down steps all read and write it.
     */
    private int channelPosition = 0;
    /**
     * The installed versionCode, or -1 when the package lookup fails. The start-up loader starts
     * an update download when latestVersionCode is greater than this.
     */
    private int currentVersionCode;
    /**
     * Becomes true the first time playChannel's main-thread step runs. onResume restarts the video
     * only after that.
     */
    private boolean videoStarted = false;
    private String downloadUrl;
    /**
     * Read from the VERSION_CODE tag by parseVersionXml. A value that is not a number is stored as
     * 0, which never triggers an update.
     */
    private int latestVersionCode;
    /**
     * Holds two kinds of pending tasks: the connect timeout and the dialog auto-hide. Because
     * removeCallbacks takes a task reference, removing one leaves the other in place.
     */
    private Handler connectTimeoutHandler = new Handler();
    /**
     * playChannel posts this 20 seconds after starting a stream, and onPrepared removes it. If it
     * fires, it closes the loading dialog and shows the network error. When loadingDialog is
     * already null, for example after the error listener replaced and closed it, it does nothing.
     */
    private Runnable connectTimeoutTask = new Runnable() {

        @Override
        public void run() {
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog.dismiss();
                loadingDialog = null;
                showToast(R.string.wrong_wangluo);
            }
        }
    };
    /**
     * Closes whichever of the channel and settings dialogs is showing. Every interaction reposts
     * it with hideDelayMs, so the dialogs close after 10 seconds without input.
     */
    private Runnable hideSettingsTask = new Runnable() {

        @Override
        public void run() {
            if (channelDialog != null && channelDialog.isShowing())
                channelDialog.cancel();
            if (settingsDialog != null && settingsDialog.isShowing())
                settingsDialog.cancel();
        }
    };
    private Handler channelInfoHandler = new Handler();
    /**
     * Hides the channel number and name banner. playChannel's prepare listener and searchTask post
     * it so the banner disappears 10 seconds after it was last shown.
     */
    private Runnable hideChannelInfoTask = new Runnable() {

        @Override
        public void run() {
            if (channelInfoLayout.getVisibility() == View.VISIBLE)
                channelInfoLayout.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Digits typed so far, built up by appendChannelDigit. searchTask always clears it, whatever
     * the outcome.
     */
    private String channelInput = "";
    private Handler searchHandler = new Handler();
    /**
     * Runs two seconds after the last digit. For example, typing 1 then 2 gives "12". If "12" is
     * the current channel, the banner is shown again with the wrong1 toast. Otherwise the first
     * channel whose number is exactly "12" is found, its type is selected so that filteredChannels
     * is rebuilt, its index in that list becomes channelPosition, and it plays. Numbers are
     * compared as strings, so "012" does not match "12".
     */
    private Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            // The typed-number search needs the channel dialog to exist, because it selects the
            // type through that dialog; before the first channel list is shown, typed digits are
            // discarded.
            if (channels == null || channelDialog == null || filteredChannels == null) {
                channelInput = "";
                return;
            }

            if (!channelInput.equals(currentChannelNo)) {
                boolean found = false;

                for (int i = 0; i < channels.size(); ++i) {
                    if (channels.get(i).firstText.equals(channelInput)) {
                        String id = channels.get(i).fourthText;

                        // Selecting the type rebuilds filteredChannels, so the search that follows
                        // looks in the list that now contains the found channel.
                        for (int j = 0; j < channelTypes.size(); ++j) {
                            if (channelTypes.get(j).key.equals(id)) {
                                channelDialog.selectChannelType(j);
                                break;
                            }
                        }

                        for (int k = 0; k < filteredChannels.size(); ++k) {
                            if (filteredChannels.get(k).firstText.equals(channelInput)) {
                                channelPosition = k;
                                break;
                            }
                        }

                        playChannel(filteredChannels.get(channelPosition));

                        channelInput = "";
                        found = true;
                        break;
                    }
                }

                // No channel has that number: the banner goes back to the current channel's number
                // and name, and the wrong toast is shown.
                if (!found) {
                    channelInfoLayout.setVisibility(View.VISIBLE);
                    channelNameText.setVisibility(View.VISIBLE);
                    channelNameText.setText(currentChannelName);
                    channelNoText.setText(currentChannelNo);
                    channelInfoHandler.removeCallbacks(hideChannelInfoTask);
                    channelInfoHandler.postDelayed(hideChannelInfoTask, channelInfoDelayMs);
                    showToast(R.string.wrong);
                }
            } else {
                // The typed number is the channel already playing, so nothing is replayed.
                channelInput = "";
                channelInfoLayout.setVisibility(View.VISIBLE);
                channelNameText.setVisibility(View.VISIBLE);
                channelNoText.setText(currentChannelNo);
                channelNameText.setText(currentChannelName);
                channelInfoHandler.removeCallbacks(hideChannelInfoTask);
                channelInfoHandler.postDelayed(hideChannelInfoTask, channelInfoDelayMs);
                showToast(R.string.wrong1);
            }

            // Cleared again on every path so that the next digit starts a new number.
            channelInput = "";
        }
    };
    /**
     * Pause in milliseconds after the last digit before searchTask runs.
     */
    private final int searchDelayMs = 2000;
    /**
     * How long in milliseconds the banner stays up after searchTask shows it again.
     */
    private final int channelInfoDelayMs = 10000;
    /**
     * Auto-hide delay in milliseconds for the dialogs and for the banner once a stream is
     * prepared.
     */
    private final int hideDelayMs = 10000;
    /**
     * Restored from the CURR_CH_NO preference in onCreate, and set by playChannel before the play
     * URL is known.
     */
    private String currentChannelNo = "";
    private String currentChannelName = "";
    /**
     * Starts as the list URL of the chosen channel. Once the stream starts, it holds the full play
     * URL with the st parameter appended, and that value is saved as CURR_CH_PATH.
     */
    private String currentChannelUrl = "";
    /**
     * Notice text from the server. refreshNotice stores an "OK" reply as empty, and an empty value
     * hides the marquee.
     */
    private String statusText = "";
    private URL clickUrl;
    private ActionReceiver actionReceiver;
    /**
     * Registered in onResume and unregistered in onPause. Null means it is not registered.
     */
    private BroadcastReceiver pushReceiver = null;
    /**
     * Audio service used by the key handlers and the dialog volume buttons; volumeManager holds
     * the same service for the seek bar.
     */
    private AudioManager audioManager;
    private DrawerLayout drawerLayout;
    /**
     * Types from parseChannelTypes: key is the type number and value is the type name. Null when
     * the last parse failed.
     */
    private ArrayList<TextPair> channelTypes;
    /**
     * Channels from parseChannels. firstText is the number, secondText the name, thirdText the
     * list URL and fourthText the type number.
     */
    private ArrayList<TextQuad> channels;
    /**
     * The channels whose fourthText equals the selected type's key. loadChannelsForType replaces
     * it with a new list each time the type changes.
     */
    private ArrayList<TextQuad> filteredChannels;
    private ImageView adImageView;
    private CustomDynamicImageView facebookImageView;
    private URL adUrl;
    /**
     * Created on first use by showChannelDialog and then kept. searchTask and several key paths
     * require it to be non-null.
     */
    private ChannelListDialog channelDialog;
    private ImageButton settingsButton = null;
    private NoticeDialog noticeDialog;
    /**
     * Created on first use by showSettingsDialog and then kept.
     */
    private SettingsDialog settingsDialog;
    private ImageButton vipButton;
    private RelativeLayout chSettingsLayout;
    private TextView versionText;
    private BoxedVertical volumeSeekBar;
    private ImageButton speakerButton;
    private CallbackManager callbackManager;
    private Context appContext = null;
    private RelativeLayout mainLayout;
    private AudioManager volumeManager;
    private boolean firstDrawerOpen;
    /**
     * Next image to load from adImageUrls. The drawer listener and ChannelListDialog.refreshAd
     * both advance it and wrap it to 0.
     */
    private int adIndex = 0;
    private boolean volumeVisible = false;
    private GoogleApiClient googleApiClient;
    private static final int RC_SIGN_IN = 0;
    /**
     * Kept in step with adImageUrls: the link at index i belongs to the image at index i.
     * "noContent" stands for an ad with an empty link.
     */
    private ArrayList<String> adLinks = new ArrayList<String>();
    private Handler adHandler = new Handler();
    /**
     * The drawer's list (ch_list2). It is a different view from the channelListView field inside
     * ChannelListDialog, and selectChannelType gives both of them new adapters.
     */
    private ListView channelListView;
    private final Handler uiHandler = new Handler();
    /**
     * Applies fullscreenFlags to the root layout and to the video view.
     */
    private final Runnable hideUiTask = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.rel);
            layout.setSystemUiVisibility(fullscreenFlags);
            videoView.setSystemUiVisibility(fullscreenFlags);
        }
    };

    /**
     * Hides the status and navigation bars; IMMERSIVE_STICKY lets a swipe reveal them for a moment
     * before they hide again.
     */
    private final int fullscreenFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private final boolean enabledFlag = true;
    /**
     * Delay between the notice refreshes that adRotateTask makes: 300000 ms, which is five
     * minutes.
     */
    private int adIntervalMs = 300000;
    /**
     * Refreshes the notice, then reposts itself, so it repeats every five minutes until onDestroy
     * removes it.
     */
    private Runnable adRotateTask = new Runnable() {
        @Override
        public void run() {
            refreshNoticeAsync();
            adHandler.postDelayed(adRotateTask, adIntervalMs);
        }
    };

    /**
     * Returns null for null or blank text. Otherwise it wraps the string's bytes in the platform
     * default charset, which the XML parsers then read as UTF-8.
     */
    private InputStream toInputStream(String str) {
        InputStream inputStream = null;
        if (str != null && !str.trim().equals(""))
            inputStream = new ByteArrayInputStream(str.getBytes());
        return inputStream;
    }

    /**
     * Can be called from any thread, because the work is posted to the main thread. A single Toast
     * is reused: the first call creates it at the bottom, 30 px up, with a long duration, and
     * later calls only swap in a freshly inflated view with a short duration.
     */
    private void showMessage(final String message)
    {
        AppUtils.runOnMain(new Runnable(){

            @Override
            public void run() {
                View view = getLayoutInflater().inflate(R.layout.toast, null);
                TextView textView = (TextView) view.findViewById(R.id.message);
                textView.setText(message);
                textView.setTextColor(Color.YELLOW);

                if(toast == null)
                {
                    toast = new Toast(WebViewActivity.this);
                    toast.setGravity(Gravity.BOTTOM, 0, 30);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(view);
                }
                else
                {
                    toast.setView(view);
                    toast.setDuration(Toast.LENGTH_SHORT);
                }

                toast.show();
            }});
    }

    /**
     * Looks up the string resource and shows it through showMessage.
     */
    private void showToast(int textId) {
        showMessage(getString(textId));
    }

    private void initEmpty()
    {
    }

    /**
     * Opens or closes the drawer only when both lists hold entries; otherwise it shows the warning
     * toast. The D-pad centre key and a tap on the root layout call it.
     */
    private void toggleDrawer() {
        if (channelTypes != null
            && channelTypes.size() > 0
            && channels != null
            && channels.size() > 0) {
            if (this.drawerLayout.isDrawerOpen(Gravity.START))
                this.drawerLayout.closeDrawer(Gravity.START);
            else
                this.drawerLayout.openDrawer(Gravity.START);
        } else
            showToast(R.string.warmning);
    }

    /**
     * Setting the private minimum drawer margin to 0 lets the drawer reach the far screen edge.
     * Any reflection failure is printed and ignored, and the drawer then keeps its default margin.
     */
    public static void resetDrawerState(DrawerLayout drawer) {
        try {
            // Resets the drawer's internal field through reflection.
            Field minMarginField = DrawerLayout.class.getDeclaredField("mMinDrawerMargin");
            minMarginField.setAccessible(true);
            minMarginField.set(drawer, 0);

            drawer.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides reporting, this closes an open drawer and returns true. The key handlers use it so
     * that a D-pad press while the drawer is open only closes the drawer, and a press while a
     * dialog is up changes neither channel nor volume.
     */
    private boolean isDrawerOrDialogOpen()
    {
        if(this.drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }

        if(channelDialog != null && channelDialog.isShowing()
            || noticeDialog != null && noticeDialog.isShowing()
            || settingsDialog != null && settingsDialog.isShowing())
            return true;

        return false;
    }

    /**
     * Lists the channels it was given, holding that list by reference; getCount is 0 for a null
     * list.
     */
    private class ChannelAdapter extends BaseAdapter {
        private ArrayList<TextQuad> channels;

        public ChannelAdapter(ArrayList<TextQuad> channelList) {
            this.channels = channelList;
        }

        @Override
        public int getCount() {
            return this.channels != null ? this.channels.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call. The channel number is padded to three digits, so "7"
         * becomes "007", "42" becomes "042", and "123" or longer is left as it is; the row reads
         * "007 " followed by the name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater
                    .from(WebViewActivity.this.getApplicationContext())
                    .inflate(R.layout.ch_item,null);

            ChannelItemHolder holder = new ChannelItemHolder();
            holder.nameView = (TextView) view.findViewById(R.id.ch_item_text);

            String ch = this.channels.get(position).firstText;
            if (ch.length() == 2)
                ch = "0" + ch;
            else if (ch.length() == 1)
                ch = "00" + ch;

            holder.nameView.setText(ch + " "+ this.channels.get(position).secondText);

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

    }

    private class ChannelItemHolder {
        TextView nameView;

    }

    /**
     * Full-screen dialog that lists the channels of one type at a time. Left and right, as keys or
     * as the arrow images, cycle selectedType with wraparound, and selectChannelType rebuilds
     * filteredChannels along with both list adapters. Digit keys feed the same typed-number search
     * as the activity.
     */
    public class ChannelListDialog extends AlertDialog {
        protected ListView channelListView;
        protected TextView typeTitleView;
        private ImageView adImageView;
        private ImageView rightArrow;
        private ImageView leftArrow;
        private Button typeButton;
        private Button smallVolumeButton;
        private Button bigVolumeButton;
        protected int selectedType;

        public ChannelListDialog(Context context, int res) {
            super(context, res);
        }

        /**
         * The title shows the selected type's name. Clearing the old list also empties it for any
         * adapter still holding it, so every caller installs new adapters right after this.
         */
        private void loadChannelsForType() {
            typeTitleView.setText(channelTypes.get(selectedType).value);

            if (filteredChannels != null) {
                filteredChannels.clear();
                filteredChannels = null;
            }
            filteredChannels = new ArrayList<TextQuad>();

            // Keeps the channels of the selected type in their server order; for type key "2",
            // only channels whose fourthText is "2" remain.
            for (int i = 0; i < channels.size(); ++i) {
                TextQuad channel = channels.get(i);
                if (channel.fourthText.equals(channelTypes.get(selectedType).key))
                    filteredChannels.add(channel);
            }
        }

        /**
         * With image URLs present, a background thread loads the image at adIndex into this
         * dialog's own image view and advances the index. With three URLs the order is 0, 1, 2, 0.
         * With none, the default picture is shown on the main thread.
         */
        public void refreshAd() {
            if (adImageUrls.size() > 0)
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            InputStream adStream = new URL(adImageUrls.get(adIndex)).openConnection().getInputStream();
                            final Bitmap bitmap = BitmapFactory.decodeStream(adStream);
                            adStream.close();
                            AppUtils.runOnMain(new Runnable(){

                                @Override
                                public void run() {
                                    adImageView.setImageDrawable(null);
                                    adImageView.setImageBitmap(bitmap);

                                }});

                            // Wraps the shared rotation index: with three URLs, index 2 becomes 3,
                            // which is greater than 2, so it goes back to 0.
                            if (++adIndex > adImageUrls.size() - 1)
                                adIndex = 0;
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }.start();

            else {
                AppUtils.runOnMain(new Runnable(){

                    @Override
                    public void run() {
                        try {
                            adImageView.setImageDrawable(null);
                            adImageView.setImageResource(R.drawable.ad_default2);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }});

            }

        }

        /**
         * Gives both the dialog's list and the drawer's list an adapter over the filteredChannels
         * that was just rebuilt.
         */
        protected void selectChannelType(int index) {
            selectedType = index;
            loadChannelsForType();
            channelListView.setAdapter(new ChannelAdapter(filteredChannels));
            WebViewActivity.this.channelListView.setAdapter(new ChannelAdapter(WebViewActivity.this.filteredChannels));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ch_list);
            // typeTitleView and typeButton are both the R.id.ch_type view, so the type title also
            // serves as the button.
            this.typeTitleView = (TextView) findViewById(R.id.ch_type);
            this.channelListView = (ListView) findViewById(R.id.ch_list);
            this.typeButton = (Button)findViewById(R.id.ch_type);
            this.smallVolumeButton = (Button)findViewById(R.id.temp_small);
            this.bigVolumeButton = (Button)findViewById(R.id.temp_big);
            // Closes this dialog, then closes the settings or notice dialog if one is up, or
            // otherwise asks onCreateDialog for id 88, the exit confirmation. In every case it
            // finishes by opening a new NoticeDialog in the centre.
            this.typeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (channelDialog != null && channelDialog.isShowing()) {
                            channelDialog.cancel();
                            channelDialog.dismiss();
                        }
                        if (settingsDialog != null && settingsDialog.isShowing()) {
                            settingsDialog.cancel();
                            settingsDialog.dismiss();
                        } else if (noticeDialog != null && noticeDialog.isShowing()) {
                            noticeDialog.cancel();
                            noticeDialog.dismiss();
                        } else {
                            showDialog(88);
                        }

                        if (!channelListView.isFocused()) {
                            channelListView.requestFocus();
                        }

                        noticeDialog = new NoticeDialog(WebViewActivity.this);
                        noticeDialog.show();
                        // NoticeDialog.onCreate has already run inside show and set a full-width
                        // window at the top, so these attributes, applied afterwards, win.
                        WindowManager.LayoutParams lp = noticeDialog.getWindow().getAttributes();
                        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.CENTER;
                        noticeDialog.getWindow().setAttributes(lp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The volume buttons act on the press itself and return true, so the touch counts as
            // handled and no click follows.
            this.smallVolumeButton.setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER,
                                AudioManager.FLAG_SHOW_UI);
                    return true;
                }});
            this.bigVolumeButton.setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE,
                                AudioManager.FLAG_SHOW_UI);

                    return true;
                }});

            // The left and right arrows start out invisible. Their touch handlers repeat the D-pad
            // left/right logic in onKeyDown.
            adImageView = (ImageView)findViewById(R.id.adImageView);
            leftArrow = (ImageView)findViewById(R.id.temp_left);
            rightArrow = (ImageView)findViewById(R.id.temp_right);
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
            leftArrow.setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (channelDialog != null && channelDialog.isShowing()) {
                            connectTimeoutHandler.removeCallbacks(hideSettingsTask);
                            connectTimeoutHandler.postDelayed(hideSettingsTask, hideDelayMs);

                            if (channelTypes != null
                                && channelTypes.size() > 0
                                && channels != null
                                && channels.size() > 0) {
                                // Wraps backwards: with four types, index 0 becomes -1 and is set
                                // to 3.
                                if (--selectedType < 0)
                                    selectedType = channelTypes.size() - 1;

                                channelDialog.selectChannelType(selectedType);
                            } else
                                showToast(R.string.warmning);
                        }
                    }
                    return true;
                }
            });
            rightArrow.setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        if (channelDialog != null && channelDialog.isShowing()) {
                            connectTimeoutHandler.removeCallbacks(hideSettingsTask);
                            connectTimeoutHandler.postDelayed(hideSettingsTask, hideDelayMs);

                            if (channelTypes != null
                                && channelTypes.size() > 0
                                && channels != null
                                && channels.size() > 0) {
                                // Wraps forwards: with four types, index 3 becomes 4, which is not
                                // below 4, so it goes back to 0.
                                if (++selectedType >= channelTypes.size())
                                    selectedType = 0;
                                channelDialog.selectChannelType(selectedType);
                            } else
                                showToast(R.string.warmning);
                        }

                    return true;
                }});

            // Each time the dialog is created it opens on the first type and scrolls to
            // channelPosition.
            this.selectedType = 0;
            loadChannelsForType();
            this.channelListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            this.channelListView.setAdapter(new ChannelAdapter(filteredChannels));
            this.channelListView.setSelection(channelPosition);

            WebViewActivity.this.channelListView.setAdapter(new ChannelAdapter(filteredChannels));

            // Moving the selection with the keys restarts the 10-second auto-hide.
            channelListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {
                    connectTimeoutHandler.removeCallbacks(hideSettingsTask);
                    connectTimeoutHandler.postDelayed(hideSettingsTask, hideDelayMs);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // playChannel also cancels this dialog and selects the clicked row in it.
            channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                        int position, long arg3) {
                    channelPosition = position;
                    playChannel(filteredChannels.get(position));
                }
            });
            // showChannelDialog assigns channelDialog before calling show, so here it is this
            // instance. A tap on the background closes both dialogs.
            channelDialog.findViewById(R.id.chListBackgroundView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (channelDialog != null){
                        channelDialog.cancel();
                        channelDialog.dismiss();
                    }
                    if (settingsDialog != null){
                        settingsDialog.cancel();
                        settingsDialog.dismiss();
                    }
                }

            });
        }

        /**
         * Digits go to the typed-number search. Left and right cycle the type and restart the
         * auto-hide. Both kinds of key return true; every other key is passed to the default
         * handling.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                appendChannelDigit("0");
                break;
            case KeyEvent.KEYCODE_1:
                appendChannelDigit("1");
                break;
            case KeyEvent.KEYCODE_2:
                appendChannelDigit("2");
                break;
            case KeyEvent.KEYCODE_3:
                appendChannelDigit("3");
                break;
            case KeyEvent.KEYCODE_4:
                appendChannelDigit("4");
                break;
            case KeyEvent.KEYCODE_5:
                appendChannelDigit("5");
                break;
            case KeyEvent.KEYCODE_6:
                appendChannelDigit("6");
                break;
            case KeyEvent.KEYCODE_7:
                appendChannelDigit("7");
                break;
            case KeyEvent.KEYCODE_8:
                appendChannelDigit("8");
                break;
            case KeyEvent.KEYCODE_9:
                appendChannelDigit("9");
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (channelDialog != null && channelDialog.isShowing()) {
                    connectTimeoutHandler.removeCallbacks(hideSettingsTask);
                    connectTimeoutHandler.postDelayed(hideSettingsTask,
                            hideDelayMs);
                    if (channelTypes != null
                        && channelTypes.size() > 0
                        && channels != null
                        && channels.size() > 0) {
                        if (--selectedType < 0)
                            selectedType = channelTypes.size() - 1;
                        channelDialog.selectChannelType(selectedType);
                    } else
                        showToast(R.string.warmning);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (channelDialog != null && channelDialog.isShowing()) {
                    connectTimeoutHandler.removeCallbacks(hideSettingsTask);
                    connectTimeoutHandler.postDelayed(hideSettingsTask,
                            hideDelayMs);
                    if (channelTypes != null
                        && channelTypes.size() > 0
                        && channels != null
                        && channels.size() > 0) {
                        if (++selectedType >= channelTypes.size())
                            selectedType = 0;
                        channelDialog.selectChannelType(selectedType);
                    } else
                        showToast(R.string.warmning);
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
            }

            return true;
        }
    }

    /**
     * Shows the disclaimer text. onCreate sizes the window to the full display width at the top,
     * and the callers then recentre it with wrap-content size after show.
     */
    private class NoticeDialog extends Dialog {
        private TextView disclaimerText;
        private Button closeButton;
        private BroadcastReceiver receiver = null;

        /**
         * Removes itself on its first call, so it runs once, after layout has given the text view
         * its size. The text is replaced only when AppUtils.wrapText returns something non-empty.
         */
        private class DisclaimerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
            @Override
            public void onGlobalLayout() {
                disclaimerText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                String formattedText = AppUtils.wrapText(disclaimerText);
                if (!TextUtils.isEmpty(formattedText))
                    disclaimerText.setText(formattedText);
            }
        }

        private NoticeDialog(Context context) {
            super(context, R.style.Horizontal_Dialog);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.about3);

            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            // The display size in pixels; its width becomes the dialog window's width.
            wm.getDefaultDisplay().getSize(size);

            int width = size.x;

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = width;
            lp.gravity = Gravity.TOP;

            getWindow().setAttributes(lp);
            String disclaimer = getString(R.string.disclaimer);
            disclaimerText = (TextView)findViewById(R.id.disclaimerTextView);
            disclaimerText.setText(disclaimer);
            disclaimerText.getViewTreeObserver().addOnGlobalLayoutListener(new DisclaimerLayoutListener());

            closeButton = (Button)findViewById(R.id.bt_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Thread(){
                        @Override
                        public void run() {
                            if (noticeDialog != null && noticeDialog.isShowing()) {
                                noticeDialog.cancel();
                                noticeDialog.dismiss();
                            }
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Account panel with a version label, QR image, login, register, VIP, Facebook, logout and
     * notice buttons. refreshButtons and show bring the buttons, badge and name in line with
     * AccountPrefs each time the panel opens.
     */
    public class SettingsDialog extends AlertDialog {
        private CustomDynamicImageView qrImageView;
        private Button facebookButton;
        private Button noticeButton;
        private Button logoutButton;
        private Button loginButton;
        private Button registerButton;
        private ImageView vipBadge;
        private TextView nameText;
        private int selectedIndex = 0;

        public SettingsDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        /**
         * vipButton is assigned in this dialog's onCreate, so this must run after the dialog has
         * been created. The Facebook button is hidden either way. Logged in shows logout and the
         * blue VIP style; logged out shows login and the plain style.
         */
        public void refreshButtons() {
            if (AccountPrefs.isLoggedIn(appContext)) {
                facebookButton.setVisibility(View.GONE);
                logoutButton.setVisibility(View.VISIBLE);
            } else {
                facebookButton.setVisibility(View.GONE);
                logoutButton.setVisibility(View.GONE);
            }
            if (AccountPrefs.isLoggedIn(appContext)) {
                loginButton.setVisibility(View.GONE);
                logoutButton.setVisibility(View.VISIBLE);

                vipButton.setBackgroundResource(
                        R.drawable.account_button_blue_style);
            } else {
                loginButton.setVisibility(View.VISIBLE);
                logoutButton.setVisibility(View.GONE);

                vipButton.setBackgroundResource(
                        R.drawable.account_button_style);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ch_settings);

            this.vipBadge = (ImageView)findViewById(R.id.vipImageView);
            this.nameText = (TextView)findViewById(R.id.nameTextView);
            chSettingsLayout = ((RelativeLayout)findViewById(R.id.chSettingsRelativeLayout));

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){

                @Override
                public void run() {
                    new BaseInputConnection(chSettingsLayout, true);
                }}, 500);

            // AppUtils.versionName is set 500 ms after the activity starts.
            versionText = (TextView)findViewById(R.id.appVersionNameButton);
            versionText.setText("Ver." +  AppUtils.versionName);
            findViewById(R.id.settingsBackgroundView).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (settingsDialog != null){
                        settingsDialog.cancel();
                        settingsDialog.dismiss();
                    }
                }
            });
            this.qrImageView = (CustomDynamicImageView)findViewById(R.id.qrcode);

            // Opens the app's website in a browser.
            this.qrImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    WebViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://www.tv-app.example"));
                            startActivity(intent);
                        }
                    });
                }
                });

            loginButton = (Button)findViewById(R.id.logInToYourAccountButton);
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    showLoginDialog();
                }
            });
            this.registerButton = (Button)findViewById(R.id.registerAccountButton);
            this.registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    showRegisterDialog();
                }
            });

            vipButton = (ImageButton)findViewById(R.id.vipButton);
            vipButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (AccountPrefs.isLoggedIn(appContext))
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.tv-app.example/donate/?mail=" +
                                    URLEncoder.encode(AccountPrefs.getEmail(appContext), "utf8")));
                            startActivity(intent);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                }
            });

            // The Facebook login result comes back through onActivityResult to callbackManager,
            // and from there to the callback registered in initFacebook.
            this.facebookButton = (Button)findViewById(R.id.accountFbButton);
            facebookButton.setVisibility(View.GONE);
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    LoginManager.getInstance().logInWithReadPermissions(WebViewActivity.this,
                            Arrays.asList("email", "public_profile"));
                }
            });

            // Logout asks for confirmation first. OK restores the default background and starts
            // logoutAccount.
            this.logoutButton = (Button)findViewById(R.id.accountLogoutButton);
            this.logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    final ConfirmDialog dlg = new ConfirmDialog(appContext, R.style.CustomDialog);
                    dlg.setMessage(getString(R.string.account_logout_prompt));
                    dlg.setOkListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                            mainLayout.setBackgroundResource(R.drawable.bg);
                            logoutAccount();
                        }});
                    dlg.setCancelListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }});
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();


                }
            });

            // Opens a new NoticeDialog in the centre and replaces the reference to any earlier
            // one.
            this.noticeButton = (Button)findViewById(R.id.noticeButton);
            this.noticeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();

                    noticeDialog = new NoticeDialog(WebViewActivity.this);
                    noticeDialog.show();

                    WindowManager.LayoutParams lp = noticeDialog.getWindow()
                                    .getAttributes();
                    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.CENTER;

                    noticeDialog.getWindow().setAttributes(lp);
                }
            });

            refreshButtons();
        }

        /**
         * The right key moves focus to the login button; the key is then passed on to the default
         * handling as well.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                this.loginButton.setFocusable(true);
                this.loginButton.setFocusableInTouchMode(true);
                this.loginButton.requestFocus();
                this.loginButton.requestFocusFromTouch();
                break;
            default:
                break;
            }

            return super.onKeyDown(keyCode, event);
        }

        /**
         * The first super.show runs onCreate, so the views refreshButtons uses exist. A VIP flag
         * of "1" shows the badge. When logged in, the stored nickname is shown; otherwise badge
         * and name are hidden.
         */
        @Override
        public void show() {
            super.show();

            refreshButtons();
            if (AccountPrefs.isLoggedIn(appContext)) {
                if ("1".equalsIgnoreCase(AccountPrefs.getVipFlag(appContext)))
                    this.vipBadge.setVisibility(View.VISIBLE);
                else
                    this.vipBadge.setVisibility(View.GONE);

                String nickName = AccountPrefs.getNickname(appContext);
                this.nameText.setVisibility(View.VISIBLE);
                this.nameText.setText(nickName);
            } else {
                this.vipBadge.setVisibility(View.GONE);
                this.nameText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in this order: network present, every field non-empty, the two passwords equal,
     * the e-mail valid. A missing network or an empty field returns without any message. A worker
     * thread then registers, logs on and reloads the channels.
     */
    private void showRegisterDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_17go_register);
        dialog.setTitle(R.string.account_register_title);

        Button btnLogin = (Button)dialog.findViewById(R.id.btnLogin);
        Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);

        btnLogin.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkConnected(appContext))
                    return;

                final EditText nickNameInput = (EditText)dialog.findViewById(R.id.txtNickName);
                final EditText emailInput = (EditText)dialog.findViewById(R.id.txtEMail);
                final EditText pwdInput = (EditText)dialog.findViewById(R.id.txtPassword);
                final EditText pwdInput2 = (EditText)dialog.findViewById(R.id.txtPasswordVerify);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nickNameInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(pwdInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(pwdInput2.getWindowToken(), 0);

                final String nickName = AppUtils.trimToEmpty(nickNameInput.getText().toString());
                final String email = AppUtils.trimToEmpty(emailInput.getText().toString());
                final String pwd = AppUtils.trimToEmpty(pwdInput.getText().toString());
                final String pwd2 = AppUtils.trimToEmpty(pwdInput2.getText().toString());
                if (AppUtils.isEmpty(nickName)
                        || AppUtils.isEmpty(email)
                        || AppUtils.isEmpty(pwd)
                        || AppUtils.isEmpty(pwd)
                        || AppUtils.isEmpty(pwd2)) {
                    return;
                }

                if (!pwd.equals(pwd2)) {
                    showToast(R.string.account_register_password_diffence);
                    return;
                }

                if (!AppUtils.isValidEmail(email)) {
                    showMessage(getString(R.string.the_email_is_incorrect));
                    return;
                }

                new Thread(){
                    @Override
                    public void run(){
                        String response = ServerApi.registerAccount(appContext, email, pwd, nickName);

                        // Any reply other than "OK" is the server's error text and is shown as it
                        // is.
                        if (!"OK".equalsIgnoreCase(response)) {
                            showMessage(response);
                            return;
                        }

                        // The entered nickname is saved even if the logon below fails; a nickname
                        // returned by the logon then replaces it.
                        AccountPrefs.setNickname(appContext, nickName);

                        response = ServerApi.logon(appContext, email, pwd, publicIp);
                        // A successful reply is lines split by newlines. For "VIP\nnick\nkey" the
                        // VIP flag becomes "1", the nickname "nick" and the session key "key"; a
                        // reply starting "OK\n" sets the flag to "2" instead.
                        if (!response.contains("OK\n")
                                && !response.contains("VIP\n")) {
                            showMessage(response);
                            return;
                        }

                        String[] tokens = response.split("\n");
                        if (response.contains("VIP\n"))
                            AccountPrefs.setVipFlag(appContext, "1");
                        else
                            AccountPrefs.setVipFlag(appContext, "2");

                        // Login type "4" marks an email account; logoutAccount picks its branch by
                        // this value.
                        AccountPrefs.setLoginType(appContext, "4");
                        AccountPrefs.setEmail(appContext, email);
                        AccountPrefs.setPassword(appContext, pwd);
                        AccountPrefs.setLoggedIn(appContext, true);

                        if (tokens.length > 1)
                            AccountPrefs.setNickname(appContext, tokens[1]);
                        if (tokens.length > 2)
                            AccountPrefs.setSessionKey(appContext, tokens[2]);

                        dialog.dismiss();
                        showToast(R.string.account_register_succ);
                        AppUtils.runOnMain(new Runnable(){

                            @Override
                            public void run() {
                                vipButton.setBackgroundResource(
                                        R.drawable.account_button_blue_style);
                            }});

                        refreshChannelData();
                    }
                }.start();

            }});

        btnCancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }});

        dialog.show();
    }

    /**
     * Clears the login flag, e-mail, VIP flag, nickname and session key; the password and login
     * type are left as they are. It may run off the main thread, because logoutAccount calls it
     * from a worker; the video stop is therefore posted to the main thread.
     */
    private void clearAccount()
    {
        AccountPrefs.setLoggedIn(appContext, false);
        AccountPrefs.setEmail(appContext, "");
        AccountPrefs.setVipFlag(appContext, "");
        AccountPrefs.setNickname(appContext, "");
        AccountPrefs.setSessionKey(appContext, "");
        // Locks on the list itself, as loadAds does, so the two do not change it at the same time.
        synchronized(adImageUrls) {
            adImageUrls.removeAll(adImageUrls);
        }

        AppUtils.runOnMain(new Runnable(){

            @Override
            public void run() {
                videoView.pause();
                videoView.stopPlayback();
                videoView.setVisibility(View.GONE);

            }});

        // With the login flag cleared, the reload asks for the channel list as the anonymous
        // account "L2TV".
        refreshChannelData();
    }

    /**
     * Email login dialog with a forgot-password link. A successful logon stores the same
     * preferences as registration and reloads the channels.
     */
    private void showLoginDialog()
    {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_17go_login);
        dialog.setTitle(R.string.account_type4_title);

        TextView forgotPasswordText = (TextView)dialog.findViewById(R.id.forgotPasswordTextView);
        Button btnLogin = (Button)dialog.findViewById(R.id.btnLogin);
        Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);

        // The e-mail is checked for being present and valid before the reset request. It reaches
        // the worker thread through forgotPasswordEmail, which is cleared once the request
        // returns.
        forgotPasswordText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkConnected(appContext))
                    return;

                EditText emailInput = (EditText)dialog.findViewById(R.id.txtEMail);
                String email = AppUtils.trimToEmpty(emailInput.getText().toString());
                if (AppUtils.isEmpty(email)) {
                    showToast(R.string.account_type4_prompt3);
                    return;
                }
                if (!AppUtils.isValidEmail(email)) {
                    showToast(R.string.account_type4_prompt4);
                    return;
                }
                forgotPasswordEmail = email;
                new Thread(){
                    @Override
                    public void run(){
                        String sendResult = ServerApi.requestPasswordReset(appContext, forgotPasswordEmail);
                        forgotPasswordEmail = "";
                        if (!"OK".equalsIgnoreCase(sendResult))
                            showMessage(sendResult);
                        else
                            showToast(R.string.account_type4_forgot_password_send_ok);

                    }
                }.start();

            }});

        // Checks run in this order: network present, e-mail non-empty, password non-empty, e-mail
        // valid; each failure except the missing network shows its own message.
        btnLogin.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkConnected(appContext))
                    return;

                final EditText emailInput = (EditText)dialog.findViewById(R.id.txtEMail);
                final EditText pwdInput = (EditText)dialog.findViewById(R.id.txtPassword);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(pwdInput.getWindowToken(), 0);

                final String email = AppUtils.trimToEmpty(emailInput.getText().toString());
                final String pwd = AppUtils.trimToEmpty(pwdInput.getText().toString());
                if (AppUtils.isEmpty(email)) {
                    showToast(R.string.account_type4_prompt1);
                } else if (AppUtils.isEmpty(pwd)) {
                    showToast(R.string.account_type4_prompt2);
                } else if (!AppUtils.isValidEmail(email)) {
                    showMessage(getString(R.string.the_email_is_incorrect));
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            // Same reply format as in registration. A reply containing neither
                            // "OK\n" nor "VIP\n" is shown as the error text.
                            String response = ServerApi.logon(appContext, email, pwd, publicIp);
                            if (!response.contains("OK\n")
                                    && !response.contains("VIP\n")) {
                                showMessage(response);
                            } else {
                                String[] tokens = response.split("\n");
                                if (response.contains("VIP\n"))
                                    AccountPrefs.setVipFlag(appContext, "1");
                                else
                                    AccountPrefs.setVipFlag(appContext, "2");

                                AccountPrefs.setLoginType(appContext, "4");
                                AccountPrefs.setEmail(appContext, email);
                                AccountPrefs.setPassword(appContext, pwd);
                                AccountPrefs.setLoggedIn(appContext, true);

                                if (tokens.length > 1)
                                    AccountPrefs.setNickname(appContext, tokens[1]);
                                if (tokens.length > 2)
                                    AccountPrefs.setSessionKey(appContext, tokens[2]);

                                dialog.dismiss();
                                showToast(R.string.account_login_succ);
                                loggedIn = true;
                                AppUtils.loginEmail = email;
                                AppUtils.runOnMain(new Runnable(){

                                    @Override
                                    public void run() {
                                        vipButton.setBackgroundResource(
                                                R.drawable.account_button_blue_style);
                                    }});

                                refreshChannelData();
                            }
                        }
                    }.start();
                }
            }});

        btnCancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }});

        dialog.show();
    }

    /**
     * Each call loads one ad image into the dialog: a new dialog does it while being created, and
     * an existing one through the check that follows. The window is moved 460 px by its x offset
     * and made full height.
     */
    private void showChannelDialog() {

        // Half a second after this call, the dialog shown below is dismissed again and the drawer
        // is opened.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                channelDialog.dismiss();
                drawerLayout.openDrawer(Gravity.START);
            }
        }, 500);

        boolean needRefresh = false;

        if (channelDialog == null) {
            channelDialog = new ChannelListDialog(WebViewActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            channelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            channelDialog.refreshAd();
            needRefresh = true;
        }

        if (!needRefresh)
            channelDialog.refreshAd();

        channelDialog.show();

        WindowManager.LayoutParams lp = channelDialog.getWindow().getAttributes();
        lp.x = -460;
        lp.y = 0;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

       channelDialog.getWindow().setAttributes(lp);
       channelDialog.show();
    }

    /**
     * macErrorHandler calls this five seconds after a device-error message so that the message
     * toast does not linger.
     */
    private void cancelToast() {
        if (toast != null)
            toast.cancel();
    }

    /**
     * Keeps refreshNotice's network call off the main thread; the result arrives through the
     * actionUpdateNotice broadcast.
     */
    private void refreshNoticeAsync()
    {
        new Thread(){
            @Override
            public void run(){
                refreshNotice();
            }
        }.start();
    }

    private void registerDeviceToken()
    {
        AppUtils.registerDeviceToken(this);
    }

    /**
     * Created during activity construction, so its messages are handled on the main thread.
     * Message 9999 carries the APK path to install; message 10000 means the download failed.
     */
    private Handler installHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                case installMessageId: {
                    dismissDownloadDialog();

                    String apkPath = (String)msg.obj;
                    // The file sits in the app's private cache directory, so it is made readable
                    // to other apps before the installer is asked to open it.
                    setFilePermissions("644", apkPath);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        File apkFile = new File(apkPath);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri contentUri = FileProvider.getUriForFile(appContext,
                                "com.brisadex.ltv",
                                apkFile);
                        intent.setDataAndType(contentUri,
                                "application/vnd.android.package-archive");
                        startActivity(intent);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(Uri.parse("file://" + apkPath),
                                "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                    break;
                }
                case 10000:
                    dismissDownloadDialog();
                    break;
                }

                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                dismissDownloadDialog();
            }
        }
    };

    /**
     * Can be called more than once: after the first call the field is null and it does nothing.
     */
    private void dismissDownloadDialog() {
        try {
            if (downloadDialog != null) {
                if (downloadDialog.isShowing())
                    downloadDialog.dismiss();
                downloadDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts chmod as a separate process and returns without waiting for it to finish.
     */
    private void setFilePermissions(String permissions, String filePath) {
        try {
            String commands = "chmod " + permissions + " " + filePath;

            Runtime.getRuntime().exec(commands);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * OK finishes the activity; cancel and the dialog's own close only dismiss it.
     */
    private void showExitConfirm() {
        final MessageDialog exitDialog = new MessageDialog(appContext, R.style.CustomDialog);
        exitDialog.setMessage(getString(R.string.alert_finsh));
        exitDialog.setOkListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            	exitDialog.dismiss();
            	finish();
            }});
        exitDialog.setCancelListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            	exitDialog.dismiss();
            }});
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.show();
    }

    /**
     * Runs on a worker thread. It allows 30 s to connect and 60 s per read, replaces any existing
     * file, and copies in 1 KB chunks until the stream ends. It returns true on success; an
     * IOException returns false after closing the download dialog.
     */
    private boolean downloadFile(Context appContext, String downloadUrl, String apkPath) {
        try {
            URL url = new URL(downloadUrl);
            final HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            // Set the connection timeout to 30 Seconds!
            conn.setConnectTimeout(30000);

            // Set the socket timeout to 60 Seconds!
            conn.setReadTimeout(60000);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            File file = new File(apkPath);
            if (file.exists())
                file.delete();
            file.createNewFile();

            FileOutputStream outStream = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int ch = 0;
                // read returns -1 at the end of the stream, which ends the copy loop.
                while ( (ch = is.read(buffer)) > 0)
                    outStream.write(buffer, 0, ch);
            } finally {
                outStream.close();
                is.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            dismissDownloadDialog();
        }

        return false;
    }

    /**
     * Sends the session key and, as the account, the stored e-mail when logged in or "L2TV"
     * otherwise, together with the public IP.
     */
    private String fetchPlayUrl(String channelNo)
    {
        String sessionKey = AccountPrefs.getSessionKey(appContext);
        String account = AccountPrefs.isLoggedIn(appContext) ? AccountPrefs.getEmail(appContext) : "L2TV";
        return ServerApi.fetchChannelUrl(appContext, account, channelNo, publicIp, sessionKey);
    }

    /**
     * Runs fetchPlayUrl on the AsyncTask's worker thread. playChannel waits for its result with
     * get().
     */
    private class PlayUrlTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return fetchPlayUrlInBackground(params);
        }

        protected String fetchPlayUrlInBackground(String... params)
        {
            return fetchPlayUrl(params[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        protected void reportProgress(Integer... values) { }
    }

    /**
     * Shows the video view, selects the row in the channel dialog and closes it, stops any current
     * stream, and records the chosen channel. A worker thread then fetches the play URL and posts
     * the start of playback to the main thread.
     */
    private void playChannel(TextQuad channel) {

        if (!(videoView.getVisibility() == View.VISIBLE)) {
            videoView.setVisibility(View.VISIBLE);
        }
        if (channelDialog != null) {
            channelDialog.channelListView.setSelection(this.channelPosition);
            channelDialog.cancel();
        }

        if(videoView.isPlaying()) {
            videoView.pause();
            videoView.stopPlayback();
        }

        currentChannelUrl = channel.thirdText;
        currentChannelNo = channel.firstText;
        currentChannelName = channel.secondText;
        final String channelNo = currentChannelNo;
        // The play URL comes from the server: asked off the UI thread, played on it
        new Thread() {
            @Override
            public void run() {
                String channelUrl = null;
                String stCode = "";
                // Up to three attempts. Each fetches a URL and derives the st code from the text
                // after "ex=". An empty URL ends everything without a message. An empty st code,
                // or one shorter than 22 characters, waits 500 ms and tries again.
                for(int i=0; i<3; i++)
                {
                    try {
                        // get() blocks this worker thread until the task returns; an interruption
                        // or failure leaves channelUrl as the previous attempt set it.
                        channelUrl = new PlayUrlTask().execute(channelNo).get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    if(AppUtils.isEmpty(channelUrl)) return;
                    // If "ex=" is missing, pos is -1 and the substring starts at index 2.
                    int pos = channelUrl.indexOf("ex=");
                    stCode = channelUrl.substring(pos+3);
                    stCode = NativeApp.getinfo64(stCode);
                    if(AppUtils.isEmpty(stCode))
                    {
                        AppUtils.sleepQuietly(500);
                        continue;
                    }

                    // Switches to the URL-safe alphabet and drops padding and line breaks, so
                    // "ab+c/d==\n" becomes "ab-c_d".
                    stCode = stCode.replace("+", "-").replace("/", "_").replace("=", "").replaceAll("\n","").replaceAll("\r","");

                    // Fewer than 22 characters counts as a failed attempt. After the third attempt
                    // the shorter or empty value from that attempt is used anyway.
                    if(stCode.length() < 22)
                    {
                        AppUtils.sleepQuietly(500);
                        continue;
                    }

                    break;
                }

                // Longer codes are cut to their first 22 characters.
                if(stCode.length() > 22) stCode = stCode.substring(0,22);
                if(!channelUrl.startsWith("http://"))
                {
                    showMessage(channelUrl);
                    return;
                }
                final String playUrl = channelUrl + "&st="+stCode;
                AppUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // A channel chosen meanwhile plays instead
                        if (!channelNo.equals(currentChannelNo))
                            return;
                        currentChannelUrl = playUrl;

                        // The channel number and play URL are saved so that onCreate can restore
                        // them; the error listener clears both again.
                        StorageUtil.putPrefString("CURR_CH_NO", currentChannelNo, WebViewActivity.this);
                        videoStarted = true;

                        if (!"".equals(currentChannelUrl)) {
                            StorageUtil.putPrefString("CURR_CH_PATH", currentChannelUrl, WebViewActivity.this);

                            channelInfoLayout.setVisibility(View.VISIBLE);
                            channelNameText.setVisibility(View.VISIBLE);
                            channelNoText.setText(currentChannelNo);
                            channelNameText.setText(currentChannelName);

                            loadingDialog = ProgressDialog.show(WebViewActivity.this,
                                    "", getString(R.string.load_video));
                            // Back on the loading dialog closes it, hides the banner and stops the
                            // stream. It returns false so the key is still handled as usual.
                            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode,
                                        KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        loadingDialog.cancel();
                                        loadingDialog.dismiss();
                                        channelInfoLayout.setVisibility(View.INVISIBLE);

                                        videoView.pause();
                                        videoView.stopPlayback();
                                    }

                                    return false;
                                }
                            });

                            Uri uri = Uri.parse(currentChannelUrl);
                            videoView.setVideoURI(uri);

                            videoView.start();
                            // Closes the loading dialog with a network error if the stream is not
                            // prepared within 20 seconds; onPrepared removes this task.
                            connectTimeoutHandler.postDelayed(connectTimeoutTask, 20000);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Typing 1, 2 and 3 within two seconds of each other shows "123" and runs searchTask once, two
     * seconds after the 3, because each digit cancels the pending search and posts it again.
     */
    private void appendChannelDigit(String digit) {
        channelInput += digit;

        if (channelInfoLayout.getVisibility() == View.INVISIBLE)
            channelInfoLayout.setVisibility(View.VISIBLE);
        channelNoText.setText(channelInput);
        channelNameText.setVisibility(View.INVISIBLE);
        searchHandler.removeCallbacks(searchTask);
        searchHandler.postDelayed(searchTask, searchDelayMs);
    }

    /**
     * Logs the account's names, e-mail and id. It stores the e-mail in AppUtils.loginEmail and
     * switches the VIP button to the blue style.
     */
    private void handleGoogleIntent(Intent data)
    {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            String dispName = acct.getDisplayName();
            String givnName = acct.getGivenName();
            String famiName = acct.getFamilyName();
            String email = acct.getEmail();
            String personId = acct.getId();

            Log.d("DETAIL", dispName + "," + givnName + "," + famiName + "," + email + "," + personId);
            AppUtils.loginEmail = email;
            vipButton.setBackgroundResource(
                    R.drawable.account_button_blue_style);
        }
    }

    /**
     * Login type "3" marks a Google account. The ID token, not the e-mail address, is stored under
     * the e-mail preference, so later requests that send the e-mail send this token.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("TAG", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            AccountPrefs.setLoginType(appContext, "3");
            AccountPrefs.setLoggedIn(appContext, true);
            Auth.GoogleSignInApi.silentSignIn(this.googleApiClient);
            this.googleApiClient.connect();
            GoogleSignInAccount acct = result.getSignInAccount();
            String idToken = acct.getIdToken();
            acct.getEmail();
            AccountPrefs.setEmail(appContext, idToken);
            Log.d("ID", idToken);
            showToast(R.string.account_login_succ);
            loggedIn = true;
        } else
            Log.e("ID", "ID Token: null");
    }

    /**
     * Connection failures of the Google client are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) { }

    /**
     * onActivityResult forwards to callbackManager, which this sets up. A successful login stores
     * login type "2" and puts the Facebook user id under the e-mail preference; a cancelled login
     * is ignored and an error shows a toast.
     */
    public void initFacebook()
    {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            public void handleLoginResult(LoginResult loginResult) {
                AccountPrefs.setLoginType(appContext, "2");
                AccountPrefs.setLoggedIn(appContext, true);
                final AccessToken loginToken = loginResult.getAccessToken();
                Log.d("Success!", "logining FB USERID => "
                        + loginToken.getUserId());
                AccountPrefs.setEmail(appContext, loginToken.getUserId());
                showToast(R.string.account_login_succ);
                loggedIn = true;
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            @Override
            public void onCancel() {   }

            @Override
            public void onError(FacebookException e) {
                showToast(R.string.account_login_failed);
            }
        });
    }

    /**
     * Requests an ID token for the server client id along with the e-mail address. Failures of the
     * built client reach onConnectionFailed.
     */
    public void initGoogleSignIn()
    {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Every result first goes to the Facebook callback manager. Request code 0 is also read as a
     * Google sign-in result and passed to both Google handlers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
            handleGoogleIntent(data);
        }
    }

    /**
     * Registered without a handler thread, so every branch runs on the main thread and may touch
     * views directly.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Closes the loading dialog and opens the channel list with its 10-second auto-hide.
            // It then selects the type of the channel whose list URL equals currentChannelUrl (a
            // later match wins) and places channelPosition on it. It shows the dialog, or the
            // nolist toast when that type has no channels.
            if (action.equals(actionUpdate)) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog.dismiss();
                }
                showChannelDialog();

                connectTimeoutHandler.postDelayed(hideSettingsTask, hideDelayMs);

                for (int i = 0; i < channels.size(); ++i) {
                    if (channels.get(i).thirdText.equals(currentChannelUrl)) {
                        String id = channels.get(i).fourthText;
                        for (int j = 0; j < channelTypes.size(); ++j) {
                            if (channelTypes.get(j).key.equals(id)) {
                                channelDialog.selectChannelType(j);
                                break;
                            }
                        }
                    }
                }

                // Falls back to the first row when the current channel is not in the selected
                // type.
                channelPosition = 0;
                if (filteredChannels.size() > 0) {
                    for (int k = 0; k < filteredChannels.size(); ++k) {
                        if (filteredChannels.get(k).thirdText.equals(currentChannelUrl)) {
                            channelPosition = k;
                            break;
                        }
                    }

                    channelDialog.show();
                } else
                    showToast(R.string.nolist);
            } else if (action.equals(actionUpdateNotice)) {
                // The text is set and the scroll restarted only when the notice has changed, so
                // the five-minute refresh does not restart an unchanged marquee.
                if (AppUtils.isEmpty(statusText))
                    announcementText.setVisibility(View.GONE);
                else {
                    announcementText.setVisibility(View.VISIBLE);
                    if (!statusText.equals(announcementText.getText().toString())) {
                        announcementText.setText(statusText);
                        announcementText.startScroll();
                    }
                }
            } else if (action.equals(actionDownloadStart)) {
                // Shows progress, downloads on a worker thread, then sends installHandler 9999
                // with the path or 10000 on failure.
                downloadDialog = ProgressDialog.show(
                        WebViewActivity.this,
                        getString(R.string.wait),
                        getString(R.string.waitdown));

                new Thread() {
                    @Override
                    public void run() {
                        if (downloadFile(WebViewActivity.this, downloadUrl, apkPath)) {
                            Message msg = new Message();
                            msg.what = installMessageId;
                            msg.obj = apkPath;
                            installHandler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = 10000;
                            installHandler.sendMessage(msg);
                        }
                    }
                }.start();
            } else if (action.equals(actionErrorMsg)) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog.dismiss();
                }
                // Uses the error text from the extra, or the generic network error when it is
                // empty.
                String text = intent.getStringExtra(extraMessageText);
                if (AppUtils.isEmpty(text))
                    showToast(R.string.wrong_wangluo);
                else
                    showMessage(text);
            } else if (action.equals(actionErrorMac)) {
                // Shows the server's device message and sends macErrorHandler message 1 five
                // seconds later, which cancels the toast.
                showMessage(intent.getStringExtra("msg"));
                Message msg = macErrorHandler.obtainMessage(1);
                macErrorHandler.sendMessageDelayed(msg, 5000);
            } else if (action.equals(actionFeedbackMsg)) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog.dismiss();
                }
                noticeDialog.cancel();
                showMessage(intent.getStringExtra("msg"));
            } else if (action.equals(actionRegisterMsg)) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog.dismiss();
                }
                noticeDialog.cancel();
                String message = intent.getStringExtra("msg");
                if (message.equals("註冊成功"))
                    showMessage(message);
                else {
                    showMessage(message);

                    noticeDialog = new NoticeDialog(WebViewActivity.this);
                    noticeDialog.show();
                    WindowManager.LayoutParams lp = noticeDialog.getWindow().getAttributes();
                    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.CENTER;
                    noticeDialog.getWindow().setAttributes(lp);
                }
            }  else if (action.equals(actionLogoutMsg)) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog.dismiss();
                }
                noticeDialog.cancel();
                String message = intent.getStringExtra("msg");
                if (message.equals("已取消註冊")) {
                }

                showMessage(message);
            }  else if (action.equals(actionPlayerNull)) {
            	showMessage("未輸入序號");
            }
        }
    }

    /**
     * Runs on a worker thread. Asks for the notice with the logged-in e-mail or "L2TV", then
     * broadcasts so the marquee updates on the main thread.
     */
    private void refreshNotice()
    {
        String account = AccountPrefs.isLoggedIn(appContext) ? AccountPrefs.getEmail(appContext) : "L2TV";
        statusText = "網路連線中~";
        statusText = ServerApi.fetchNotice(appContext, account);

        // "OK" means there is no notice, so the marquee will be hidden.
        if ("OK".equalsIgnoreCase(statusText))
            statusText = "";

        sendBroadcast(new Intent(actionUpdateNotice));
    }

    private String fetchVersionXml()
    {
        return ServerApi.fetchAppVersion(appContext);
    }

    /**
     * Reads VERSION_CODE and DOWNLOAD_URL from anywhere in the document. A parse error ends the
     * loop silently and keeps whatever was read before it.
     */
    private void parseVersionXml(String versionXml)
    {
        XmlPullParser pullParser = Xml.newPullParser();
        InputStream is = toInputStream(versionXml);

        try {
            pullParser.setInput(is, "utf-8");
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("VERSION_CODE".equals(pullParser.getName())) {
                        try {
                            // A value that is not a number becomes 0, which is never greater than
                            // the installed version.
                            latestVersionCode = Integer.parseInt(pullParser.nextText());
                        } catch (Exception e) {
                            latestVersionCode = 0;
                        }
                    } else if ("DOWNLOAD_URL".equals(pullParser.getName()))
                        downloadUrl = pullParser.nextText();
                    break;
                default:
                    break;
                }

                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) { } catch (IOException e) { }

    }

    /**
     * For "<CH_TYPE><CH_TYPENO>1</CH_TYPENO><CH_TYPENAME>News</CH_TYPENAME></CH_TYPE>" this
     * returns one pair, with key "1" and value "News". Child tags outside a CH_TYPE are ignored.
     * Any parse error makes the whole result null rather than partial.
     */
    private ArrayList<TextPair> parseChannelTypes(String channelsXml)
    {
        ArrayList<TextPair> typeList = null;
        TextPair current = null;
        XmlPullParser pullParser = Xml.newPullParser();
        InputStream is = toInputStream(channelsXml);
        try {
            pullParser.setInput(is, "utf-8");
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                // The list exists from the document start, so a document with no CH_TYPE elements
                // yields an empty list, not null.
                case XmlPullParser.START_DOCUMENT:
                    typeList = new ArrayList<TextPair>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("CH_TYPE".equals(pullParser.getName()))
                        current = new TextPair();
                    else if (null != current) {
                        if ("CH_TYPENO".equals(pullParser.getName()))
                            current.key = pullParser.nextText();
                        else if ("CH_TYPENAME".equals(pullParser.getName()))
                            current.value = pullParser.nextText();
                    }
                    break;

                // A pair is added only at its closing tag, so an element cut off by a parse error
                // is never added.
                case XmlPullParser.END_TAG:
                    if (("CH_TYPE".equals(pullParser.getName()) && null != current)) {
                        typeList.add(current);
                        current = null;
                    }
                    break;
                default:
                    break;
                }

                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            typeList = null;
        } catch (IOException e) {
            typeList = null;
        }

        return typeList;
    }

    /**
     * Each CH_LIST element becomes one channel: CH_NO goes to firstText, CH_NAME to secondText,
     * CH_URL to thirdText and CH_TYPENO to fourthText. As with the types, a parse error returns
     * null and an empty document returns an empty list.
     */
    private ArrayList<TextQuad> parseChannels(String channelsXml)
    {
        ArrayList<TextQuad> channelList = null;
        TextQuad channel = null;
        XmlPullParser pullParser = Xml.newPullParser();
        InputStream is = toInputStream(channelsXml);
        try {
            pullParser.setInput(is, "utf-8");
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    channelList = new ArrayList<TextQuad>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("CH_LIST".equals(pullParser.getName()))
                        channel = new TextQuad();
                    else if (null != channel) {
                        if ("CH_TYPENO".equals(pullParser.getName()))
                            channel.fourthText = pullParser.nextText();
                        else if ("CH_NO".equals(pullParser.getName()))
                            channel.firstText = pullParser.nextText();
                        else if ("CH_NAME".equals(pullParser.getName()))
                            channel.secondText = pullParser.nextText();
                        else if ("CH_URL".equals(pullParser.getName()))
                            channel.thirdText = pullParser.nextText();
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (("CH_LIST".equals(pullParser.getName()) && null != channel)) {
                        channelList.add(channel);
                        channel = null;
                    }
                    break;
                default:
                    break;
                }

                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            channelList = null;
        } catch (IOException e) {
            channelList = null;
        }

        return channelList;
    }

    private String fetchChannelTypesXml()
    {
        return ServerApi.fetchChannelTypes(appContext);
    }

    /**
     * Asks for the channel list as the logged-in e-mail or "L2TV", together with the public IP.
     */
    private String fetchChannelsXml()
    {
        String account = AccountPrefs.isLoggedIn(appContext) ? AccountPrefs.getEmail(appContext) : "L2TV";
        return ServerApi.fetchChannel(appContext, account, publicIp);
    }

    /**
     * At start-up, any reply other than "OK" is broadcast as a device-error message.
     */
    private String fetchTips()
    {
        String account = AccountPrefs.isLoggedIn(appContext) ? AccountPrefs.getEmail(appContext) : "L2TV";
        return ServerApi.fetchTips(appContext, account);
    }

    /**
     * Runs the two fetches on a worker thread. A null reply keeps the previous list, while a
     * failed parse replaces it with null. When both lists hold entries, the main thread selects
     * type 0 in the existing dialog. Otherwise the raw channel reply is broadcast as the error
     * text.
     */
    private void refreshChannelData()
    {
        new Thread() {
            @Override
            public void run() {
                String channelTypesXml = fetchChannelTypesXml();
                if (channelTypesXml != null)
                    channelTypes = parseChannelTypes(channelTypesXml);

                String channelsXml = fetchChannelsXml();
                if (channelsXml != null)
                    channels = parseChannels(channelsXml);

                if (channelTypes != null
                    && channelTypes.size() > 0
                    && channels != null
                    && channels.size() > 0) {
                    AppUtils.runOnMain(new Runnable(){

                        @Override
                        public void run() {
                            // no channel list yet when the start-up's load failed: shown as the start-up shows it
                            if (channelDialog == null)
                                sendBroadcast(new Intent(actionUpdate));
                            else
                                channelDialog.selectChannelType(0);
                        }});
                } else {
                    // The error text is the channel-list response itself, so a server message
                    // explaining the failure reaches showMessage.
                    Intent errorIntent = new Intent(actionErrorMsg);
                    errorIntent.putExtra(extraMessageText, channelsXml);
                    sendBroadcast(errorIntent);
                }
            }
        }.start();
    }

    /**
     * Without a network nothing happens. On a worker thread, the stored e-mail is sent to the
     * server's logout for login types "4", "2" and "3"; only an "OK" reply clears the account. Any
     * other login type does nothing.
     */
    private void logoutAccount() {
        if (!AppUtils.isNetworkConnected(appContext))
            return;

        new Thread(){
            @Override
            public void run(){
                String type = AccountPrefs.getLoginType(appContext);

                if ("4".equals(type)) {
                    String response = ServerApi.logout(appContext, AccountPrefs.getEmail(appContext));
                    boolean succ = "OK".equalsIgnoreCase(response);
                    if (!succ)
                        return;

                    clearAccount();
                    showToast(R.string.account_logout_succ);
                } else if ("2".equals(type)) {
                    String response = ServerApi.logout(appContext, AccountPrefs.getEmail(appContext));
                    boolean succ = "OK".equalsIgnoreCase(response);
                    if (!succ)
                        return;

                    clearAccount();
                    try {
                        LoginManager.getInstance().logOut();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    showToast(R.string.account_logout_succ);
                    loggedIn = false;
                } else if ("3".equals(type)) {
                    String response = ServerApi.logout(appContext, AccountPrefs.getEmail(appContext));
                    boolean succ = "OK".equalsIgnoreCase(response);
                    if (!succ)
                        return;

                    clearAccount();
                    try {
                        if (googleApiClient.isConnected())
                            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                                    new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) { }
                                    });
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    showToast(R.string.account_logout_succ);
                    loggedIn = false;
                }

            }
        }.start();
    }

    /**
     * Image URLs in the same order as adLinks. loadAds and clearAccount change it while holding
     * its own monitor.
     */
    private ArrayList<String> adImageUrls = new ArrayList<String>();

    /**
     * Skips the work without a network. A worker thread fetches the ad XML for the stored e-mail
     * and rebuilds both ad lists from its AD_LIST elements. Parse errors are printed and leave the
     * lists as they were.
     */
    private void loadAds() {
        if (!AppUtils.isNetworkConnected(appContext))
            return;

        new Thread(){
            @Override
            public void run(){
                String adsXml = ServerApi.fetchAdvertisement(appContext, AccountPrefs.getEmail(appContext));
                if (AppUtils.isEmpty(adsXml))
                    return;

                DocumentBuilderFactory factory = null;
                DocumentBuilder builder = null;
                Document document = null;
                try {
                    factory = DocumentBuilderFactory.newInstance();
                    builder = factory.newDocumentBuilder();
                    document = builder.parse(new ByteArrayInputStream(adsXml.getBytes()));
                    // Within each AD_LIST, children are taken by position: the second child node's
                    // text is the image URL and the third's is the link. Whitespace text nodes
                    // count as children, so these positions depend on the server's exact layout.
                    NodeList nodeList = document.getElementsByTagName("AD_LIST");

                    synchronized(adImageUrls) {
                        adImageUrls.clear();
                        adImageUrls.removeAll(adImageUrls);
                        adLinks.clear();

                        for (int i = 0; i < nodeList.getLength(); ++i) {
                            Element element = (Element) nodeList.item(i);
                            // An empty third child gives "noContent", which the ad click handler
                            // treats as having no link.
                            String imageUrl = element.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
                            String link = element.getChildNodes().item(2).getChildNodes().getLength() != 0
                                    ? element.getChildNodes().item(2).getChildNodes().item(0).getNodeValue()
                                    : "noContent";

                            adLinks.add(link);
                            adImageUrls.add(imageUrl);
                        }
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Loads the stored key, builds the views and their listeners, and registers ActionReceiver.
     * When a key is present it shows the loading dialog and starts the worker that fetches notice,
     * tips, version, types and channels in that order. It also schedules the notice refresh and
     * sets up the Facebook and Google clients.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With exactly two stored lines they are the key and the time. Otherwise a fixed key is
        // used with the TIME preference, and both are written back only when the time is
        // non-empty.
        ArrayList<String> lines = StorageUtil.readUserLines();
        if (lines == null || lines.size() != 2) {
            appKey = "34550490704212";
            appTime = StorageUtil.getPrefString("TIME", this);

            if(appKey != null && !appKey.equals("") && appTime != null && !appTime.equals(""))
                StorageUtil.writeUserLines(appKey, appTime);
        } else {
            appKey = lines.get(0);
            appTime = lines.get(1);
        }

        nativeTest1 = NativeApp.test1();
        nativeTest3 = NativeApp.test3();
        nativeTest5 = NativeApp.test5();
        nativeTest2 = NativeApp.test2();
        nativeTest4 = NativeApp.test4();
        nativeTest6 = NativeApp.test6();
        nativeXtest = NativeApp.xtest();
        nativeItest = NativeApp.itest();
        nativeAtest = NativeApp.atest();
        nativeRtest = NativeApp.rtest();
        nativePtest = NativeApp.ptest();
        nativeNtest = NativeApp.ntest();
        nativeMtest = NativeApp.mtest();
        nativeVtest = NativeApp.vtest();
        nativeHtest = NativeApp.htest();

        // Compared with the server's VERSION_CODE later in the start-up loader.
        this.currentVersionCode = getVersionCode();

        // The last channel that started is restored from preferences; the error listener clears
        // these so a failing channel is not restored.
        currentChannelNo = StorageUtil.getPrefString("CURR_CH_NO", this);
        currentChannelUrl = StorageUtil.getPrefString("CURR_CH_PATH", this);

        setContentView(R.layout.main);
        // The activity itself, so dialogs built on appContext, such as ConfirmDialog and
        // MessageDialog, can attach to this window.
        appContext = this;
        apkPath = getCacheDir().getPath() + "/" + "tmp.apk";

        this.channelListView = (ListView)findViewById(R.id.ch_list2);

        this.drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);

        this.adImageView = (ImageView)findViewById(R.id.adImageView3);
        this.facebookImageView = (CustomDynamicImageView)findViewById(R.id.adImageView2);
        this.speakerButton = (ImageButton)findViewById(R.id.speaker_volume);
        this.volumeSeekBar = (BoxedVertical) findViewById(R.id.boxed_vertical);

        this.mainLayout = (RelativeLayout)findViewById(R.id.rel);

        this.volumeManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        com.b.a.a_2.a(appContext);
        firstDrawerOpen = true;

        // Opens the page's timeline in a browser.
        facebookImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.facebook.com/example.page/timeline"));
                        startActivity(intent);
                    }
                });

            }
        });

        chSettingsLayout = (RelativeLayout)findViewById(R.id.chSettingsRelativeLayout);

        // Fills AppUtils.versionName half a second later; the settings panel shows it as its
        // version label.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
                AppUtils.versionName = AppUtils.getAppVersion(appContext);
            }}, 500);

        // Does nothing when adLinkIndex is past the end of adLinks. Otherwise it opens the link of
        // the image now shown, or shows a toast for an ad with no link.
        adImageView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(adLinks == null || adLinks.size() <= WebViewActivity.this.adLinkIndex)
                    return;

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        clickUrl = null;
                        try {
                            if(adLinks.get(adLinkIndex) == "noContent")
                            {
                                showToast(R.string.click_advertising);
                                return;
                            }

                            clickUrl = new URL(adLinks.get(adLinkIndex));
                            Uri uri = Uri.parse(String.valueOf(clickUrl));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }});

        // The seek bar runs from 0 to the music stream's maximum, so its value maps one to one
        // onto volume steps.
        int max = volumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.volumeSeekBar.setMax(max);
        this.volumeSeekBar.setOnBoxedPointsChangeListener(new BoxedVertical.OnValuesChangeListener(){

            @Override
            public void onStartTrackingTouch(BoxedVertical boxedPoints) { }

            @Override
            public void onStopTrackingTouch(BoxedVertical boxedPoints) { }

            @Override
            public void onPointsChanged(BoxedVertical boxedPoints, int value) {
                // Sets the volume without the system volume panel, then reads the volume back as
                // the bar's default value.
                volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        value,
                        0);
                boxedPoints.setDefaultValue(volumeManager
                                .getStreamVolume(AudioManager.STREAM_MUSIC));
            }});
        // Toggles the volume bar. When it appears, it starts at the current volume.
        this.speakerButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (!volumeVisible) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                    volumeVisible = true;
                    int curr = volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volumeSeekBar.setValue(curr);
                } else {
                    volumeSeekBar.setVisibility(View.INVISIBLE);
                    volumeVisible = false;
                }

            }});

        // Must run before the drawer is first shown; the drawer listener is set right after.
        resetDrawerState(this.drawerLayout);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // On the first open only, ads are reloaded and one image is shown. loadAds works
                // on its own thread, so the size check below sees the list as an earlier call
                // filled it, such as the one in onResume.
                if (firstDrawerOpen) {
                    loadAds();

                    if (adImageUrls.size() > 0)
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    adUrl = new URL(adImageUrls.get(adIndex));
                                    // Records which ad is shown, so that a click opens its
                                    // matching link before the index moves on. With three images
                                    // the index wraps 2 to 0.
                                    adLinkIndex = adIndex;
                                    AppUtils.runOnMain(new Runnable(){

                                        @Override
                                        public void run() {
                                            c_2.b(appContext).a(adUrl)
                                                    .a(adImageView);
                                        }});
                                    if (++adIndex > adImageUrls.size() - 1)
                                        adIndex = 0;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        }.start();

                    firstDrawerOpen = false;
                }

                // Opening the drawer always hides the volume bar and moves focus to the channel
                // list.
                volumeSeekBar.setVisibility(View.INVISIBLE);
                volumeVisible = false;

                channelListView.requestFocus(0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Each close reloads the ad lists and shows the next image in the rotation.
                loadAds();

                if (adImageUrls.size() > 0)
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                adUrl = new URL(adImageUrls.get(adIndex));
                                adLinkIndex = adIndex;
                                AppUtils.runOnMain(new Runnable(){

                                    @Override
                                    public void run() {
                                        c_2.b(appContext).a(adUrl)
                                                .a(adImageView);
                                    }});
                                if (++adIndex > adImageUrls.size() - 1)
                                    adIndex = 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }.start();
                else
                    AppUtils.runOnMain(new Runnable(){

                        @Override
                        public void run() {

                        }});
            }

        });

        // The drawer closes at once; 400 ms later the background turns black and the chosen
        // channel plays.
        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        channelPosition = position;
                        mainLayout.setBackgroundResource(R.drawable.black);
                        playChannel(filteredChannels.get(position));
                    }
                }, 400);

                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        // The public IP lookup runs only with a network, and the start-up loader joins this thread
        // before asking for channels.
        if (AppUtils.isNetworkConnected(appContext)) {
            publicIpThread = new Thread() {
                @Override
                public void run() {
                    WebViewActivity.this.publicIp = ServerApi.getPublicIp(appContext);
                }
            };
            publicIpThread.start();
        }

        registerDeviceToken();
        AppUtils.requestRequiredPermissions(this);
        nativeItest = NativeApp.itest();
        nativeAtest = NativeApp.atest();
        nativeRtest = NativeApp.rtest();
        nativeNtest = NativeApp.ntest();
        nativeMtest = NativeApp.mtest();
        nativeVtest = NativeApp.vtest();

        // These views must exist before any broadcast, key event or play call that uses them
        // arrives.
        this.announcementText = (MarqueeText)findViewById(R.id.jingji_tv);
        this.channelInfoLayout = (LinearLayout)findViewById(R.id.lin_ch_tv);
        this.channelNameText = (TextView)findViewById(R.id.chname_tv);
        this.channelNoText = (TextView)findViewById(R.id.chno_tv);
        this.videoView = (FullScreenVideoView)findViewById(R.id.videoView);
        // The stream is ready: the 20-second timeout is cancelled, the banner hides 10 seconds
        // later, and the loading dialog closes.
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                connectTimeoutHandler.removeCallbacks(connectTimeoutTask);
                channelInfoHandler.removeCallbacks(hideChannelInfoTask);
                channelInfoHandler.postDelayed(hideChannelInfoTask, hideDelayMs);

                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog.dismiss();
                }
            }
        });
        // Clears the saved channel and shows a load-error dialog whose back key hides the banner.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                StorageUtil.putPrefString("CURR_CH_NO", "", WebViewActivity.this);
                StorageUtil.putPrefString("CURR_CH_PATH", "", WebViewActivity.this);
                if (videoView.isPlaying()) {
                    videoView.pause();
                    videoView.stopPlayback();
                }
                loadingDialog = ProgressDialog.show(WebViewActivity.this, "",
                        getString(R.string.load_error));
                loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            loadingDialog.cancel();
                            loadingDialog.dismiss();
                            channelInfoLayout.setVisibility(View.INVISIBLE);
                        }

                        return false;
                    }
                });

                // Returning true marks the error as handled, so the video view shows no dialog of
                // its own.
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        audioManager = (AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE);

        // Tapping the root layout behaves like the D-pad centre key and toggles the drawer.
        // onKeyDown is passed a null event here and never reads it on that path.
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.rel);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.clearFocus();
                onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
            }
        });

        // Registered here and unregistered in onDestroy. Broadcasts sent before this point have no
        // receiver in this activity.
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction(actionUpdate);
        filter.addAction(actionUpdateNotice);
        filter.addAction(actionDownloadStart);
        filter.addAction(actionErrorMsg);
        filter.addAction(actionFeedbackMsg);
        filter.addAction(actionRegisterMsg);
        filter.addAction(actionLogoutMsg);
        filter.addAction(actionPlayerNull);
        filter.addAction(actionErrorMac);
        registerReceiver(actionReceiver, filter);

        // Without a key, only the notice dialog appears; no data is loaded, the settings button
        // gets no listener, and the sign-in clients are not set up.
        if (appKey == null) {
            noticeDialog = new NoticeDialog(WebViewActivity.this);
            noticeDialog.show();

            WindowManager.LayoutParams lp = noticeDialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;

            noticeDialog.getWindow().setAttributes(lp);
        } else {
            // The loading dialog stays until ActionReceiver closes it on the update or error
            // broadcast.
            loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading));

            new Thread() {
                @Override
                public void run() {
                    refreshNotice();

                    String status = fetchTips();
                    if(status != null && !status.equals("OK"))
                    {
                        sendBroadcast(new Intent(actionErrorMac).putExtra("msg", status));
                    }

                    // An update is offered only when the server's version code is higher than the
                    // installed one.
                    String versionXml = fetchVersionXml();
                    if (!AppUtils.isEmpty(versionXml)) {
                        parseVersionXml(versionXml);
                        if (latestVersionCode > currentVersionCode)
                            sendBroadcast(new Intent(actionDownloadStart));
                    }

                    // The type list does not need the public IP, so it is fetched before the join.
                    String channelTypesXml = fetchChannelTypesXml();
                    if (channelTypesXml != null)
                        channelTypes = parseChannelTypes(channelTypesXml);

                    try {
                        // the channel list goes with the public IP
                        if (publicIpThread != null)
                            publicIpThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    String channelsXml = fetchChannelsXml();
                    if (channelsXml != null)
                        channels = parseChannels(channelsXml);

                    // Either list missing or empty counts as failure, and the raw channel response
                    // goes out as the error text.
                    if (channelTypes == null
                        || channelTypes.size() <= 0
                        || channels == null
                        || channels.size() <= 0) {

                        Intent errorIntent = new Intent(actionErrorMsg);
                        errorIntent.putExtra(extraMessageText, channelsXml);
                        sendBroadcast(errorIntent);
                    } else
                        sendBroadcast(new Intent(actionUpdate));
                }
            }.start();

            // The first repeat comes five minutes after start-up, because refreshNotice has just
            // run in the loader.
            adHandler.postDelayed(adRotateTask, adIntervalMs);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                initEmpty();

            // onActivityResult uses callbackManager, so Facebook is set up on this path before any
            // login can return.
            initFacebook();
            initGoogleSignIn();

            // Each open of the settings panel restarts the 10-second auto-hide.
            this.settingsButton = (ImageButton)findViewById(R.id.settingsImageButton);
            this.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.this.showSettingsDialog();
                    connectTimeoutHandler.removeCallbacks(hideSettingsTask);
                    connectTimeoutHandler.postDelayed(hideSettingsTask, hideDelayMs);
                }
            });

            // A returning Google account (login type "3") is signed in silently and its client
            // connected.
            if (AccountPrefs.isLoggedIn(appContext)) {
                String type = AccountPrefs.getLoginType(appContext);

                if ("3".equals(type)) {
                    Auth.GoogleSignInApi.silentSignIn(this.googleApiClient);
                    this.googleApiClient.connect();
                }
            }
        }
    }

    /**
     * The dialog is created only once. It is shown before its window attributes change, and then
     * set to full height at the top edge.
     */
    private void showSettingsDialog()
    {
        if (settingsDialog == null) {
            settingsDialog = new SettingsDialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        settingsDialog.getCurrentFocus();
        settingsDialog.show();

        WindowManager.LayoutParams lp = settingsDialog.getWindow()
                .getAttributes();
        lp.y = 0;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        settingsDialog.getWindow().setAttributes(lp);

        settingsDialog.show();
    }

    /**
     * For 88, the confirmation is a MessageDialog shown directly and null is returned. showDialog
     * therefore has no dialog to keep, and it asks again on the next call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch(id)
        {
        case 88:
        	showExitConfirm();
        	break;
        case 99:
        	LayoutInflater factory = LayoutInflater.from(WebViewActivity.this);
            final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
            EditText username_edit = (EditText) textEntryView.findViewById(R.id.username_edit);
            
        	dialog = new AlertDialog.Builder(WebViewActivity.this)
                .setIcon(R.drawable.ic_launcher)
                .setView(textEntryView)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        	break;
        default:
            break;
        }
        return dialog;
    }

    /**
     * Closes the loading dialog and stops the marquee, removes the auto-hide, search, banner and
     * notice tasks, unregisters the action receiver and stops the video. super.onDestroy runs
     * last.
     */
    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
        }

        this.announcementText.stopScroll();

        connectTimeoutHandler.removeCallbacks(hideSettingsTask);
        searchHandler.removeCallbacks(searchTask);
        channelInfoHandler.removeCallbacks(hideChannelInfoTask);
        adHandler.removeCallbacks(adRotateTask);
        unregisterReceiver(actionReceiver);
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }

        super.onDestroy();
    }

    /**
     * The activity's key handling. Keys left unconsumed return false and go on to the system, so
     * left/right, which never set consumed, are also passed on after adjusting the volume.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // With the drawer open, right first clicks the ad image. The DPAD_RIGHT case below then
        // closes the drawer through isDrawerOrDialogOpen.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && this.drawerLayout.isDrawerOpen(Gravity.START))
            this.adImageView.performClick();

        switch(keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            toggleDrawer();
            consumed = true;
            break;
        case KeyEvent.KEYCODE_MENU:
            showSettingsDialog();
            consumed = true;
            break;
        // Back closes the first open one of drawer, channel dialog, notice dialog and settings
        // dialog. With none open it shows the exit confirmation. The key is always consumed.
        case KeyEvent.KEYCODE_BACK:
            if (this.drawerLayout.isDrawerOpen(Gravity.START))
                this.drawerLayout.closeDrawer(Gravity.START);
            else if (channelDialog != null
                    && channelDialog.isShowing())
                channelDialog.cancel();
            else if (noticeDialog != null && noticeDialog.isShowing())
                noticeDialog.cancel();
            else if (settingsDialog != null
                    && settingsDialog.isShowing())
                settingsDialog.cancel();
            else
                consumed = true;

            if(consumed)
            {
                showDialog(88);
            }
            consumed = true;
            break;
        // With the drawer list hidden and video visible, up steps channelPosition back with
        // wraparound (from 0 to the last of five is 4) and plays that channel. The position only
        // moves once the channel dialog exists.
        case KeyEvent.KEYCODE_DPAD_UP:
            if(!this.isDrawerOrDialogOpen())
            {
                if (!this.channelListView.isShown())
                {
                    if (this.videoView.getVisibility() == View.VISIBLE) {
                        // channelPosition moves only when the channel dialog exists; otherwise the
                        // channel at the current position is played again.
                        if (this.channelDialog != null) {
                            if (--this.channelPosition < 0)
                                this.channelPosition = this.filteredChannels.size() - 1;
                        }

                        this.playChannel(this.filteredChannels
                                .get(this.channelPosition));
                    }
                } else {
                    String ch = this.filteredChannels.get(0).firstText;
                    if (ch.length() == 2)
                        ch = "0" + ch;
                    else if (ch.length() == 1)
                        ch = "00" + ch;
                    drawerLayout.openDrawer(Gravity.START);
                }
                consumed = true;
            }
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if(!this.isDrawerOrDialogOpen())
            {
                if (!this.channelListView.isShown()) {
                    if (this.videoView.getVisibility() == View.VISIBLE) {
                        if (this.channelDialog != null) {
                            if (++this.channelPosition >= this.filteredChannels
                                    .size())
                                this.channelPosition = 0;
                        }

                        this.playChannel(this.filteredChannels
                                .get(this.channelPosition));
                    }
                } else {
                    String ch = this.filteredChannels.get(
                            this.channelListView.getCount() - 1).firstText;
                    if (ch.length() == 2)
                        ch = "0" + ch;
                    else if (ch.length() == 1)
                        ch = "00" + ch;
                    drawerLayout.openDrawer(Gravity.START);
                }
                consumed = true;
            }
            break;
        // Left and right change the volume only when video is visible, the channel dialog exists
        // and is not showing, and the drawer was not open.
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if(!this.isDrawerOrDialogOpen())
            {
                if (videoView.getVisibility() == View.VISIBLE
                        && channelDialog != null
                        && !channelDialog.isShowing())
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                            AudioManager.ADJUST_LOWER,
                                            AudioManager.FLAG_SHOW_UI);
            }
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if(!this.isDrawerOrDialogOpen())
            {
                if (videoView.getVisibility() == View.VISIBLE
                        && channelDialog != null
                        && !channelDialog.isShowing())

                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE,
                                AudioManager.FLAG_SHOW_UI);
            }
            break;
        // Every digit key feeds the typed-number search and is consumed.
        case KeyEvent.KEYCODE_0:
            this.appendChannelDigit("0");
            consumed = true;
            break;
        case KeyEvent.KEYCODE_1:
            this.appendChannelDigit("1");
            consumed = true;
            break;
        case KeyEvent.KEYCODE_2:
            this.appendChannelDigit("2");
            consumed = true;
            break;
        case KeyEvent.KEYCODE_3:
            this.appendChannelDigit("3");
            consumed = true;
            break;
        case KeyEvent.KEYCODE_4:
            this.appendChannelDigit("4");
            consumed = true;
            break;
        case KeyEvent.KEYCODE_5:
            this.appendChannelDigit("5");
            consumed = true;
            break;
        case KeyEvent.KEYCODE_6:
            this.appendChannelDigit("6");
            consumed = true;
            break;
        case KeyEvent.KEYCODE_7:
            this.appendChannelDigit("7");
            consumed = true;
            break;
        case KeyEvent.KEYCODE_8:
            this.appendChannelDigit("8");
            consumed = true;
            break;
        case KeyEvent.KEYCODE_9:
            this.appendChannelDigit("9");
            consumed = true;
            break;
        default:
            break;
        }

        return consumed;
    }

    /**
     * Returns -1 when the package lookup fails, so any positive server version then triggers an
     * update.
     */
    private int getVersionCode() {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * The push receiver listens only while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (this.pushReceiver != null) {
            unregisterReceiver(this.pushReceiver);
            pushReceiver = null;
        }
    }

    /**
     * Restarts the video only if a stream was started before, registers the push receiver if it is
     * missing, and reloads the ad lists.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (videoStarted)
            this.videoView.start();

        // Push broadcasts carry their text in the MESSAGE extra. An empty text is ignored; any
        // other text is shown in a dialog on the main thread.
        if(pushReceiver == null) {
            pushReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String msg = intent.getStringExtra("MESSAGE");
                    if(AppUtils.isEmpty(msg))
                    {
                        return;
                    }
                    AppUtils.runOnMain(new Runnable()
                    {
                        @Override
                        public void run() {
                            AppUtils.showDialogOnMain(WebViewActivity.this, msg);
                        }
                    });

                }
            };
            registerReceiver(pushReceiver, new IntentFilter("GLOBAL_ReceivedPushNotification"));
        }

        loadAds();
    }

    /**
     * Hands the e-mail from the forgot-password click to its worker thread, which clears it after
     * the request.
     */
    private String forgotPasswordEmail = "";
    /**
     * The single toast showMessage reuses and cancelToast cancels.
     */
    private Toast toast;
    /**
     * Created during construction, so it runs on the main thread. Message 1 cancels the current
     * toast; other codes are ignored.
     */
    private Handler macErrorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
            case 1:
                cancelToast();
                break;

            default:
                break;
            }

        }
    };

}
