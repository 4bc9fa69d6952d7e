/*
 * Handles push intents handed over by the wakeful broadcast receiver and turns data messages into
 * status-bar notifications. onHandleIntent reads the "items" extra and passes it to
 * sendNotification, which parses it into a Message and builds the intent to launch. Comment
 * messages open CommentsActivity and are posted under the message's pid tag. News messages raise a
 * counter kept in RTPrefs and share a single notification slot. onCreate must load prefs before
 * any intent is handled, and the wakeful intent is completed after every handled intent.
 */
package ru.tornevio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import eu.branebex.labs.android.robotools.settings.RTPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tornevio.activity.CommentsActivity;
import ru.tornevio.activity.MainActivity;
import ru.tornevio.activity.ShowNewsActivity;
import ru.tornevio.dialog.CustomSoundNotificationDialog;
import ru.tornevio.service.GcmBroadcastReceiver;
import ru.tornevio.util.SLog;

public class GCMIntentService extends IntentService{

    public static final String ACTION_NEWS = "ru.tornevio.ACTION_GCM_NEWS";
    public static final String ACTION_COMMENT = "ru.tornevio.ACTION_GCM_COMMENT";
    /**
     * Boolean extra, always set to true, on intents launched from news notifications.
     */
    public static final String GCM_MSGS = "ru.tornevio.GCM_MSGS";
    public static final String EXTRA_POST = "EXTRA_POST";

    /**
     * All news notifications share this ID, so each new one replaces the previous one.
     */
    public static final int NEWS_NOTIFICATION_ID = 0;
    /**
     * Replies use this ID together with the pid as tag, so there is one notification per pid.
     */
    public static final int REPLY_NOTIFICATION_ID = 1;

    NotificationCompat.Builder builder;

    public GCMIntentService(){
        super("GCMIntentService");
    }

    /**
     * Extra key whose value is the JSON array text parsed by Message.
     */
    private static final String ITEMS_FIELD="items";

    private RTPrefs prefs;

    @Override
    public void onCreate(){
        super.onCreate();
        // Holds the news counter; onCreate runs before onHandleIntent, so prefs is ready there.
        prefs = RTPrefs.getDefault(this);
    }
    @Override
    protected void onHandleIntent(final Intent intent){

        Log.d(GCMIntentService.class.getSimpleName(), "onHandleIntent "+intent.getAction());
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Messages with no extras skip all handling but still reach completeWakefulIntent.
        if(!extras.isEmpty()){
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // send errors are ignored
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // deleted messages are ignored
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                SLog.d(GCMIntentService.class.getSimpleName(), "Intent : " + extras.toString());
                final String message = extras.getString(ITEMS_FIELD);
                if(message != null)
                    sendNotification(message);
                else
                    SLog.d(GCMIntentService.class.getSimpleName(), "Extra Message is null");
            }

        }
        // Releases the wake lock taken by the receiver; it sits outside every branch, so ignored
        // message types also release it.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * A parse failure is logged and shows nothing; otherwise the message type picks the target
     * activity and text.
     */
    private void sendNotification(String msgs) {
        StringBuffer notificationText = new StringBuffer();

        Message msg = null;
        try {
            msg = new Message(msgs);
        }catch(Exception e){
            SLog.e(GCMIntentService.class.getSimpleName(), "Cant parce push message: "+e.toString());
            msg = null;
        }

        if(msg != null){
            SLog.d(GCMIntentService.class.getSimpleName(), msg.getId() + " " + msg.getName());

            if(msg.getType() == Message.COMMENTS_MSG){
                Intent intent = new Intent(this, CommentsActivity.class);
                intent.putExtra("EXTRA_CID", msg.getCid());
                intent.putExtra("EXTRA_PID", msg.getPid());
                intent.putExtra("EXTRA_RID", msg.getRid());

                notificationText.append(msg.getName());

                // The request code comes from the current time cast to int, so different pushes
                // get distinct PendingIntents and FLAG_UPDATE_CURRENT does not overwrite the
                // extras of an earlier one.
                PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                sendNotification(msg.getPid(),notificationText.toString(),contentIntent, msg.getType());
            }else{
                // Example: with a stored 0 the count becomes 1, so ShowNewsActivity opens with the
                // post id and the message name; the next push gives 2, opens MainActivity, and
                // formats notifications_message with 2.
                int count = prefs.getInt(R.string.pref_msg_notification_count, 0);
                ++count;

                Class<?> intentClass = MainActivity.class;
                if(count == 1)
                    intentClass = ShowNewsActivity.class;

                Intent intent = new Intent(this, intentClass);
                if(count == 1) {
                    intent.putExtra("POSTDTO", msg.getId());
                    notificationText.append(msg.getName());
                }else{
                    notificationText.append(String.format(getString(R.string.notifications_message),count));
                }

                // Saved after the text is built, so the next news push counts from the new value.
                prefs.setInt(R.string.pref_msg_notification_count, count);

                intent.putExtra(GCM_MSGS, true);
                PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // A null pid makes the helper post under the shared news ID.
                sendNotification(null,notificationText.toString(),contentIntent, msg.getType());
            }
        }else{
            SLog.d(GCMIntentService.class.getSimpleName(), "Push message is NULL");
        }
    }

