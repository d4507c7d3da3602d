/*
 * Shows an expandable image notification with Play, Next, Back and Go buttons and rebuilds it
 * whenever one of those buttons is pressed. Callers get the one shared instance from with(), fill
 * it through addImage and the setters, then call show(). Each button carries a PendingIntent to
 * LocalPushReceiver with a button key from 1 to 4 and a PlayImageState snapshot. dispatchAction
 * takes that key and snapshot back, restores the fields with applyState, and then plays the
 * slideshow, steps forward or back, or opens the app. Fields live on the singleton, so every
 * notification built here shares one set of them.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PushNotification.PlayImage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.solsatra.android.ANMP.Gloft5DHM.PushNotification.LocalPushReceiver;
import com.solsatra.android.ANMP.Gloft5DHM.PushNotification.PNImageHelper;
import com.solsatra.android.ANMP.Gloft5DHM.PushNotification.SimplifiedAndroidUtils;
import com.solsatra.android.ANMP.Gloft5DHM.R;

import java.util.ArrayList;

public class PlayImage {
    private Context context = null;
    private ArrayList<String> imagePaths = null;
    private ArrayList<Bitmap> bitmaps = null;

    private String title = null;
    private String targetUrl = null;
    private String message = null;
    private String goLink = null;
    /**
     * Used both as the id passed to NotificationManager.notify and as the request code of every
     * button PendingIntent, so a later post with the same id replaces the card.
     */
    private int notificationId = 102;
    private Notification notification = null;
    /**
     * Pause in milliseconds between slideshow frames; with 3 images startSlideShow runs for about
     * 3 × 2000 = 6000 ms.
     */
    private int slideDelay = 2000;
    /**
     * Set by show() just before posting and cleared again by restoreDefaults; it is static, so it
     * is shared across all callers.
     */
    public static boolean suppressSound = false;
    /**
     * Static and read only by updateButtonVisibility, which compares it with "gif", "slide_show"
     * and "banner" to choose the visible buttons.
     */
    public static String mediaType;
    private RemoteViews remoteViews = null;
    /**
     * Position of the image currently in the centre; showNext and showPrevious move it and
     * buildState copies it into the snapshot.
     */
    private int index = 0;
    private static PlayImage instance;
    /**
     * Snapshot attached to each button intent; it is rebuilt before the intents are created so the
     * buttons carry the current index.
     */
    private PlayImageState state = null;

    private PlayImage(Context context) {
        this.context = context;
    }
    private static boolean isEmptyOrNull(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Rebuilds the whole card one image further on and reposts it under the same id. The snapshot
     * is taken before index moves, so the new buttons still carry the previous position. Reading
     * index back through applyState is what makes a second Next press continue from the right
     * place.
     */
    private void showNext() {
          state = buildState();
         NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.image_pn_layout);

          // header icon and texts
          remoteViews.setImageViewResource(R.id.pn_icon, R.drawable.icon);
          remoteViews.setTextViewText(R.id.pn_title, title);
          remoteViews.setTextViewText(R.id.pn_message, message);
          updateButtonVisibility(remoteViews);
          remoteViews.setOnClickPendingIntent(R.id.btnPlay, createPlayIntent(1));
          remoteViews.setOnClickPendingIntent(R.id.btnNext, createNextIntent(2));
          remoteViews.setOnClickPendingIntent(R.id.btnBack, createBackIntent(3));
          remoteViews.setOnClickPendingIntent(R.id.btnGo, createGoIntent(4));

        // advance to the next image, wrapping around to the first one
        if (++index >= imagePaths.size() || index <= 0) {
            // With 3 images: index 2 becomes 3, which is at least the size, so it wraps to 0.
            // Index 0 becomes 1 and is kept.
            index = 0;
        }

        String imagePath =  imagePaths.get(index);

         //sets the center image
         Bitmap centerBitmap = null;
          // Bitmaps decoded by loadBitmaps are reused when present; after applyState clears them,
          // each frame is decoded from storage again.
          if(bitmaps != null)
          centerBitmap = bitmaps.get(index);
          else
          centerBitmap = PNImageHelper.LoadBitmapImageFromStorage(context, imagePath);
          remoteViews.setImageViewBitmap(R.id.centerImage, centerBitmap);

          Notification.Builder builder = new Notification.Builder(context);
         builder.setContentTitle(title)
                 .setContentText(message)
                 .setSmallIcon(R.drawable.pn_status_icon)
                 .setTicker(title)
                 .setAutoCancel(true);
         builder = applyChannel(builder);
         notification = builder.build();

        // The custom layout goes into the expanded view, while the collapsed view shows only the
        // builder's title and text.
        notification.bigContentView = remoteViews;

            mNotificationManager.notify(notificationId, notification);
    }
    /**
     * Plays every image once in a loop on the calling thread, reposting the card after each delay,
     * and finishes on image 0. Buttons are not passed through updateButtonVisibility here, so all
     * four keep the layout's own visibility except Play, which is hidden while the loop runs.
     */
    private void startSlideShow() {
        //accesses all images placed in the list and cycles them out after a time interval
        int i = 1; // always start slideshow from the second image

        // A single image has nothing to cycle, so no card is posted.
        if (imagePaths.size() < 2) {
            return;
        }
          state = buildState();
         NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.image_pn_layout);

         // header icon and texts
         remoteViews.setImageViewResource(R.id.pn_icon, R.drawable.icon);
          remoteViews.setTextViewText(R.id.pn_title, title);
          remoteViews.setTextViewText(R.id.pn_message, message);
          remoteViews.setOnClickPendingIntent(R.id.btnPlay, createPlayIntent(1));
          remoteViews.setOnClickPendingIntent(R.id.btnNext, createNextIntent(2));
          remoteViews.setOnClickPendingIntent(R.id.btnBack, createBackIntent(3));
          remoteViews.setOnClickPendingIntent(R.id.btnGo, createGoIntent(4));
          // Hidden so Play cannot be pressed again until the loop reaches image 0 and shows it.
          remoteViews.setViewVisibility(R.id.btnPlay, View.INVISIBLE);
         boolean forever = true;

         while (forever) {
              // Blocks the current thread for slideDelay before each frame.
              SystemClock.sleep(slideDelay);
              String imagePath = imagePaths.get(i);

              // sets the center image
              Bitmap centerBitmap = null;
              if (bitmaps != null)
                  centerBitmap = bitmaps.get(i);
              else
                  centerBitmap = PNImageHelper.LoadBitmapImageFromStorage(context, imagePath);
              remoteViews.setImageViewBitmap(R.id.centerImage, centerBitmap);

              /*
              We only show the slideshow once - when the array index changes to zero we flip a switch and we disable the showing of the slide show
               */
              if (i == 0) {
                  // Trace with 3 images: frames show i = 1, 2, 0. At 0, Play becomes visible again
                  // and the loop ends after this last post.
                  remoteViews.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                  forever = false;
              }
              i++;
              // Wraps i back to 0 so the last frame is always the first image.
              if (i == imagePaths.size()) {
                  i = 0;
              }



             Notification.Builder builder = new Notification.Builder(context);
              builder.setContentTitle(title)
                      .setContentText(message)
                      .setSmallIcon(R.drawable.pn_status_icon)
                      .setTicker(title)
                      .setAutoCancel(true);
             builder = applyChannel(builder);
              notification = builder.build();

              notification.bigContentView = remoteViews;
              mNotificationManager.notify(notificationId, notification);
         }
    }

    /**
     * Copies a button snapshot into the singleton only when its notificationId differs from the
     * current one. A snapshot with the same id is ignored, and the live fields, including index,
     * are used as they stand. Bitmaps are dropped on a copy because the snapshot carries only
     * paths.
     */
    private void applyState(PlayImageState st)
    {
        if (st != null) {
            if (notificationId != st.notificationId) {
                this.notificationId = st.notificationId;
                this.title = st.title;
                this.message = st.message;
                this.imagePaths = st.imagePaths;
                this.bitmaps = null;
                this.targetUrl = st.targetUrl;
                this.goLink = st.goLink;
                this.index = st.index;
            }
        }
    }
    /**
     * All buttons are hidden first, then shown by media type. With more than one image, "gif"
     * shows only Play. Any other type shows Go when goLink is set, and "slide_show" or "banner"
     * also show Next and Back. With one image, only "banner" with a goLink shows Go. Any
     * exception, including one from a null mediaType, leaves all four hidden.
     */
    private void updateButtonVisibility(RemoteViews remoteView) {
        if (remoteView != null) {
            try {
                hideButtons(remoteView);

                if (!mediaType.isEmpty()) {
                    if (getImageCount() > 1) {
                        if (mediaType.compareTo("gif") == 0) {
                            remoteView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                        } else {
                            if (getGoLink() != null)
                                remoteView.setViewVisibility(R.id.btnGo, View.VISIBLE);

                            if (mediaType.compareTo("slide_show") == 0 || mediaType.compareTo("banner") == 0) {
                                remoteView.setViewVisibility(R.id.btnNext, View.VISIBLE);
                                remoteView.setViewVisibility(R.id.btnBack, View.VISIBLE);
                            }
                        }
                    } else {
                        if (mediaType.compareTo("banner") == 0 && getGoLink() != null)
                            remoteView.setViewVisibility(R.id.btnGo, View.VISIBLE);
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * On Android O and later, a notification needs a channel. This creates or refreshes a
     * low-importance channel with vibration off and attaches its id. Older versions return the
     * builder unchanged.
     */
    private Notification.Builder applyChannel(Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
         NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The app name is used for both the channel name and its description, with a fixed
            // fallback when the resource is empty.
            CharSequence name = context.getString(R.string.app_name);
            if (isEmptyOrNull(name.toString())) {
                name = "Dungeon Hunter 5";
            }
            String description = context.getString(R.string.app_name);
            if (isEmptyOrNull(description)) {
                description = "Dungeon Hunter 5";
            }

            // Same id on every call, so all image cards share one quiet channel.
            String CHANNEL_ID = "com.solsatra.android.ANMP.Gloft5DHM" + "_silent";
            int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L});
            mNotificationManager.createNotificationChannel(mChannel);

            builder.setChannelId(CHANNEL_ID);
        }
        return  builder;
    }
    /**
     * Go button (key 4); dispatchAction maps key 4 to launchApp.
     */
    private PendingIntent createGoIntent(int controlButtonKey ) {

        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.setAction("Go.ACTION");
        Bundle b=new Bundle();  //ControlKey is just an integer
        b.putInt("ButtonControlKey", controlButtonKey);
        b.putParcelable("SET_UP_EVENTKEY", state);


        intent.putExtras(b);

        // The four button intents share this request code but differ in action, so Android keeps
        // them as separate PendingIntents. FLAG_UPDATE_CURRENT replaces their extras with the
        // newest snapshot each time the card is rebuilt.
        return PendingIntent.getBroadcast(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
    /**
     * Back button (key 3); dispatchAction maps key 3 to showPrevious.
     */
    private PendingIntent createBackIntent(int controlButtonKey ) {

        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.setAction("BackImage.ACTION");
        Bundle b=new Bundle();  //ControlKey is just an integer
        b.putInt("ButtonControlKey", controlButtonKey);
        b.putParcelable("SET_UP_EVENTKEY", state);

        intent.putExtras(b);

        return PendingIntent.getBroadcast(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
    /**
     * Next button (key 2); dispatchAction maps key 2 to showNext.
     */
    private PendingIntent createNextIntent(int controlButtonKey ) {

        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.setAction("NextImage.ACTION");
        Bundle b=new Bundle();  //ControlKey is just an integer
        b.putInt("ButtonControlKey", controlButtonKey); // an int
        b.putParcelable("SET_UP_EVENTKEY", state);

        intent.putExtras(b);

        return PendingIntent.getBroadcast(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
    /**
     * Play button (key 1); dispatchAction maps key 1 to startSlideShow.
     */
    private PendingIntent createPlayIntent(int controlButtonKey ) {

        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.setAction("PlayImage.ACTION");
        Bundle b=new Bundle();  //ControlKey is just an integer
        b.putInt("ButtonControlKey", controlButtonKey); // an int
        b.putParcelable("SET_UP_EVENTKEY", state);

        intent.putExtras(b);

         return PendingIntent.getBroadcast(
                 context,
                 notificationId,
                 intent,
                 PendingIntent.FLAG_UPDATE_CURRENT
         );
    }

    /**
     * Passes the imagePaths list itself, not a copy, so within this process the snapshot sees
     * later changes such as reset() clearing it; the list is copied only when the snapshot is
     * written to a Parcel.
     */
    private PlayImageState buildState() {
        return new PlayImageState(imagePaths, title, message, notificationId, targetUrl, goLink, index);
    }
    /**
     * Double-checked lazy singleton: the first context passed is kept for good, and later contexts
     * are ignored.
     */
    public static PlayImage with(Context context) {
        if (instance == null) {
            synchronized (PlayImage.class) {
                if (instance == null) {
                    instance = new PlayImage(context);
                }
            }
        }
        return instance;
    }

    public int getImageCount() {
        if (imagePaths != null) {
            return imagePaths.size();
        }
        return 0;
    }

    /**
     * Null paths are skipped; the list is created on the first non-null path.
     */
    public PlayImage addImage(String imagePath) {
        if(imagePath != null) {
            if(imagePaths == null) {
                imagePaths = new ArrayList<>();
            }
            this.imagePaths.add(imagePath);
        }
        return this;
    }

    public void setTargetUrl(String targetUrl) {
        if(targetUrl != null) {
            this.targetUrl = targetUrl;
        }
    }
    public String getGoLink() {
        return goLink;
    }
    /**
     * Null or empty links are ignored, so a set link can only be cleared by reset().
     */
    public void setGoLink(String goLink) {
        if(goLink != null && !goLink.isEmpty()) {
            this.goLink = goLink;
        }
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * A notification given here is reused by show() instead of building a new one.
     */
    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void setTitle(String title) {
        if(title != null) {
            this.title = title;
        }
    }

    public void setMessage(String message) {
        if(message != null) {
            this.message = message;
        }
    }

    /**
     * Mirrors showNext but does not wrap: moving back from the first image stays on it.
     */
    private void showPrevious() {
          state = buildState();
         NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.image_pn_layout);
          // header icon and texts
          remoteViews.setImageViewResource(R.id.pn_icon, R.drawable.icon);
          remoteViews.setTextViewText(R.id.pn_title, title);
          remoteViews.setTextViewText(R.id.pn_message, message);
          updateButtonVisibility(remoteViews);
          remoteViews.setOnClickPendingIntent(R.id.btnPlay, createPlayIntent(1));
          remoteViews.setOnClickPendingIntent(R.id.btnNext, createNextIntent(2));
          remoteViews.setOnClickPendingIntent(R.id.btnBack, createBackIntent(3));
          remoteViews.setOnClickPendingIntent(R.id.btnGo, createGoIntent(4));
        // step back one image, stopping at the first one
        if (--index >= imagePaths.size() || index <= 0) {
            // From index 1, --index gives 0, which is kept; from 0 it gives -1, which is pulled
            // back to 0.
            index = 0;
        }

        String imagePath =  imagePaths.get(index);
         //sets the center image
         Bitmap centerBitmap = null;
          if(bitmaps != null)
          centerBitmap = bitmaps.get(index);
          else
          centerBitmap = PNImageHelper.LoadBitmapImageFromStorage(context, imagePath);
          remoteViews.setImageViewBitmap(R.id.centerImage, centerBitmap);

          Notification.Builder builder = new Notification.Builder(context);
         builder.setContentTitle(title)
                 .setContentText(message)
                 .setSmallIcon(R.drawable.pn_status_icon)
                 .setTicker(title)
                 .setAutoCancel(true);
         builder = applyChannel(builder);
         notification = builder.build();

        notification.bigContentView = remoteViews;

            mNotificationManager.notify(notificationId, notification);
    }
    /**
     * Opens the app with the snapshot's target URL and link plus the current index, then removes
     * the card.
     */
    private void launchApp() {
          state = buildState();
         NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = SimplifiedAndroidUtils.getLaunchIntent(this.context, this.message, state.targetUrl, state.goLink, null);
        intent.putExtra("promodata", state.goLink);
        intent.putExtra("index", state.index);
        intent.putExtra("pn_group_ID", 100);
        SimplifiedAndroidUtils.LaunchAppFromPN(this.context, intent);
          // Cancelled by the same id it was posted under.
          mNotificationManager.cancel(notificationId);
    }
    /**
     * Decodes every path into memory in list order, so bitmaps.get(i) matches imagePaths.get(i).
     */
    public PlayImage loadBitmaps() {
        if(imagePaths != null) {
            if(bitmaps != null) {
                bitmaps.clear();
            }
            bitmaps = new ArrayList<>();
            for(int i =0; i < imagePaths.size(); i++) {
                bitmaps.add(PNImageHelper.LoadBitmapImageFromStorage(context, imagePaths.get(i)));
            }
        }
        return this;
    }
    /**
     * Clears content fields but keeps notificationId, so a later applyState with that same id
     * still leaves the fields unchanged.
     */
    public PlayImage reset() {
        if(imagePaths != null) {
            imagePaths.clear();
        }
        if(bitmaps != null) {
            bitmaps.clear();
        }
        state = null;
        notification = null;
        targetUrl = null;
        title = null;
        message = null;
        goLink = null;
        index = 0;
        return this;
    }

     /**
      * Public so callers can hide all four buttons on any RemoteViews; failures are swallowed.
      */
     public void hideButtons(RemoteViews remoteView) {
         if (remoteView != null) {
             try {
                 remoteView.setViewVisibility(R.id.btnNext, View.INVISIBLE);
                 remoteView.setViewVisibility(R.id.btnBack, View.INVISIBLE);
                 remoteView.setViewVisibility(R.id.btnPlay, View.INVISIBLE);
                 remoteView.setViewVisibility(R.id.btnGo, View.INVISIBLE);
             }
             catch (Exception e) {

             }
         }
     }
    /**
     * Event numbers match the button keys put into the intents (1 Play, 2 Next, 3 Back, 4 Go); any
     * other value only applies the state.
     */
    public void dispatchAction(int eventType, PlayImageState st)
    {
        applyState(st);
        switch (eventType) {
            case 1:
                startSlideShow();
                break;
            case 2:
                showNext();
                break;
            case 3:
                showPrevious();
                break;
            case 4:
                launchApp();
                break;
        }
    }
    /**
     * Zeroes the notification's default sound, vibration and lights only while suppressSound is
     * set, then clears the flag, so a second call does nothing.
     */
    public void restoreDefaults(Notification notification) {
        if (notification != null) {
            if (suppressSound) {
                notification.defaults = 0;
                suppressSound = false;
            }
        }
    }
    /**
     * First post of the card, always starting on image 0. Nothing is posted when there are no
     * images.
     */
    public void show() {
        if(imagePaths == null || imagePaths.size() < 1) {
            return;
        }

        state = buildState();
        // Decodes all images up front so the later Next and Back rebuilds can reuse them while the
        // singleton keeps them.
        loadBitmaps();

        // Built only when setNotification supplied none; a reused notification keeps its own
        // title, icon and channel.
        if (notification == null) {
            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.pn_status_icon)
                    .setTicker(title)
                    .setAutoCancel(true);
            notificationBuilder = applyChannel(notificationBuilder);

            notification = notificationBuilder.build();
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.image_pn_layout);
        updateButtonVisibility(remoteViews);

          //sets the center image
          Bitmap centerBitmap = PNImageHelper.LoadBitmapImageFromStorage(context, imagePaths.get(0));
          // The first image is decoded from storage again rather than taken from the loaded
          // bitmaps.
          remoteViews.setImageViewBitmap(R.id.centerImage, centerBitmap);

        // header icon and texts
        remoteViews.setImageViewResource(R.id.pn_icon, R.drawable.icon);
        remoteViews.setTextViewText(R.id.pn_title, title);
        remoteViews.setTextViewText(R.id.pn_message, message);
        remoteViews.setOnClickPendingIntent(R.id.btnPlay, createPlayIntent(1));
        remoteViews.setOnClickPendingIntent(R.id.btnNext, createNextIntent(2));
        remoteViews.setOnClickPendingIntent(R.id.btnBack, createBackIntent(3));
        remoteViews.setOnClickPendingIntent(R.id.btnGo, createGoIntent(4));

        notification.bigContentView = remoteViews;
        // defaults are cleared again by restoreDefaults once the notification has been posted
        suppressSound = true;
        // send the image card to the service
        mNotificationManager.notify(notificationId, notification);
        // Runs after notify, so it changes only this Notification object, which the Next and Back
        // rebuilds replace with fresh builders.
        restoreDefaults(notification);
    }
}
