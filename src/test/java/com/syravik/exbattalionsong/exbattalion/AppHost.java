/*
 * Tests use this class as a service host. start creates one controller per service class on first
 * use and delivers each intent as a new start command. runUntilIdle then loops until a whole pass
 * finds no work: in each pass it drains the services the app started or stopped, idles every
 * IntentService worker looper and the main looper, waits for counted AsyncTasks, and destroys
 * services that stopped themselves. The constructor resets shared statics and registers a receiver
 * that appends each listed local broadcast to broadcasts. Tests therefore call start, then
 * runUntilIdle, then inspect broadcasts, and run drives the same cycle from a file of intent
 * lines.
 */
package com.syravik.exbattalionsong.exbattalion;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Host runner: does Android's part for the app's services under Robolectric. It starts each
 * service that an intent names, once, keeps it until it stops and hands it every intent, as well
 * as those that the app starts or stops itself; it runs the main looper, the IntentServices' worker threads
 * and AsyncTasks until the app is idle, and records and prints the app's local broadcasts.
 * Not part of the plain test run: mvn -q test -Dtest=AppHost -Dam=FILE, FILE holding one
 * `am startservice` intent a line (-n, -a, --es, --ez, --ei, --el). The tests use its host part.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	static final String PACKAGE = "com.syravik.exbattalionsong.exbattalion";
	/**
	 * Actions the receiver listens for; a broadcast whose action is not listed here is never
	 * recorded.
	 */
	private static final String[] BROADCASTS = {
		PACKAGE + ".AudioCache.broadcast.DOWNLOADING",
		PACKAGE + ".AudioCache.broadcast.DOWNLOADED",
		PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE",
		PACKAGE + ".AudioCache.broadcast.STATUS_CHANGE",
		PACKAGE + ".AudioCache.broadcast.DELETED",
		PACKAGE + ".AudioCache.broadcast.ERROR",
		PACKAGE + ".AudioCache.broadcast.SAVED",
		PACKAGE + ".AudioCache.broadcast.LOADED",
		PACKAGE + ".AudioCache.broadcast.CANCELLED",
		PlaylistManager.BROADCAST_LOADED,
		PlaylistManager.BROADCAST_NOT_LOADED,
		PlaylistManager.BROADCAST_EXPANDED,
		PlaylistManager.BROADCAST_SAVED,
		PlaylistManager.BROADCAST_ERROR,
	};
	/**
	 * Bounds one runUntilIdle call, so an app that keeps posting work fails the test instead of
	 * hanging it.
	 */
	private static final long TIMEOUT_MILLIS = 60000;
	
	final Application app = RuntimeEnvironment.getApplication();
	/** The app's broadcasts, in the order they were delivered. */
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Set only by run, so the tests record broadcasts without printing them.
	 */
	boolean print;
	/**
	 * Services alive now, keyed by class name with at most one per class; the linked map keeps
	 * them in start order for idling and destroying.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	/**
	 * Number of AsyncTasks handed to the pool and not yet finished; runUntilIdle keeps looping
	 * while it is above zero.
	 */
	private final AtomicInteger backgroundTasks = new AtomicInteger();
	/**
	 * Incremented before each start command, so every delivered intent gets a distinct start id
	 * starting at 1.
	 */
	private int startId;
	
	public AppHost() {
		// a fresh process: the sandbox keeps statics from one test to the next
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Clearing the static cache maps means each test's AudioCacheService starts without maps
		// that an earlier test loaded.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// Code that checks Environment's storage state sees it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every AsyncTask goes through this executor. The counter rises before the task is queued
		// and falls in finally, so a task that throws still never leaves runUntilIdle waiting.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			backgroundTasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					backgroundTasks.decrementAndGet();
				}
			});
		});
		IntentFilter filter = new IntentFilter();
		for (String action : BROADCASTS) {
			filter.addAction(action);
		}
		// An intent matches only if the filter holds all of its categories, so this lets through
		// broadcasts that carry CATEGORY_DEFAULT; intents without categories match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if (print) {
					System.out.println(describe(intent));
				}
			}
		}, filter);
	}
	
	/**
	 * Builds one line from an intent: the package prefix is removed from the action and from each
	 * extra key, and keys are sorted so the output is stable. Example: the SAVED action with extra
	 * PACKAGE + ".extra.FILENAME" = "a.map" gives "AudioCache.broadcast.SAVED
	 * extra.FILENAME=a.map".
	 */
	static String describe(Intent intent) {
		StringBuilder line = new StringBuilder(intent.getAction().replace(PACKAGE + ".", ""));
		if (intent.getExtras() != null) {
			for (String key : new TreeSet<>(intent.getExtras().keySet())) {
				line.append(' ').append(key.replace(PACKAGE + ".", "")).append('=')
					.append(intent.getExtras().get(key));
			}
		}
		return line.toString();
	}
	
	/** The first recorded broadcast of that action, or null. */
	Intent broadcast(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(action)) {
				return intent;
			}
		}
		return null;
	}
	
	/**
	 * Creates the intent's service when it doesn't run yet, then hands it the intent.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent) {
		// Services are keyed by class name, so the intent must name a component.
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				// create runs onCreate once here; later intents for the same class reuse this
				// instance until it is stopped.
				controller = Robolectric.buildService(
					(Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("no service " + name, e);
			}
			running.put(name, controller);
		}
		// Each intent reaches onStartCommand with flags 0 and a fresh start id.
		controller.withIntent(intent).startCommand(0, ++startId);
		// The cast is unchecked: the caller's type argument must match the named class, or a
		// ClassCastException follows at the call site.
		return (T) controller.get();
	}
	
	/**
	 * Runs the app until nothing is left to do: the services it starts, their worker threads,
	 * AsyncTasks and the main looper; then destroys the services that stopped themselves.
	 */
	void runUntilIdle() throws InterruptedException {
		final long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
		// Any work found sets busy, so the loop ends only after a full pass in which nothing
		// happened.
		boolean busy = true;
		while (busy) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the app is not idle after " + TIMEOUT_MILLIS + " ms");
			}
			busy = false;
			Intent started;
			// Robolectric's shadow queues the app's startService calls instead of running them;
			// each one is handed to start here, which may create the service.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				start(started);
				busy = true;
			}
			Intent stopped;
			// A stopped service is destroyed and forgotten, so a later startService builds a new
			// instance; a stop for a service that is not running is ignored.
			while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> controller = running.remove(stopped.getComponent().getClassName());
				if (controller != null) {
					controller.destroy();
				}
			}
			// Each IntentService's worker looper, read from its mServiceLooper field, is idled
			// here so that the intents it queued are handled in this pass.
			for (ServiceController<? extends Service> controller : running.values()) {
				if (controller.get() instanceof IntentService) {
					Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
					shadowOf(worker).idle();
				}
			}
			// Posted main-thread work, such as local broadcast delivery and AsyncTask results,
			// runs only when the paused main looper is idled.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			// A running AsyncTask may still post to the main looper, so the loop sleeps briefly
			// and takes another pass instead of ending.
			if (backgroundTasks.get() > 0) {
				Thread.sleep(5);
				busy = true;
			}
			// Services that called stopSelf are destroyed after their queued work has run; removal
			// goes through the iterator because the map is being walked.
			for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
				ServiceController<? extends Service> controller = it.next();
				if (shadowOf(controller.get()).isStoppedBySelf()) {
					controller.destroy();
					it.remove();
					busy = true;
				}
			}
		}
	}
	
	/**
	 * One `am startservice` line: -n component, -a action, --es / --ez / --ei / --el key value.
	 */
	Intent parse(String line) {
		Intent intent = new Intent();
		// Words split on runs of whitespace, so option values cannot contain spaces. Each option
		// takes its values with ++i, so a missing value throws ArrayIndexOutOfBoundsException.
		String[] words = line.trim().split("\\s+");
		for (int i = 0; i < words.length; i++) {
			switch (words[i]) {
				case "-n":
					String name = words[++i];
					// The text after the slash is kept, and a leading dot is resolved against
					// PACKAGE. Example: "x/.AudioCacheService" becomes PACKAGE +
					// ".AudioCacheService"; a name without a slash is kept whole because indexOf
					// returns -1.
					name = name.substring(name.indexOf('/') + 1);
					intent.setClassName(app, name.startsWith(".") ? PACKAGE + name : name);
					break;
				case "-a":
					intent.setAction(words[++i]);
					break;
				case "--es":
					intent.putExtra(words[++i], words[++i]);
					break;
				case "--ez":
					intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
					break;
				case "--ei":
					intent.putExtra(words[++i], Integer.parseInt(words[++i]));
					break;
				case "--el":
					intent.putExtra(words[++i], Long.parseLong(words[++i]));
					break;
				default:
					throw new IllegalArgumentException("unknown option " + words[i]);
			}
		}
		return intent;
	}
	
	@Test
	public void run() throws Exception {
		// The file name comes from the am system property; without it the test fails at once.
		final String file = System.getProperty("am");
		assertNotNull("name the intents file: -Dam=FILE", file);
		print = true;
		for (String line : Files.readAllLines(Paths.get(file))) {
			// Blank lines and lines starting with # are skipped. Every other line is echoed,
			// started and run until idle before the next line is read, so each intent sees the
			// effects of the ones before it.
			if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
				System.out.println("> " + line.trim());
				start(parse(line));
				runUntilIdle();
			}
		}
	}
}
