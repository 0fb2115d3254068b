/*
 * Turns an incoming push intent into a system notification. onHandleIntent checks the extras with
 * PushIntentValidator, parses the "com.batch" JSON payload, skips silent pushes and passes title,
 * message and payload to showNotification. showNotification drops repeated push ids through
 * wasAlreadyShown, which keeps recent ids in ObjectStorage, and drops pushes addressed to another
 * install id. It then picks the title, icon and tap target, derives alert defaults from the stored
 * "push.notiftype" parameter, and builds the notification with whichever builder is available.
 */
package com.batch.android;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.batch.android.core.FixedSizeList;
import com.batch.android.core.Logger;
import com.batch.android.core.ObjectStorage;
import com.batch.android.core.Parameters;
import com.batch.android.core.PushIntentValidator;
import com.batch.android.core.ReflectionHelper;
import com.batch.android.core.WakefulServiceHelper;
import com.batch.android.module.PushModule;

import java.util.EnumSet;

import lib.json.JsonException;
import lib.json.JsonObject;

/**
 * Service that displays the notification of a received push
 *
 */
public class BatchPushService extends IntentService
{
	/**
	 * Key for the payload
	 */
	private static final String		payloadKey				= "com.batch";
	/**
	 * Key for the push id
	 */
	private static final String		pushIdKey				= "i";
	/**
	 * Key for the install id
	 */
	private static final String		installIdKey			= "di";
	/**
	 * Key for the scheme
	 */
	private static final String		schemeKey				= "l";
	/**
	 * Key for the message
	 */
	private static final String		messageKey				= "msg";
	/**
	 * Key for the title
	 */
	private static final String		titleKey				= "title";
	/**
	 * Key for the "isSilent" flag
	 */
	private static final String		silentKey				= "s";
	/**
	 * Key for the already showed ids
	 */
	private static final String		alreadyShownKey			= "push_already_shown";
	/**
	 * Max number of ids we should save
	 */
	private static final int		maxAlreadyShownIds		= 20;

	/**
	 * The name given to IntentService is used for its worker thread.
	 */
	public BatchPushService()
	{
		super("BatchPushService");
	}

