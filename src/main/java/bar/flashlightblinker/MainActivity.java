/*
 * Turns the camera flash into a torch that either stays lit or blinks, in a full-screen portrait
 * screen. The camera is opened once in initiate, and its Parameters object is kept and reused for
 * every mode change. toggleFlashLight flips _isFlashOn and then either lights the torch or starts
 * a runnable on the main-thread Handler that reposts itself. The checkbox sets _isBlinkEnable and
 * enables the seek bar, and releasing the seek bar sets _frequency. The runnable reads both fields
 * again on every tick.
 */
package bar.flashlightblinker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.IOException;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

	private boolean _isCameraAlreadyConfigure = false;
	private Camera _camera;
	private Parameters _camParams;
	/**
	 * Divisor for the blink delay, always between 5 and 125 in steps of 10, so it is never zero.
	 */
	private int _frequency;
	/**
	 * _isFlashOn is the user's on/off state, and _isFlashTickOn is the current blink phase. The
	 * phase is not reset between blink sessions.
	 */
	private boolean _isFlashOn, _isFlashTickOn;
	private Handler _timerHandler;
	private CheckBox _checkbox;
	private boolean _isBlinkEnable;

	private final static int MIN_FREQ = 5;
	private final static int MAX_FREQ = 120;
	private final static int STEP_FREQ = 10;
	/**
	 * Dividend, in milliseconds, from which each half-cycle delay is derived.
	 */
	private final static int TIME = 6000;

	private SeekBar _seekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// only
																			// portrait

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		initiate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending blink tick is dropped and the camera released here so other apps can open it.
		_timerHandler.removeCallbacksAndMessages(null);
		if (_camera != null) {
			_camera.release();
		}
		_camera = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		_isCameraAlreadyConfigure = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-requests portrait on every configuration change, as onCreate does.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void initiate() {
		_frequency = MIN_FREQ;
		_isFlashOn = false;
		_isFlashTickOn = false;
		_timerHandler = new Handler();

		initiateSeekBar();
		initiateCheckBox();

		boolean isFlashAvailable = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);

		if (!isFlashAvailable) {
			Toast.makeText(this, "the flash light is not available",
					Toast.LENGTH_SHORT).show();
		} else {
			try {

				// The camera is opened only on the first onCreate; _camera and _camParams stay
				// null when no flash exists or the camera cannot be opened, and taps then do nothing.
				if (!_isCameraAlreadyConfigure) {
					_camera = Camera.open();
					_camParams = _camera.getParameters();
					// The preview is started on an off-screen texture, so no view is needed to
					// display it.
					_camera.setPreviewTexture(new SurfaceTexture(0));
					_camera.startPreview();
				}
			} catch (IOException | RuntimeException e) {
				Toast.makeText(this, "Flash light cannot open!",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	public void toggleFlashLight(View view) {
		if (_camParams == null) {
			return;
		}
		// When blinking is switched off, the pending tick is not removed here. Its next run sees
		// _isFlashOn false and turns the flash off instead of reposting.
		_isFlashOn = !_isFlashOn;

		setFlashLightImage(view, _isFlashOn);

		// The checkbox is read only at tap time to choose the mode. The running ticks read it
		// again on each pass.
		if (_isFlashOn && _isBlinkEnable) {
			// turn on the flashlight periodically
			tickFlashLight();
		} else if (_isFlashOn && !_isBlinkEnable) {
			// turn on the flashlight permanentlly
			turnOnFlashLight();
		} else {
			turnOffFlashLight();
		}
	}

	/**
	 * The tapped view itself shows the state, through its background drawable.
	 */
	private void setFlashLightImage(View view, boolean to_turn_on) {
		view.setBackgroundResource(to_turn_on ? R.drawable.button_on
				: R.drawable.button_off);
	}

	private void turnOffFlashLight() {
		_camParams.setFlashMode(Parameters.FLASH_MODE_OFF);
		_camera.setParameters(_camParams);
	}

	private void turnOnFlashLight() {
		_camParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
		_camera.setParameters(_camParams);
	}

	/**
	 * Each run of the runnable flips the phase and applies torch or off to the camera. It then
	 * reschedules itself for as long as _isFlashOn holds.
	 */
	private void tickFlashLight() {
		Runnable timerRunnable = new Runnable() {
			@Override
			public void run() {
				_isFlashTickOn = !_isFlashTickOn;
				if (_isFlashTickOn) {
					turnOnFlashLight();
				} else {

					// If blinking is unchecked mid-run, the off phase is skipped, so the torch
					// stays lit while the ticks continue.
					if (_isBlinkEnable) {
						turnOffFlashLight();
					}

				}

				// keep ticking while the flash is on
				if (_isFlashOn) {
					// The delay is TIME / _frequency milliseconds per half cycle, so 5 gives
					// 1200 ms and 125 gives 48 ms; a new frequency takes effect at the next tick
					// without restarting the runnable.
					_timerHandler.postDelayed(this, TIME / _frequency);
				} else {
					turnOffFlashLight();
				}
			}
		};

		// a tick still pending from an earlier blink would run beside the new one
		_timerHandler.removeCallbacksAndMessages(null);
		// A zero delay runs the first tick on the next looper pass. Whether it starts lit depends
		// on the phase left by the previous session.
		_timerHandler.postDelayed(timerRunnable, 0);
	}

	private void initiateCheckBox() {
		// Unchecked at start, which matches the seek bar being disabled in initiateSeekBar.
		_checkbox = findViewById(R.id.checkBlink);
		_isBlinkEnable = false;
		_checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						_seekBar.setEnabled(isChecked);
						_isBlinkEnable = isChecked;
					}
				});
	}

	private void initiateSeekBar() {
		_seekBar = findViewById(R.id.blinkSeekBar);
		_seekBar.setEnabled(false);
		// Raw progress runs from 0 to 120 and is mapped to a frequency only on release.
		_seekBar.setMax(MAX_FREQ);

		_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar == _seekBar) {
					// Drags have no effect until the finger lifts, because onProgressChanged does
					// nothing.
					_frequency = getNormalizeProgress(seekBar.getProgress());
					Log.d("here2", String.valueOf(_frequency));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			// Buckets the raw progress by tens. For example, divide is 10, so progress 37 gives 3
			// and then 5 + 30 = 35. Progress 0 gives 5, and 120 gives 12 and then 125.
			private int getNormalizeProgress(int progress) {
				// TODO: dynamic calculation
				int divide = MAX_FREQ / 12;
				int divided = progress / divide;

				return MIN_FREQ + (divided * STEP_FREQ);
			}
		});
	}
}
