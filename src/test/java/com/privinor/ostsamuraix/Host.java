/*
 * Stands in for the Android system in Robolectric tests: it keeps one instance per service class
 * in static maps, hands start intents to them the way the system would, and after each delivery
 * destroys a service that stopped itself, so the next start creates a fresh one. install must run
 * first in each test, since it resets the services and registers AudioService's binder; settle
 * then drives the main looper and the start queue until both are empty.
 */
package com.privinor.ostsamuraix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The host's part of Android that Robolectric leaves out: it creates the services the app binds or
 * starts, delivers their start intents as Android would, and gives MediaPlayer a length for every
 * data source. Used by the start (LaunchApp) and by the tests.
 */
public final class Host
{
	/** The length that MediaPlayer gives every track, in ms (the shipped tones last 2 s). */
	public static final int TRACK_LENGTH = 2000;

	/** The running services, by class. */
	private static final HashMap<Class<?>, Service> services = new HashMap<>();

	/** The last start ID handed to any service. */
	private static int startId;

	/** The last start ID handed to each service. */
	private static final HashMap<Class<?>, Integer> startIds = new HashMap<>();

	private Host()
	{
	}

	/** Sets the host up: AudioService, which the screen binds, is created and its binder handed
	 * to every bind; each MediaPlayer data source lasts TRACK_LENGTH ms. */
	public static void install()
	{
		services.clear();
		// MediaInfo(TRACK_LENGTH, 0): every source lasts TRACK_LENGTH ms and prepares with no
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
			{
				return new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH, 0);
			}
		});
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(application, AudioService.class);
		Service service = service(AudioService.class);
		// Any bindService for AudioService's component receives this one binder, so screen and
		// tests share the instance Host.service returns.
		shadowOf(application).setComponentNameAndServiceForBindService(
			intent.getComponent(), service.onBind(intent));
	}

	/** Returns the running service of the class, creating it if needed. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> serviceClass)
	{
		T service = (T)services.get(serviceClass);
		if (service == null)
		{
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return service;
	}

	/** Launches the app's launcher activity from the manifest's MAIN/LAUNCHER intent and lets it
	 * settle. */
	@SuppressWarnings("unchecked")
	public static <T extends android.app.Activity> ActivityController<T> launch() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = application.getPackageManager()
			.getLaunchIntentForPackage(application.getPackageName());
		Class<T> activityClass = (Class<T>)Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		settle();
		return controller;
	}

	/** Runs the main looper and delivers every started service's intent until none is left. */
	public static void settle() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Delivering may post work or start further services, so the looper is idled after each
		// and the queue re-read until it is empty.
		while ((intent = shadowOf(application).getNextStartedService()) != null)
		{
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Hands a start intent to its service as Android does: onStartCommand, and for an
	 * IntentService its onHandleIntent on the service's own thread. A service that stopped
	 * itself is destroyed, and the next start creates a new one. */
	public static void deliver(Intent intent) throws Exception
	{
		ComponentName component = intent.getComponent();
		@SuppressWarnings("unchecked")
		Class<? extends Service> serviceClass
			= (Class<? extends Service>)Class.forName(component.getClassName());
		// A service that stopped itself during an earlier start is destroyed first, so this intent
		// goes to a fresh instance.
		destroyIfStopped(serviceClass);
		Service service = service(serviceClass);
		// IDs rise across all services; the per-class record lets stopSelf(id) be matched against
		// that class's latest start.
		int id = ++ startId;
		startIds.put(serviceClass, id);
		service.onStartCommand(intent, 0, id);
		if (service instanceof IntentService)
		{
			// The IntentService's worker looper is private; idling it runs onHandleIntent now,
			// before deliver returns.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			shadowOf((Looper)field.get(service)).idle();
		}
		destroyIfStopped(serviceClass);
	}

	/** Destroys the service if it stopped itself: stopSelf(), or stopSelf(id) with its last start
	 * ID. */
	private static void destroyIfStopped(Class<? extends Service> serviceClass)
	{
		Service service = services.get(serviceClass);
		if (service != null && shadowOf(service).isStoppedBySelf())
		{
			int stopId = shadowOf(service).getStopSelfId();
			// An ID of 0 is taken as a plain stopSelf() and always destroys; otherwise it must be
			// the class's latest start, e.g. after starts 3 and 4, stopSelf(3) keeps the service
			// running.
			if (stopId == 0 || stopId == startIds.get(serviceClass))
			{
				service.onDestroy();
				services.remove(serviceClass);
			}
		}
	}
}