	/**
	 * Show notification with the wanted message
	 *
	 * @throws JsonException
	 */
	@SuppressLint("NewApi")
	private void showNotification(Context context, String title, String message, JsonObject payload) throws JsonException
	{
		Notification n;
		PendingIntent intent;

		ApplicationInfo appInfo = context.getApplicationInfo();

		// The push id is optional; without one the duplicate check is skipped. wasAlreadyShown
		// records the id as it checks, so a push that is later rejected for install id, label or
		// icon still counts as shown.
		String pushId = payload.has(pushIdKey) ? payload.getString(pushIdKey) : null;
		if (pushId != null && wasAlreadyShown(pushId))
		{
			Logger.debug("Already received notification[" + pushId + "], abording");
			return;
		}

		// A payload without "di" is shown on any install; with one, it must match this device's
		// stored install id.
		String installId = payload.has(installIdKey) ? payload.getString(installIdKey) : null;
		if (installId != null && !isForThisInstall(installId))
		{
			Logger.debug("Received notification[" + pushId + "] for another install id[" + installId + "], abording");
			return;
		}

		// A null or empty title falls back to the application label; if the label cannot be read,
		// nothing is shown.
		if (title == null || title.length() == 0)
		{
			try
			{
				title = context.getPackageManager().getApplicationLabel(appInfo).toString();
			}
			catch (Exception e)
			{
				Logger.error(false, "Batch.Push : Unable to find label of the application. Did you correctly set your application label in the manifest?");
				return;
			}
		}

		// The manifest icon is used unless PushModule provides a non-zero small icon resource; a
		// resulting 0 means no usable icon, so the push is dropped.
		int icon = appInfo.icon;
		int optIcon = PushModule.getInstance().getSmallIconResourceId();
		if (optIcon != 0)
		{
			icon = optIcon;
		}

		if (icon == 0)
		{
			Logger.error(false, "Batch.Push : Unable to find icon of the application. Did you correctly set your application icon in the manifest?");
			return;
		}

		Bitmap notifLargeIcon = PushModule.getInstance().getLargeIcon();

		Intent i;

		// If no scheme, launching the application
		if (!payload.has(schemeKey))
		{
			i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		else
		{
			try
			{
				// A blank link is turned into an exception so it takes the same fallback as an
				// unparsable one: the app's launch intent.
				String strUrl = payload.getString(schemeKey);
				if (strUrl != null && !strUrl.trim().isEmpty())
				{
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				}
				else
				{
					throw new NullPointerException("Received scheme is empty");
				}
			}
			catch (Exception e)
			{
				Logger.internalError("Error while parsing custom scheme", e);
				i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			}
		}

		// Some additional parameters
		i.putExtra("fromPush", true);
		// These extras let the opened activity tell that it was started from a push, and by which
		// one.
		if (pushId != null)
		{
			i.putExtra("pushId", pushId);
		}

		// Random value in [0, Integer.MAX_VALUE), e.g. 0.5 gives 1073741823, used as both request
		// code and notification id so each push gets its own PendingIntent and does not replace an
		// earlier notification.
		int id = (int) (Math.random() * Integer.MAX_VALUE);

		intent = PendingIntent.getActivity(this, id, i, PendingIntent.FLAG_IMMUTABLE);

		// Sound, vibration and lights come from the stored notification types; -100 means the user
		// turned alerts off.
		int flags = getNotificationFlags(context);
		// -100 means the user settings forbid showing the notification
		if (flags == -100)
		{
			Logger.info(false, "Batch.Push : Not showing notifications since notification type is NONE or does not contains ALERT");
			return;
		}

		// Prefers the androidx builder, then the platform builder from API 11, and only then the
		// old Notification constructor.
		if (ReflectionHelper.isClassAvailable("androidx.core.app.NotificationCompat"))
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

			builder.setDefaults(flags);
			builder.setWhen(System.currentTimeMillis());
			builder.setTicker(message);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setSmallIcon(icon);
			builder.setContentIntent(intent);
			// Updates to the same notification do not alert again, and tapping it removes it.
			builder.setOnlyAlertOnce(true);
			builder.setAutoCancel(true);

			if (notifLargeIcon != null)
			{
				builder.setLargeIcon(notifLargeIcon);
			}

			// The style attaches itself to the builder, so it must be set up before build() for
			// the expanded view to show the full message.
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
			bigTextStyle.bigText(message);

			n = builder.build();
		}
		else if (Build.VERSION.SDK_INT >= 11)
		{
			Notification.Builder builder = new Notification.Builder(getApplicationContext());

			builder.setWhen(System.currentTimeMillis());
			builder.setDefaults(flags);
			builder.setTicker(message);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setSmallIcon(icon);
			builder.setContentIntent(intent);
			builder.setOnlyAlertOnce(true);
			builder.setAutoCancel(true);

			if (notifLargeIcon != null)
			{
				builder.setLargeIcon(notifLargeIcon);
			}

			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(
				builder);
			bigTextStyle.bigText(message);

			n = builder.build();
		}
		else
		{
			Logger.warning(false, "Batch.Push : Android support library is not available, fallback on deprecated notifications. More info at : https://batch.com/");
			// Without any builder, we use the deprecated constructor
			n = new Notification(icon, message, System.currentTimeMillis());
			n.setLatestEventInfo(context, title, message, intent);
		}

		// The notification is posted under the same random id used for its PendingIntent.
		if (ReflectionHelper.isClassAvailable("androidx.core.app.NotificationManagerCompat"))
		{
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

			notificationManager.notify(id, n);
		}
		else
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(id, n);
		}
	}

	/**
	 * Check if the install id is the right one
	 */
	private boolean isForThisInstall(String installId)
	{
		// Compares against the install id this device currently holds.
		BatchInstallID installIdManager = new BatchInstallID(getApplicationContext());

		return installId.equals(installIdManager.get());
	}

	/*
	 * Handles a received push: the intent carries a title and a message, and the
	 * "com.batch" extra holds the payload with the following keys:
	 *
	 * * s Silent flag. If true, the notification is not shown
	 * * i Push id
	 * * di Install id the push is meant for
	 * * l Custom deep link
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Every path, including invalid, silent or failing intents, reaches the finally block so
		// the wakeful intent is always completed.
		try
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null && !bundle.isEmpty())
			{
				if (PushIntentValidator.isValid(getApplicationContext(), intent))
				{
					String payload = bundle.getString(payloadKey);
					if (payload != null)
					{
						// A malformed payload throws here and is only logged by the catch below.
						JsonObject payloadJSON = new JsonObject(payload);

						String message = intent.getStringExtra(messageKey);
						String title = intent.getStringExtra(titleKey);

						// A push without a message is ignored; the title may be missing.
						if (message != null)
						{
							// We show the notification unless it's flagged as silent
							if (!payloadJSON.has(silentKey) || !payloadJSON.getBoolean(silentKey))
							{
								showNotification(this, title, message, payloadJSON);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.internalError("Error while handing notification", e);
		}
		finally
		{
			WakefulServiceHelper.completeWakefulIntent(intent);
		}
	}

	/**
	 * Get the notification flags from the user settings
	 */
	private int getNotificationFlags(Context context)
	{
		// With no stored setting, or one that cannot be parsed, all defaults are used. Example:
		// types {ALERT, SOUND} give DEFAULT_SOUND; {ALERT} alone gives 0, a notification with no
		// sound, vibration or lights; any set without ALERT gives -100.
		String typeStr = Parameters.getInstance(context).get("push.notiftype");
		if (typeStr != null)
		{
			try
			{
				int typeInt = Integer.parseInt(typeStr);

				EnumSet<PushNotificationType> types = PushNotificationType.fromValue(typeInt);

				if ((types.size() == 1 && types.contains(PushNotificationType.NONE)) || !types.contains(PushNotificationType.ALERT))
				{
					return -100;
				}

				int computedFlags = 0;

				if (types.contains(PushNotificationType.VIBRATE))
				{
					computedFlags = computedFlags | Notification.DEFAULT_VIBRATE;
				}
				if (types.contains(PushNotificationType.SOUND))
				{
					computedFlags = computedFlags | Notification.DEFAULT_SOUND;
				}

				if (types.contains(PushNotificationType.LIGHTS))
				{
					computedFlags = computedFlags | Notification.DEFAULT_LIGHTS;
				}

				return computedFlags;
			}
			catch (Exception e)
			{
				Logger.internalError("Error while reading notification types. Fallback on ALL", e);
			}
		}

		return Notification.DEFAULT_ALL;
	}

	/**
	 * Check if the push id was already shown
	 *
	 * @return true if it was shown
	 */
	private boolean wasAlreadyShown(String id)
	{
		// A read failure or wrong stored type is logged and treated as an empty history, so the
		// push is shown.
		FixedSizeList<String> alreadyShown = null;
		try
		{
			Object toCast = ObjectStorage.getInstance(getApplicationContext()).read(alreadyShownKey);
			if (toCast != null)
			{
				alreadyShown = (FixedSizeList<String>) toCast;
			}
		}
		catch (Exception e)
		{
			Logger.internalError("Error while reading stored ids", e);
		}

		if (alreadyShown == null)
		{
			// A new history is created with room for maxAlreadyShownIds ids.
			alreadyShown = new FixedSizeList<>(maxAlreadyShownIds);
		}

		if (alreadyShown.contains(id))
		{
			return true;
		}
		else
		{
			// The id is stored before returning, so a second delivery of the same push id is
			// detected.
			alreadyShown.add(id);

			// A failed save is only logged; this push is still shown, but a later copy may not be
			// recognised as a repeat.
			boolean saved = ObjectStorage.getInstance(getApplicationContext()).persist(alreadyShownKey, alreadyShown);
			if (!saved)
			{
				Logger.internalError("Error while saving already shown push ids");
			}

			return false;
		}
	}
}