    private void sendNotification(String pid, String notificationText, PendingIntent pIntent, int msgType){

        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // News uses the sound chosen in CustomSoundNotificationDialog; comment replies switch to
        // the system default notification sound.
        Uri sound = CustomSoundNotificationDialog.getSoundUri(getApplicationContext());
        if(msgType == Message.COMMENTS_MSG){
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.launcher_icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setSound(sound)
                .setContentText(notificationText.toString())
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pIntent);

        Notification noti = mBuilder.build();
        // Picks untagged notify for news and tagged notify, keyed by pid, for replies.
        if(pid == null)
            mNotificationManager.notify(NEWS_NOTIFICATION_ID, noti);
        else
            mNotificationManager.notify(pid, REPLY_NOTIFICATION_ID, noti);
    }

    /**
     * Each element of the JSON array overwrites the fields, so the last element decides the type
     * and values. Example: [{"id":"5","name":"x"}] gives NEWS_MSG with id "5" and name "x".
     */
    public class Message{
        public static final int COMMENTS_MSG = 0;
        public static final int NEWS_MSG = 1;

        private static final String ID_FIELD = "id";
        private static final String NAME_FIELD = "name";

        private static final String C_ID_FIELD = "cid";
        private static final String P_ID_FIELD = "pid";
        private static final String R_ID_FIELD = "rid";

        private static final String ARG_FIELD = "arguments";

        private String id;
        private String name;
        private String cid;
        private String pid;
        private String rid;
        private String replyer_name;
        private String news_title;

        private int type;

        /**
         * Throws JSONException on bad text or a missing field, and ClassCastException if an
         * element is not an object; the caller catches both as Exception.
         */
        public Message(String msg) throws JSONException {
            JSONArray array = new JSONArray(msg);
            for(int i=0; i<array.length(); i++){
                JSONObject mainObject = (JSONObject)array.get(i);
                // All five keys mark a comment reply; any other object is treated as news and must
                // have id and name, or getString throws.
                if(mainObject.has(C_ID_FIELD) && mainObject.has(P_ID_FIELD) && mainObject.has(R_ID_FIELD) &&
                    mainObject.has(ARG_FIELD) && mainObject.has(NAME_FIELD)){

                    type = COMMENTS_MSG;
                    cid = mainObject.getString(C_ID_FIELD);
                    pid = mainObject.getString(P_ID_FIELD);
                    rid = mainObject.getString(R_ID_FIELD);
                    name = mainObject.getString(NAME_FIELD);
                    JSONArray innerArray = mainObject.getJSONArray(ARG_FIELD);
                    // The arguments array needs at least two entries, or get throws JSONException.
                    replyer_name = innerArray.get(0).toString();
                    news_title = innerArray.get(1).toString();

                    // The name is a format template. Example: "%s replied in %s" with arguments
                    // ["user","post"] gives "user replied in post".
                    name = String.format(name, replyer_name, news_title);

                }else{
                    id = mainObject.getString(ID_FIELD);
                    name = mainObject.getString(NAME_FIELD);
                    type = NEWS_MSG;
                }
            }
        }

        /**
         * Private, but the enclosing service can still call it because Message is nested inside
         * it.
         */
        private String getId(){
            return id;
        }

        private String getName(){
            return name;
        }

        public int getType(){return type;}

        public String getNews_title() { return news_title;}

        public String getReplyer_name() {return replyer_name;}

        public String getPid(){return pid;}

        public String getCid(){return cid;}

        public String getRid(){return rid;}
    }
}
