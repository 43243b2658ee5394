/*
 * Drives the YourApp activity under Robolectric and checks what it hands the native engine, read
 * back as log messages under the tag meJNICore, along with its GL, touch, sound, quit-dialog,
 * web-link and download behaviour. Each test starts from launch(), which builds a fully set-up
 * activity, saves the launch-time engine calls in launchCalls and then clears the log, so
 * engineCalls() inside a test sees only what happened after launch. Helpers build touch and
 * back-key input, press dialog buttons and drain the main looper, while reflection reads private
 * sound fields so tests can inspect their state.
 */
package com.selvetra.meAndroidPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.sun.net.httpserver.HttpServer;
import com.teldaria.teldaria.YourApp;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class MeAndroidPlayerActivityTest
{
	ActivityController<YourApp> controller;
	YourApp app;
	List<String> launchCalls;

	@Before
	public void launch()
	{
		// Every media source reports a 1000 ms duration and no preparation delay, so players
		// created for sounds can be prepared and started at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(YourApp.class).setup();
		app = controller.get();
		// Taken before the log is cleared below, so the launch test compares against this copy
		// rather than the emptied log.
		launchCalls = engineCalls();
		ShadowLog.clear();
	}

	/** What the engine stand-in was handed, as its log tells. */
	static List<String> engineCalls()
	{
		List<String> calls = new ArrayList<String>();
		// Messages keep their logging order, which the ordered list assertions depend on.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("meJNICore"))
			calls.add(item.msg);
		return calls;
	}

	/**
	 * Reads a possibly private field declared on the owner's exact runtime class; getDeclaredField
	 * does not search superclasses, so an inherited field throws NoSuchFieldException.
	 */
	static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Builds one event with a pointer for each id, all at height y and at x equal to 100 times (id
	 * + 1), so id 0 sits at 100 and id 2 at 300; index names the pointer an ACTION_POINTER_DOWN or
	 * ACTION_POINTER_UP refers to.
	 */
	void touch(int action, int index, float y, int... ids)
	{
		PointerProperties[] properties = new PointerProperties[ids.length];
		PointerCoords[] coords = new PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			properties[i] = new PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new PointerCoords();
			coords[i].x = 100 * (ids[i] + 1);
			coords[i].y = y;
		}
		// The pointer index is shifted into the action's index bits; for example ACTION_POINTER_UP
		// with index 1 over ids 0, 1, 2 lifts id 1.
		app.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted, such as dismissing the dialog or quitting, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	AlertDialog pressBack()
	{
		// A full down and up pair is sent, as a real key press would give.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit?", shadowOf(dialog).getMessage());
		return dialog;
	}

	@Test
	public void launchHandsTheEngineThePackageAndItsApk()
	{
		// The package name must reach the engine before init, which receives the APK path.
		assertEquals(List.of("PlayerSetPackageName(com.teldaria.teldaria)", "PlayerInit(" + app.getApplicationInfo().sourceDir + ")"), launchCalls);
	}

	@Test
	public void glCallbacksReachTheEngine()
	{
		List<String> gl = new ArrayList<String>();
		// Records each GL10 call as its name plus bracketed arguments, for example glViewport[0,
		// 0, 640, 480], and returns null.
		GL10 recorder = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) ->
		{
			gl.add(method.getName() + Arrays.toString(args));
			return null;
		});
		meRenderer renderer = ((MeAndroidPlayerActivity) app).surface.renderer;
		renderer.onSurfaceCreated(recorder, null);
		renderer.onSurfaceChanged(recorder, 640, 480);
		renderer.onDrawFrame(recorder);
		assertTrue(gl.contains("glEnable[" + GL10.GL_DEPTH_TEST + "]"));
		assertTrue(gl.contains("glViewport[0, 0, 640, 480]"));
		// One engine call per callback: restore on creation, the frame-buffer size on change,
		// update on each frame.
		assertEquals(List.of("PlayerRestore()", "meFrameBufferSize(640, 480)", "PlayerUpdate()"), engineCalls());
	}

	@Test
	public void everyFingerIsLiftedWithItsPositionAndTouchId()
	{
		// Three sequences: the first finger lifts before the others, a middle finger lifts, and
		// fingers start at id 1; engine touch ids are pointer ids plus one, and each lift carries
		// its own event's coordinates.
		touch(MotionEvent.ACTION_DOWN, 0, 50, 0);
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, 50, 0, 1);
		touch(MotionEvent.ACTION_POINTER_DOWN, 2, 50, 0, 1, 2);
		touch(MotionEvent.ACTION_POINTER_UP, 0, 50, 0, 1, 2);
		touch(MotionEvent.ACTION_MOVE, 0, 60, 1, 2);
		touch(MotionEvent.ACTION_POINTER_UP, 0, 60, 1, 2);
		touch(MotionEvent.ACTION_UP, 0, 60, 2);
		touch(MotionEvent.ACTION_DOWN, 0, 50, 0);
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, 50, 0, 1);
		touch(MotionEvent.ACTION_POINTER_DOWN, 2, 50, 0, 1, 2);
		touch(MotionEvent.ACTION_POINTER_UP, 1, 50, 0, 1, 2);
		touch(MotionEvent.ACTION_POINTER_UP, 1, 50, 0, 2);
		touch(MotionEvent.ACTION_UP, 0, 50, 0);
		touch(MotionEvent.ACTION_DOWN, 0, 70, 1);
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, 70, 1, 2);
		touch(MotionEvent.ACTION_POINTER_UP, 1, 70, 1, 2);
		touch(MotionEvent.ACTION_UP, 0, 70, 1);
		// A move reports every pointer still down, and each up reports only the pointer its event
		// lifts.
		assertEquals(List.of("meEventDown(100, 50, 1)", "meEventDown(200, 50, 2)", "meEventDown(300, 50, 3)", "meEventUp(100, 50, 1)",
			"meEventMove(200, 60, 2)", "meEventMove(300, 60, 3)", "meEventUp(200, 60, 2)", "meEventUp(300, 60, 3)",
			"meEventDown(100, 50, 1)", "meEventDown(200, 50, 2)", "meEventDown(300, 50, 3)",
			"meEventUp(200, 50, 2)", "meEventUp(300, 50, 3)", "meEventUp(100, 50, 1)",
			"meEventDown(200, 70, 2)", "meEventDown(300, 70, 3)", "meEventUp(300, 70, 3)", "meEventUp(200, 70, 2)"), engineCalls());
	}

	@Test
	public void pauseMutesTheMusicAndResumeGivesItBack() throws Exception
	{
		// A file named music.ogg ends up on the _mediaPlayer field, as the sound test also shows.
		MeAndroidPlayerActivity.addSound("music.ogg");
		// Volume 0.5 with loop -1; pausing must drop the left volume to 0 and resuming must
		// restore 0.5.
		MeAndroidPlayerActivity.playSound("music.ogg", 0.5f, -1);
		ShadowMediaPlayer music = shadowOf((MediaPlayer) field(MeAndroidPlayerActivity._sound, "_mediaPlayer"));
		controller.pause();
		assertEquals(List.of("PlayerPause()"), engineCalls());
		assertEquals(0, music.getLeftVolume(), 0);
		controller.resume();
		assertEquals(0.5f, music.getLeftVolume(), 0);
	}

	@Test
	public void backAsksBeforeQuitting()
	{
		AlertDialog dialog = pressBack();
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(app.isFinishing());
		// Declining sends nothing to the engine and leaves the activity running.
		assertEquals(List.of(), engineCalls());
		click(pressBack(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("PlayerClose()"), engineCalls());
		assertTrue(app.isFinishing());
	}

	@Test
	public void destroyClosesTheEngine()
	{
		controller.pause().stop().destroy();
		// Stopping adds no engine call between the pause and the close.
		assertEquals(List.of("PlayerPause()", "PlayerClose()"), engineCalls());
	}

	@Test
	public void soundsGoToTheirPlayerAndTakeEachCommand() throws Exception
	{
		meSound sound = MeAndroidPlayerActivity._sound;
		Map<?, ?> streams = (Map<?, ?>) field(sound, "_soundIDStreamIDMap");
		Map<?, ?> names = (Map<?, ?>) field(sound, "_fileNameSoundIDMap");
		MeAndroidPlayerActivity.addSound("small.ogg");
		Object small = names.get("small.ogg");
		// small.ogg creates no MediaPlayer, and playing it must give it a stream id other than -1.
		assertNull(field(sound, "_mediaPlayer"));
		MeAndroidPlayerActivity.playSound("small.ogg", 1, 0);
		assertFalse(streams.get(small).equals(-1));

		MeAndroidPlayerActivity.addSound("music.ogg");
		MediaPlayer player = (MediaPlayer) field(sound, "_mediaPlayer");
		ShadowMediaPlayer music = shadowOf(player);
		MeAndroidPlayerActivity.playSound("music.ogg", 1, -1);
		assertEquals(State.STARTED, music.getState());
		assertTrue(player.isLooping());
		MeAndroidPlayerActivity.pauseSound("music.ogg");
		assertEquals(State.PAUSED, music.getState());
		MeAndroidPlayerActivity.resumeSound("music.ogg");
		assertEquals(State.STARTED, music.getState());
		MeAndroidPlayerActivity.stopSound("music.ogg");
		assertEquals(State.STOPPED, music.getState());
		MeAndroidPlayerActivity.removeSound("music.ogg");
		// Removing the sound releases its player, which ShadowMediaPlayer reports as END.
		assertEquals(State.END, music.getState());
		MeAndroidPlayerActivity.removeSound("small.ogg");
		assertFalse(streams.containsKey(small));

		// After both removals, a file that cannot be loaded leaves no name entry and logs under
		// the meSound tag.
		MeAndroidPlayerActivity.addSound("missing.ogg");
		MeAndroidPlayerActivity.playSound("missing.ogg", 1, 0);
		assertTrue(names.isEmpty());
		assertFalse(ShadowLog.getLogsForTag("meSound").isEmpty());

		MeAndroidPlayerActivity.addSound("music.ogg");
		MeAndroidPlayerActivity.addSound("music2.ogg");
		// _mediaPlayer holds the player from the latest add; removing music.ogg must leave
		// music2's player untouched in INITIALIZED.
		MediaPlayer second = (MediaPlayer) field(sound, "_mediaPlayer");
		MeAndroidPlayerActivity.playSound("music.ogg", 1, 0);
		MeAndroidPlayerActivity.removeSound("music.ogg");
		assertEquals(State.INITIALIZED, shadowOf(second).getState());
	}

	@Test
	public void webLinkOpensAViewerFromTheMainThread() throws Exception
	{
		// WebLink is called off the main thread; the intent appears only once the main looper is
		// idled.
		Thread engine = new Thread(() -> MeAndroidPlayerActivity.WebLink("https://example.org/news"));
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("https://example.org/news", viewer.getDataString());
	}

	/**
	 * Starts a download and polls until progress returns to -1, the value seen before any
	 * download, idling the main looper on each turn; after ten seconds it stops waiting without
	 * failing, leaving the caller's assertions to catch a hang.
	 */
	static void download(int port) throws Exception
	{
		MeAndroidPlayerActivity.download("http://127.0.0.1:" + port + "/Data.mvd");
		long end = System.currentTimeMillis() + 10000;
		while (MeAndroidPlayerActivity.getDownloadProgress() != -1 && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadSavesTheBodyAsDataMvd() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = "level data".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Raw socket server used below to send a response cut short.
		ServerSocket dropping = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		// The download is expected at this path, so its parent directory is created first and the
		// file is deleted in finally.
		File data = new File("/data/data/com.teldaria.teldaria/Data.mvd");
		data.getParentFile().mkdirs();
		try
		{
			assertEquals(-1, MeAndroidPlayerActivity.getDownloadProgress(), 0);
			download(server.getAddress().getPort());
			assertEquals("level data", Files.readString(data.toPath()));
			// The task reference is cleared once the download finishes.
			assertNull(MeAndroidPlayerActivity._webDLTask);

			new Thread(() ->
			{
				try (Socket socket = dropping.accept())
				{
					socket.getInputStream().read(new byte[4096]);
					// Promises 1000 bytes but sends 5, then waits and resets the connection with
					// zero linger, so the read fails partway.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nlevel".getBytes());
					Thread.sleep(500);
					socket.setSoLinger(true, 0);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}).start();
			download(dropping.getLocalPort());
			// The failed transfer must leave no Data.mvd behind, even though the first download
			// had written one.
			assertFalse(data.exists());
		}
		finally
		{
			server.stop(0);
			dropping.close();
			data.delete();
		}
	}
}
