/*
 * Opens URLs for Unity in a Custom Tab when a supporting browser is installed, and acts as the
 * activity that receives the redirect back from that page, passing an OAuth code or an error to
 * Unity's ProjectContext. Every incoming intent, whether it creates the activity or reaches an
 * existing one, goes through ProcessCallback. After reporting, it brings the Unity activity
 * forward and finishes itself once a short delay has passed.
 */
package jp.co.garnolin.bitnyanters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class NativeWebBrowser extends Activity {
    private static final String LOG_TAG = "RedirectReceiver";

    public static void launchUrl(String url) {
        Uri uri = Uri.parse(url);
        final Activity activity = UnityPlayer.currentActivity;

        // A null package means no browser supports Custom Tabs, which selects the plain
        // ACTION_VIEW fallback.
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);

        if (packageName != null) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        } else {
            // カスタムタブに対応したブラウザがなければ、通常のブラウザで開く
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        ProcessCallback(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "onNewIntent");
        super.onNewIntent(intent);
        ProcessCallback(intent);
    }

    private void ProcessCallback(Intent intent) {
        Uri uri = intent.getData();
        // クエリに認可コードが含まれるため、ログにはクエリを出さない
        Log.d(LOG_TAG, uri.buildUpon().clearQuery().build().toString());
        final String queryKey = "code";
        String code = uri.getQueryParameter(queryKey);
        // A redirect without a code parameter sends the whole URI, query included, to
        // OnOAuthError.
        if (code != null) {
            Log.d(LOG_TAG, "Call RespondOAuthCode with " + queryKey);
            UnityPlayer.UnitySendMessage( "ProjectContext", "OnOAuthSuccess", code);
        } else {
            Log.d(LOG_TAG, "No '" + queryKey + "' in query parameter");
            UnityPlayer.UnitySendMessage( "ProjectContext", "OnOAuthError", uri.toString());
        }

        // Unityアプリからカスタムタブでこのアクティビティを開くので、ここでこのアクティビティそのものを終了する
        Message message = Message.obtain();
        message.obj = this;
        // The switch and finish run from the handler 10 ms later, not inside this call.
        mMoveActivityHandler.sendMessageDelayed(message, 10);
    }

    private Handler mMoveActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The activity travels as the message object, so the handler acts on whichever
            // instance posted it.
            Activity thisActivity = (Activity) msg.obj;
            if (thisActivity != null) {
                Log.d(LOG_TAG, "Switch activity to main.");
                Intent intent = new Intent(thisActivity.getApplication(), UnityPlayerActivity.class);
                // REORDER_TO_FRONT brings an existing UnityPlayerActivity instance forward instead
                // of creating another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                thisActivity.startActivity(intent);

                thisActivity.finish();
            }
        }
    };


    /**
     * Back does nothing, so the activity leaves only through the handler above.
     */
    @Override
    public void onBackPressed () {
        // 何もしない
    }


}
