// Stand-in for the Android Support Library's NotificationCompat: its Builder hands each call on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

	public static class Builder {

		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			// This stub always wraps android.app.Notification.Builder, which exists only from API
			// 11, while the support library's Builder also builds notifications on older platform
			// levels.
			mBuilder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			mBuilder.setTicker(tickerText);
			return this;
		}

		public Builder setWhen(long when) {
			mBuilder.setWhen(when);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setNumber(int number) {
			mBuilder.setNumber(number);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mBuilder.setLargeIcon(icon);
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			mBuilder.setVibrate(pattern);
			return this;
		}

		public Builder setLights(int argb, int onMs, int offMs) {
			mBuilder.setLights(argb, onMs, offMs);
			return this;
		}

		public Builder setSound(Uri sound) {
			mBuilder.setSound(sound);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}
}
