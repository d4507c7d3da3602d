/*
 * Carries the card's content and position across a broadcast so a button press can rebuild the
 * same card. Each PlayImage button intent holds one as an extra, and dispatchAction hands it back
 * to applyState. Fields are written to and read from the Parcel in one fixed order.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PushNotification.PlayImage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlayImageState implements Parcelable {
        // This is what we want to retain
        public ArrayList<String> imagePaths;

        public String title;
        public String targetUrl;
        public String message;
        public String goLink;
        public int notificationId;
        public int index;

        /**
         * Stores the given list reference as is; only parcelling makes a separate copy.
         */
        public PlayImageState(ArrayList<String> imagePaths, String title, String message, int notificationId, String targetUrl, String goLink, int index) {
            this.imagePaths = imagePaths;
            this.title = title;
            this.message= message;
            this.notificationId = notificationId;
            this.targetUrl = targetUrl;
            this.goLink = goLink;
            this.index = index;
        }

        /**
         * A leading byte records whether the list exists, because a null list cannot be written as
         * a string list: 0 means null and 1 means the list follows.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (imagePaths == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeStringList(imagePaths);
            }
            dest.writeString(title);
            dest.writeString(message);
            dest.writeInt(notificationId);
            dest.writeString(targetUrl);
            dest.writeString(goLink);
            dest.writeInt(index);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by Parcelable so Android can rebuild the object from the intent extras.
         */
        public static final Creator<PlayImageState> CREATOR = new Creator<PlayImageState>() {
            @Override
            public PlayImageState createFromParcel(Parcel source) {
                return new PlayImageState(source);
            }

            @Override
            public PlayImageState[] newArray(int size) {
                return new PlayImageState[size];
            }
        };

        /**
         * Must read in exactly the order writeToParcel writes: flag and list, title, message, id,
         * target URL, link, index.
         */
        protected PlayImageState(Parcel in) {
            if (in.readByte() == 0x01) {
                imagePaths = new ArrayList<String>();
                in.readStringList(imagePaths);
            } else {
                // A 0 flag restores null rather than an empty list, so getImageCount-style checks
                // still see no images.
                imagePaths = null;
            }
            title = in.readString();
            message = in.readString();
            notificationId = in.readInt();
            targetUrl = in.readString();
            goLink = in.readString();
            index = in.readInt();
        }
    }
