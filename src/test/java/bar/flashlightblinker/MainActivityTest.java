/*
 * Robolectric tests for MainActivity's flashlight screen. Each test calls start first, which sets
 * the flash feature flag and then runs the activity through setup. The tests then work only
 * through the UI: the blink box, the flash button and the seek bar. They inspect the activity's
 * private camera by reflection and move the paused main looper's clock with waitMs to check blink
 * timing.
 */
package bar.flashlightblinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> _controller;
	private MainActivity _activity;

	/**
	 * The flash feature has to be set before the activity is built, because setup runs create,
	 * start and resume, and the flash check happens during that pass.
	 */
	private void start(boolean hasFlash) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
		_controller = Robolectric.buildActivity(MainActivity.class).setup();
		_activity = _controller.get();
	}

	private Camera camera() {
		// Reads the activity's private field by reflection, so renaming it breaks every test; it
		// holds null when no camera was opened.
		return ReflectionHelpers.getField(_activity, "_camera");
	}

	private String flashMode() {
		return camera().getParameters().getFlashMode();
	}

	private View flashButton() {
		// The flash button is found by position as the third child of the blink box's parent, so
		// reordering that layout breaks these helpers.
		return ((ViewGroup) _activity.findViewById(R.id.checkBlink).getParent()).getChildAt(2);
	}

	private int background() {
		// Returns the drawable resource id the background was loaded from, so it can be compared
		// with R.drawable values.
		return shadowOf(flashButton().getBackground()).getCreatedFromResId();
	}

	private SeekBar seekBar() {
		return _activity.findViewById(R.id.blinkSeekBar);
	}

	/**
	 * setProgress alone does not call onStopTrackingTouch, so the release is fired on the listener
	 * by hand to mimic the user letting go.
	 */
	private void letGoAt(int progress) {
		seekBar().setProgress(progress);
		shadowOf(seekBar()).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar());
	}

	/**
	 * Advances the paused main looper's clock and runs every task due by then; 0 runs only tasks
	 * already due.
	 */
	private void waitMs(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void startShowsTheControlsAndOpensTheCamera() {
		start(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, _activity.getRequestedOrientation());
		assertTrue((_activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(((CheckBox) _activity.findViewById(R.id.checkBlink)).isChecked());
		assertEquals(120, seekBar().getMax());
		assertFalse(seekBar().isEnabled());
		assertEquals(R.drawable.button_off, background());
		assertTrue(shadowOf(camera()).isPreviewing());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void startWithoutFlashToastsAndOpensNoCamera() {
		start(false);
		assertEquals("the flash light is not available", ShadowToast.getTextOfLatestToast());
		assertNull(camera());
		flashButton().performClick();
		assertEquals(R.drawable.button_off, background());
	}

	/**
	 * Makes Camera.open throw as when another app holds the camera; the Config below applies it to
	 * that one test only.
	 */
	@Implements(Camera.class)
	public static class ShadowCameraInUse extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowCameraInUse.class)
	public void startWithTheCameraInUseToastsThatItCannotOpen() {
		start(true);
		assertEquals("Flash light cannot open!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapsTurnTheSteadyLightOnAndOff() {
		start(true);
		flashButton().performClick();
		assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
		assertEquals(R.drawable.button_on, background());
		flashButton().performClick();
		assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
		assertEquals(R.drawable.button_off, background());
		// Idling 5000 ms checks that nothing still scheduled relights a steady light after it is
		// tapped off.
		waitMs(5000);
		assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
	}

	@Test
	public void blinkAlternatesEvery1200MsUntilTappedOff() {
		start(true);
		((CheckBox) _activity.findViewById(R.id.checkBlink)).performClick();
		assertTrue(seekBar().isEnabled());
		flashButton().performClick();
		// The first change is posted, so zero-time idling is needed before the torch shows; it
		// then holds for 1200 ms: lit at 0 and 1199, off at 1200, lit again at 2400.
		waitMs(0);
		assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
		waitMs(1199);
		assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
		waitMs(1);
		assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
		waitMs(1200);
		assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
		flashButton().performClick();
		flashButton().performClick();
		waitMs(1200);
		assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
		flashButton().performClick();
		waitMs(5000);
		assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
		assertEquals(R.drawable.button_off, background());
	}

	@Test
	public void blinkBoxChangedWhileLitKeepsTheLightOn() {
		start(true);
		CheckBox checkBlink = (CheckBox) _activity.findViewById(R.id.checkBlink);
		flashButton().performClick();
		checkBlink.performClick();
		waitMs(5000);
		assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
		flashButton().performClick();
		flashButton().performClick();
		waitMs(0);
		checkBlink.performClick();
		waitMs(1200);
		assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
		flashButton().performClick();
		waitMs(1200);
		assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
	}

	@Test
	public void seekBarSetsTheFrequencyInBucketsOfTenAtTheNextTick() {
		start(true);
		((CheckBox) _activity.findViewById(R.id.checkBlink)).performClick();
		// Pins the observed timings: after letting go at 19 the period is 400 ms; letting go at
		// 120 at 399 ms still turns the light off at 400, then relights it 48 ms later, so a new
		// rate applies only from the pending tick.
		letGoAt(19);
		flashButton().performClick();
		waitMs(399);
		assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
		letGoAt(120);
		waitMs(1);
		assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
		waitMs(48);
		assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
	}

	@Test
	public void destroyReleasesTheCamera() {
		start(true);
		Camera camera = camera();
		((CheckBox) _activity.findViewById(R.id.checkBlink)).performClick();
		flashButton().performClick();
		_controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		// Idles past a blink period so any tick still posted runs after the camera is released;
		// the test fails if that throws.
		waitMs(1200);
	}
}
