/*
 * Runs the main screen of a Bluetooth LE lighting controller: a pull-to-refresh device list, plus
 * hue, aural and settings panels that slide up one at a time over a footer. Picker moves,
 * brightness changes and favorite recalls update the static r, g, b and brightness, then
 * setColorWithBrightness scales and caps the color and sends three bytes through mAdapter.
 * lastColorCode is rebuilt alongside and stored per device by saveColorToDevice. Presets are
 * chosen on a four-slice pie chart and run by a PresetUtils that only the hue button creates, so
 * preset calls expect that panel to have been opened first. Music playback and microphone input
 * feed the same adapter.
 */
package com.dalriza.zevo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.dalriza.zevo.Utils.Constants;
import com.dalriza.zevo.Utils.PresetUtils;
import com.dalriza.zevo.interfaces.OnColorPositionChangedListener;
import com.dalriza.zevo.interfaces.OnDeviceConnectedListener;
import com.dalriza.zevo.view.ColorPickerView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the listener interfaces itself, so the picker view, the on/off/turtle/rabbit buttons,
 * the radio group and the pie chart all call back into this one instance and share its fields.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener,OnColorPositionChangedListener,
View.OnTouchListener,OnDeviceConnectedListener,RadioGroup.OnCheckedChangeListener,OnChartValueSelectedListener {

	/**
	 * Tag passed to Logger and to Log.e when a log write fails.
	 */
	public static final String TAG = "ZEVO";
	public static final String EMPTY = " ";

	/**
	 * Both are built in onCreate after mAdapter, which they take, and stopped in onDestroy; the
	 * library and mic toggles keep at most one of them active.
	 */
	private RecordAudio recordAudio;
	private AudioPlayer audioPlayer;

	private final Context mContext = this;
	private ListView mListView;
	private ListViewAdapter mAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Each footer handler clears the other panels' flags before toggling its own, so at most one
	 * of these is true after any click.
	 */
	private boolean isActive_huePanel = false;
	private boolean isActive_auralPanel = false;
	private boolean isActive_settingsPanel = false;

	private ListView musicListView;
	private ArrayAdapter<Music> musicListAdapter;

	/**
	 * Unscaled color from the picker or a favorite, and brightness as seekbar progress 0 to 100.
	 * Being static, they outlive this instance and are read back when the hue panel is reopened.
	 */
	private static int r = 255, g = 255, b = 255, brightness = 100;
	/**
	 * Last color actually sent, after scaling and capping in setColorWithBrightness;
	 * favoriteTransition paints swatches and fills slots from these. angle is only written, by
	 * colorAngle.
	 */
	private int _rBrightness, _gBrightness, _bBrightness, _brightness,angle;
	private ColorPickerView mColorPickerView;
 
	/**
	 * Color int last reported by the picker; stored as the seventh field of each favorite slot and
	 * of lastColorCode.
	 */
	static int mColor;
	/**
	 * Picker thumb position; 0 on either axis is taken to mean no position is known.
	 */
	private static float xCordPicker, yCordPicker;

	/**
	 * Set by the on and off buttons and cleared when the user starts dragging the brightness bar;
	 * while one is set, every progress step of the button's animation is forced to 100 or 0.
	 */
	private boolean onButton, offButton;
	/**
	 * Which preset is running; startPresetModes sets them and the speed controls read them to
	 * choose which PresetUtils call to repeat.
	 */
	boolean smooth, strobe, fade, flash;
	/**
	 * True from a finger-down on a favorite until it lifts, is cancelled or moves outside the
	 * swatch; the delayed save animation checks it at each step.
	 */
	private boolean favPush = false;

	/**
	 * Four slots, each "r,g,b,brightness,x,y,color"; for example "255,0,0,100,x,y,c" holds
	 * brightness 100 at index 3.
	 */
	private String[] favorites = new String[4];
	/**
	 * Created anew each time the hue button is pressed and null until then.
	 */
	private PresetUtils mPreset;

	/**
	 * -1 means no preset; 0 to 3 match the pie slice indexes STROBE, FADE, FLASH and SMOOTH.
	 */
	private int lastPresetMode = -1;
	/**
	 * Preset speed, kept within 1..99 by the seekbar listener; timings use 100 minus this value,
	 * so a higher value gives shorter timings.
	 */
	private int presetCurrentProgValue = 1;

	private SeekBar presetSeekbar,brightnessSeekbar;

	private Typeface pieLabelTypeFace;
	private PieChart mChart;
	/**
	 * Kept so slice label colors can be changed after the chart is built.
	 */
	PieData data;
	
	/**
	 * Slice colors, four entries indexed by preset mode; the slice highlight methods overwrite
	 * them in place.
	 */
	ArrayList<Integer> colors;

	/**
	 * Set to the app's external files directory in onCreate; createZevoLogs builds log paths from
	 * it and checks that it can be written.
	 */
	private static File root = null;
	private static File logFile = new File(
			root,
			"Zevo_Logs".concat("_").concat(
					new SimpleDateFormat("dd-MM-yyyy")
							.format(Calendar.getInstance().getTime())
							.concat(".txt")));
	// Today's date, as createZevoLogs sets it on each call.
	private static String date;

	/**
	 * Holds only the most recent writer thread; createZevoLogs replaces it on every call.
	 */
	private static Thread mLoggerThread;

	/**
	 * Full-screen notice built by showPopup; dismissed by its button or in onDestroy.
	 */
	private PopupWindow popup;

	/**
	 * Seven fields "r;g;b;x;y;color;brightness"; saveColorToDevice appends it to the current
	 * device's record. The initial value is white at brightness 100 with no picker position.
	 */
	public static String lastColorCode = "255;255;255;0;0;0;100";

	public int getLastPresetMode() {
		return lastPresetMode;
	}

	public void setLastPresetMode(int lastPresetMode) {
		this.lastPresetMode = lastPresetMode;
	}

	public int getPresetCurrentProgValue() {
		return presetCurrentProgValue;
	}

	public void setPresetCurrentProgValue(int presetCurrentProgValue) {
		this.presetCurrentProgValue = presetCurrentProgValue;
	}

	public boolean isOffButton() {
		return offButton;
	}

	public void setOffButton(boolean offButton) {
		this.offButton = offButton;
	}

	public boolean isOnButton() {
		return onButton;
	}

	public void setOnButton(boolean onButton) {
		this.onButton = onButton;
	}

	public boolean isSmooth() {
		return smooth;
	}

	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}

	public boolean isStrobe() {
		return strobe;
	}

	public void setStrobe(boolean strobe) {
		this.strobe = strobe;
	}

	public boolean isFade() {
		return fade;
	}

	public void setFade(boolean fade) {
		this.fade = fade;
	}

	public boolean isFlash() {
		return flash;
	}

	public void setFlash(boolean flash) {
		this.flash = flash;
	}

	/**
	 * Stops the microphone and the player, dismisses the warning popup and releases the GATT
	 * connection and the receiver registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		recordAudio.stop();
		audioPlayer.stop();
		popup.dismiss();
		mAdapter.closeGatt();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set early because createZevoLogs builds and checks its paths from root.
		root = getApplicationContext().getExternalFilesDir(null);

		final IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		// Paired with unregisterReceiver in onDestroy; delivers Bluetooth on/off changes to
		// mReceiver.
		registerReceiver(mReceiver, filter);

		// The popup is built now but shown only once the window is attached; see showPopup.
		showPopup();

		mColorPickerView = (ColorPickerView) findViewById(R.id.colorPicker);
		// The picker reports position, angle and color through the OnColorPositionChangedListener
		// methods further down.
		mColorPickerView.setXYCordinateListner(this);

		((LinearLayout) findViewById(R.id.panel_listitem))
				.setVisibility(View.INVISIBLE);

		((Button) findViewById(R.id.on_button)).setOnClickListener(this);
		((Button) findViewById(R.id.off_button)).setOnClickListener(this);
		((Button) findViewById(R.id.turtle_button)).setOnClickListener(this);
		((Button) findViewById(R.id.rabbit_button)).setOnClickListener(this);
		((RadioGroup) findViewById(R.id.toggle)).setOnCheckedChangeListener(this);

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.orange);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent();
			}

		});

		mListView = (ListView) findViewById(R.id.listview);

		View header = getLayoutInflater().inflate(R.layout.header, null);
		// The header is not selectable, but it still takes list position 0 and child slot 0, so
		// position minus first visible position below finds the tapped row's view; with the list
		// at the top, tapping position 2 reaches child 2.
		mListView.addHeaderView(header, null, false);

		// Must exist before AudioPlayer and RecordAudio, which both receive it.
		mAdapter = new ListViewAdapter(this);
		audioPlayer = new AudioPlayer(this, mAdapter);
		recordAudio = new RecordAudio(mAdapter);

		// Builds the pie chart, whose data resetChart and onValueSelected rely on.
		setViewForPreset();
		// If Bluetooth LE cannot be started, shows an alert and closes the
		// activity.
		if (!mAdapter.initBLE()) {

			// Setup below continues while this dialog is shown; only its button finishes the
			// activity.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Alert");
			alertDialog.setMessage("Unable to start Bluetooth LE.");
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			alertDialog.show();

		}

		mListView.setAdapter(mAdapter);

		// Set adapter mode.
		mAdapter.setMode(Attributes.Mode.Single);

		// A tap closes the row's swipe menu; a long press opens it and consumes the event so no
		// tap follows.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((SwipeLayout) mListView.getChildAt(position
						- mListView.getFirstVisiblePosition())).close(true);
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				((SwipeLayout) mListView.getChildAt(position
						- mListView.getFirstVisiblePosition())).open(true);
				return true;
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// close all items before scroll.
				mAdapter.closeAllItems();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is allowed only when the list is at its very top, with position
				// 0 visible and its top edge at 0. Scrolled by 10 px, the top is -10 and refresh
				// stays off.
				boolean enable = false;
				if (mListView != null && mListView.getChildCount() > 0) {
					boolean firstItemVisible = mListView
							.getFirstVisiblePosition() == 0;
					boolean topOfFirstItemVisible = mListView.getChildAt(0)
							.getTop() == 0;
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				mSwipeRefreshLayout.setEnabled(enable);
			}
		});

		// sliding menu
		final View huePanel = findViewById(R.id.pannel_hue);
		// Consuming every touch keeps taps on the open panel from reaching the device list behind
		// it.
		huePanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		final View auralPanel = findViewById(R.id.pannel_aural);
		auralPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		final LinearLayout devicesButton = (LinearLayout) findViewById(R.id.button_devices);
		final ImageView devicesButtonImage = (ImageView) findViewById(R.id.buttonimage_devices);
		final TextView devicesButtonText = (TextView) findViewById(R.id.buttontext_devices);
		final LinearLayout hueButton = (LinearLayout) findViewById(R.id.button_hue);
		final ImageView hueButtonImage = (ImageView) findViewById(R.id.buttonimage_hue);
		final TextView hueButtonText = (TextView) findViewById(R.id.buttontext_hue);
		final LinearLayout auralButton = (LinearLayout) findViewById(R.id.button_aural);
		final ImageView auralButtonImage = (ImageView) findViewById(R.id.buttonimage_aural);
		final TextView auralButtonText = (TextView) findViewById(R.id.buttontext_aural);
		final LinearLayout settingsButton = (LinearLayout) findViewById(R.id.button_settings);
		final ImageView settingsButtonImage = (ImageView) findViewById(R.id.buttonimage_settings);
		final TextView settingsButtonText = (TextView) findViewById(R.id.buttontext_settings);

		final DisplayMetrics panelMetrics = getResources()
				.getDisplayMetrics();

		// Starts the hue panel just below the screen; the footer handlers move panels between here
		// and their open position.
		huePanel.animate().y(panelMetrics.heightPixels);

		// Marks the device list as current and slides down whichever panel is open; the else chain
		// closes only the first open one it finds, which suffices because at most one is open.
		devicesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View huePanel = findViewById(R.id.pannel_hue);
				final View auralPanel = findViewById(R.id.pannel_aural);
				final View settingsPanel = findViewById(R.id.pannel_settings);
				final DisplayMetrics displayMetrics = getResources()
						.getDisplayMetrics();

				devicesButtonImage.setImageResource(R.drawable.devices_o);
				devicesButtonText.setTextColor(Color.parseColor("#FF6600"));
				if (isActive_huePanel) {
					huePanel.animate().y(displayMetrics.heightPixels);
					isActive_huePanel = false;
					hueButtonImage.setImageResource(R.drawable.color);
					hueButtonText.setTextColor(Color.WHITE);
				} else {
					if (isActive_auralPanel) {
						auralPanel.animate().y(displayMetrics.heightPixels);
						isActive_auralPanel = false;
						auralButtonImage.setImageResource(R.drawable.note);
						auralButtonText.setTextColor(Color.WHITE);
					} else {
						if (isActive_settingsPanel) {
							settingsPanel.animate().y(
									displayMetrics.heightPixels);
							isActive_settingsPanel = false;
							settingsButtonImage
									.setImageResource(R.drawable.settings);
							settingsButtonText.setTextColor(Color.WHITE);
						}
					}
				}

			}
		});

		hueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View footerView = findViewById(R.id.main_footer);
				final View huePanel = findViewById(R.id.pannel_hue);
				DisplayMetrics displayMetrics = getResources()
						.getDisplayMetrics();
				// Repaints the four swatches from stored favorites each time the panel is toggled.
				loadFavorites();

				RelativeLayout myPieChartView = (RelativeLayout) findViewById(R.id.piechart_layout);
				ViewGroup.LayoutParams params = myPieChartView
						.getLayoutParams();
				// Sizes the chart area to the picker wheel's diameter, twice its radius.
				params.height = ColorPickerView.mColorWheelradius * 2;
				params.width = ColorPickerView.mColorWheelradius * 2;
				mPreset = new PresetUtils(mContext);
				// Resumes the last chosen preset through the fresh PresetUtils; with
				// lastPresetMode at -1 nothing starts.
				startPresetModes(lastPresetMode);

				// Restores the thumb only when a position is known, then resends the stored color
				// at the stored brightness.
				if (xCordPicker != 0 && yCordPicker != 0) {
					mColorPickerView.resetThumview(xCordPicker, yCordPicker,
							mColor);
					setColorWithBrightness(brightness);
				}
				// If this changes the bar's value, its listener also resends the color, rewrites
				// lastColorCode and stores it.
				brightnessSeekbar.setProgress(brightness);
				devicesButtonImage.setImageResource(R.drawable.devices_w);
				devicesButtonText.setTextColor(Color.parseColor("#FFFFFF"));
				if (isActive_auralPanel) {
					View auralPanel = findViewById(R.id.pannel_aural);
					auralPanel.animate().y(displayMetrics.heightPixels);
					isActive_auralPanel = false;
					auralButtonImage.setImageResource(R.drawable.note);
					auralButtonText.setTextColor(Color.WHITE);
				}
				if (isActive_settingsPanel) {
					View settingsPanel = findViewById(R.id.pannel_settings);
					settingsPanel.animate().y(displayMetrics.heightPixels);
					isActive_settingsPanel = false;
					settingsButtonImage.setImageResource(R.drawable.settings);
					settingsButtonText.setTextColor(Color.WHITE);
				}

				// A second tap closes the panel and hands the highlight back to the devices
				// button.
				if (isActive_huePanel) {
					huePanel.animate().y(displayMetrics.heightPixels);
					isActive_huePanel = false;
					hueButtonImage.setImageResource(R.drawable.color);
					hueButtonText.setTextColor(Color.WHITE);
					devicesButtonImage.setImageResource(R.drawable.devices_o);
					devicesButtonText.setTextColor(Color.parseColor("#FF6600"));
				} else {
					// The open position leaves the panel above the footer with a 25 dp gap: y =
					// screen height - (panel + footer + 25 dp). For a 1920 px screen, an 800 px
					// panel, a 150 px footer and density 3 (75 px), y = 895.
					float extra = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 25, displayMetrics);
					huePanel.animate().y(
							displayMetrics.heightPixels
									- (huePanel.getHeight()
											+ footerView.getHeight() + extra));
					isActive_huePanel = true;
					hueButtonImage.setImageResource(R.drawable.color_selected);
					hueButtonText.setTextColor(Color.parseColor("#FF6600"));
				}
			}
		});

		// Same toggle pattern as the hue button, applied to the audio panel and without touching
		// presets.
		auralButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View footerView = findViewById(R.id.main_footer);
				final View auralPanel = findViewById(R.id.pannel_aural);
				DisplayMetrics displayMetrics = getResources()
						.getDisplayMetrics();
				devicesButtonImage.setImageResource(R.drawable.devices_w);
				devicesButtonText.setTextColor(Color.parseColor("#FFFFFF"));
				if (isActive_huePanel) {
					View huePanel = findViewById(R.id.pannel_hue);
					huePanel.animate().y(displayMetrics.heightPixels);
					isActive_huePanel = false;
					hueButtonImage.setImageResource(R.drawable.color);
					hueButtonText.setTextColor(Color.WHITE);
				}
				if (isActive_settingsPanel) {
					View settingsPanel = findViewById(R.id.pannel_settings);
					settingsPanel.animate().y(displayMetrics.heightPixels);
					isActive_settingsPanel = false;
					settingsButtonImage.setImageResource(R.drawable.settings);
					settingsButtonText.setTextColor(Color.WHITE);
				}
				if (isActive_auralPanel) {
					auralPanel.animate().y(displayMetrics.heightPixels);
					isActive_auralPanel = false;
					auralButtonImage.setImageResource(R.drawable.note);
					auralButtonText.setTextColor(Color.WHITE);
					devicesButtonImage.setImageResource(R.drawable.devices_o);
					devicesButtonText.setTextColor(Color.parseColor("#FF6600"));
				} else {
					float extra = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 25, displayMetrics);
					auralPanel.animate().y(
							displayMetrics.heightPixels
									- (auralPanel.getHeight()
											+ footerView.getHeight() + extra));
					isActive_auralPanel = true;
					auralButtonImage.setImageResource(R.drawable.note_selected);
					auralButtonText.setTextColor(Color.parseColor("#FF6600"));
				}
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View footerView = findViewById(R.id.main_footer);
				final View settingsPanel = findViewById(R.id.pannel_settings);
				DisplayMetrics displayMetrics = getResources()
						.getDisplayMetrics();

				devicesButtonImage.setImageResource(R.drawable.devices_w);
				devicesButtonText.setTextColor(Color.parseColor("#FFFFFF"));
				// Toggling settings either way stops any running preset effect.
				if (mPreset != null) {
					mPreset.stopPreset();
				}
				if (isActive_huePanel) {
					View huePanel = findViewById(R.id.pannel_hue);
					huePanel.animate().y(displayMetrics.heightPixels);
					isActive_huePanel = false;
					hueButtonImage.setImageResource(R.drawable.color);
					hueButtonText.setTextColor(Color.WHITE);
				}
				if (isActive_auralPanel) {
					View auralPanel = findViewById(R.id.pannel_aural);
					auralPanel.animate().y(displayMetrics.heightPixels);
					isActive_auralPanel = false;
					auralButtonImage.setImageResource(R.drawable.note);
					auralButtonText.setTextColor(Color.WHITE);
				}
				if (isActive_settingsPanel) {
					settingsPanel.animate().y(displayMetrics.heightPixels);
					isActive_settingsPanel = false;
					settingsButtonImage.setImageResource(R.drawable.settings);
					settingsButtonText.setTextColor(Color.WHITE);
					devicesButtonImage.setImageResource(R.drawable.devices_o);
					devicesButtonText.setTextColor(Color.parseColor("#FF6600"));
				} else {
					float extra = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 25, displayMetrics);
					settingsPanel
							.animate()
							.y(displayMetrics.heightPixels
									- (settingsPanel.getHeight()
											+ footerView.getHeight() + extra));
					isActive_settingsPanel = true;
					settingsButtonImage
							.setImageResource(R.drawable.settings_selected);
					settingsButtonText.setTextColor(Color.parseColor("#FF6600"));
				}
			}
		});

		presetSeekbar = (SeekBar) findViewById(R.id.seekbar_preset);
		presetSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Reapplies the running preset with timings from the released position. At
				// progress 75 the factor 100 - 75 = 25 gives fade (2, 3500), flash (375, 2625),
				// smooth (250, 750) and strobe (6, 1250), all by integer division.
				if (isFade()) {
					mPreset.applyFade(
							(100 - getPresetCurrentProgValue()) * 10 / 100,
							(100 - getPresetCurrentProgValue()) * 14000 / 100);
				} else if (isFlash()) {
					mPreset.applyFlash(
							(100 - getPresetCurrentProgValue()) * 1500 / 100,
							(100 - getPresetCurrentProgValue()) * 10500 / 100);
				} else if (isSmooth()) {
					mPreset.applySmooth(
							(100 - getPresetCurrentProgValue()) * 1000 / 100,
							(100 - getPresetCurrentProgValue()) * 3000 / 100);
				} else if (isStrobe()) {
					mPreset.applyStrobe(
							(100 - getPresetCurrentProgValue()) * 25 / 100,
							(100 - getPresetCurrentProgValue()) * 5000 / 100);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Keep the stored progress within 1..99
				if (progress == 0) {
					progress = 1;
				} else if (progress == 100) {
					progress = 99;
				}

				// Only stored here; the preset takes the new speed when the finger lifts or when a
				// turtle, rabbit or slice tap reapplies it.
				setPresetCurrentProgValue(progress);
			}
		});

		brightnessSeekbar = (SeekBar) findViewById(R.id.seekbar_brightness);
		brightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// A manual drag ends any forced on or off value, so the thumb position is used as
				// it is.
				setOnButton(false);
				setOffButton(false);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// While on or off animates the bar, each step sends full or zero brightness at
				// once, so the light jumps while the thumb slides.
				if (isOnButton()) {
					progress = 100;
					brightness = progress;
					setColorWithBrightness(brightness);
				} else if (isOffButton()) {
					progress = 0;
					brightness = progress;
					setColorWithBrightness(brightness);
				} else {
					setColorWithBrightness(progress);
					brightness = progress;
				}
				
				// Every progress change rebuilds the record and stores it for the current device;
				// white at brightness 40 gives "255;255;255;x;y;color;40".
				lastColorCode = (r + ";" + g + ";" + b + ";" + xCordPicker + ";"
						+ yCordPicker + ";" + mColor + ";" + brightness);

				saveColorToDevice();
			}
		});

		final ToggleButton libraryToggle = (ToggleButton) findViewById(R.id.toggle_library);
		final ToggleButton micToggle = (ToggleButton) findViewById(R.id.toggle_mic);
		final View musicListPanel = findViewById(R.id.music_list);
		final DisplayMetrics displayMetrics = getResources()
				.getDisplayMetrics();
		// Starts the music list off-screen; the library toggle slides it up.
		musicListPanel.setY(displayMetrics.heightPixels);
		// The listener stays on the view's animator, so it runs at the end of every open and close
		// slide of the panel.
		musicListPanel.animate().setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				if (musicListPanel.getY() == 0) {
					// Posted so the media query and adapter build run after the animation callback
					// returns.
					new Handler().post(new Runnable() {
						public void run() {
							musicListView = (ListView) findViewById(R.id.music_listview);
							musicListAdapter = new MusicArrayAdapter(mContext,
									getPlayList());
							musicListView.setAdapter(musicListAdapter);
							((TextView) findViewById(R.id.music_loading))
									.setVisibility(View.GONE);
						}
					});
				} else {
					// On close the list is emptied and the loading text shown again, so the next
					// open queries the library afresh.
					musicListView = (ListView) findViewById(R.id.music_listview);
					musicListView.setAdapter(null);
					((TextView) findViewById(R.id.music_loading))
							.setVisibility(View.VISIBLE);
				}
			}
		});
		libraryToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Library and mic are exclusive; turning one on stops and unchecks the other.
				if (micToggle.isChecked()) {
					recordAudio.stop();
					micToggle.setChecked(false);
				}

				// Opening the library stops presets so playback alone drives the lights;
				// unchecking stops playback.
				if (libraryToggle.isChecked()) {
					musicListPanel.setVisibility(View.VISIBLE);
					musicListPanel.animate().translationY(0);
					if (mPreset != null) {
						mPreset.stopPreset();
					}
				} else {
					audioPlayer.stop();
				}
			}
		});

		micToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (libraryToggle.isChecked()) {
					libraryToggle.setChecked(false);
					audioPlayer.stop();
				}

				if (micToggle.isChecked()) {
					// Starts recording only if not already recording, and stops presets at the
					// same time.
					if (!recordAudio.isRecording()) {
						recordAudio.start();
						if (mPreset != null) {
							mPreset.stopPreset();
						}
					}
				} else {
					recordAudio.stop();
				}
			}
		});

		final Button musicListCancel = (Button) findViewById(R.id.music_list_cancel);
		musicListCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DisplayMetrics displayMetrics = getResources()
						.getDisplayMetrics();
				musicListPanel.animate().translationY(displayMetrics.heightPixels);
				libraryToggle.setChecked(false);
			}
		});

		final Button musicListPlay = (Button) findViewById(R.id.music_list_play);
		musicListPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DisplayMetrics displayMetrics = getResources()
						.getDisplayMetrics();
				musicListPanel.animate().translationY(displayMetrics.heightPixels);

				// Collects the ticked songs; with none, the library toggle is simply unchecked.
				// Any current playback stops before the new list starts.
				ArrayList<Music> music = new ArrayList<Music>();
				if (musicListAdapter != null)
					for (int i = 0; i < musicListAdapter.getCount(); i++) {
						Music songItem = musicListAdapter.getItem(i);
						if (songItem.isChecked()) {
							music.add(songItem);
						}
					}
				if (music.size() > 0) {
					if (audioPlayer.isPlaying()) {
						audioPlayer.stop();
					}
					audioPlayer.start(music);
				} else {
					libraryToggle.setChecked(false);
				}
			}
		});

		TextView onlinedocLink = (TextView) findViewById(R.id.onlinedoclink);
		onlinedocLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://docs.lighting.example/product-documents"));
				startActivity(browserIntent);

			}
		});
		
		// Recolors the link on press and on release; returning false lets the click listener still
		// fire.
		onlinedocLink.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch ( event.getAction() )
				{
					case MotionEvent.ACTION_DOWN:
						onlinedocLink.setTextColor(Color.parseColor("#ff99ffff"));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						onlinedocLink.setTextColor(Color.parseColor("#ff3399ff"));
						break;
				}
				return false;
			}
			
		});

		TextView acknowledgements = (TextView) findViewById(R.id.acknowledgements);
		acknowledgements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the bundled HTML asset in a WebView inside a dialog with a Close button.
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

		        alert.setTitle(Html.fromHtml("<font color='#FF6600'>Acknowledgements</font>"));             
		        WebView wv = new WebView(MainActivity.this);
		        wv.loadUrl("file:///android_asset/foss.htm");          
		        alert.setView(wv);
		        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		            }
		        });

		        alert.show();    
			}
		});
		
		acknowledgements.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch ( event.getAction() )
				{
					case MotionEvent.ACTION_DOWN:
						acknowledgements.setTextColor(Color.parseColor("#ff99ffff"));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						acknowledgements.setTextColor(Color.parseColor("#ff3399ff"));
						break;
				}
				return false;
			}
			
		});
		
		TextView termsofuse = (TextView) findViewById(R.id.termsofuse);
		termsofuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

		        alert.setTitle(Html.fromHtml("<font color='#FF6600'>Terms of Use</font>"));
		        WebView wv = new WebView(MainActivity.this);
		        wv.loadUrl("file:///android_asset/termsofuse.htm");          
		        alert.setView(wv);
		        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		            }
		        });

		        alert.show();
			}
		});
		
		termsofuse.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch ( event.getAction() )
				{
					case MotionEvent.ACTION_DOWN:
						termsofuse.setTextColor(Color.parseColor("#ff99ffff"));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						termsofuse.setTextColor(Color.parseColor("#ff3399ff"));
						break;
				}
				return false;
			}
			
		});

		TextView zevoversionText = (TextView) findViewById(R.id.zevoversion);
		String versionName  = "1.5.9";
		zevoversionText.setText("Version: "+versionName);
		Logger.i(TAG, "===========================================");
		Logger.i(TAG,
				"App is opened at "
						+ new SimpleDateFormat("HH:mm:ss")
								.format(Calendar.getInstance().getTime()));
		Logger.i(TAG, "===========================================");

		// Hooks up hold-to-save and tap-to-recall on the four swatches.
		configureFavorites();
		// Loads saved devices before the scan started by refreshContent.
		mAdapter.loadExistingDevices();

		// Hides the soft keyboard if a view has focus at startup.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		refreshContent();
	}

	/**
	 * Reads the four favorite slots from shared preferences and paints each swatch with its r, g,
	 * b. With nothing stored it builds defaults at wheel angles 0, 120, 240 and 300 at brightness
	 * 100, placing each thumb where the picker computes that angle.
	 */
	private void loadFavorites() {
		SharedPreferences settings = mContext.getSharedPreferences(
				Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE);
		String myStoredFavorites = settings.getString("favorites", "");
		if (myStoredFavorites.equals("")) {
			myStoredFavorites = "255,0,0,100,"
					+ mColorPickerView.calculateXCordinate(0) + ","
					+ mColorPickerView.calculateYCordinate(0) + ",-59634;"
					+ "0,255,0,100,"
					+ mColorPickerView.calculateXCordinate(120) + ","
					+ mColorPickerView.calculateYCordinate(120)
					+ ",-15597807;" + "0,0,255,100,"
					+ mColorPickerView.calculateXCordinate(240) + ","
					+ mColorPickerView.calculateYCordinate(240)
					+ ",-15645185;" + "255,0,255,100,"
					+ mColorPickerView.calculateXCordinate(300) + ","
					+ mColorPickerView.calculateYCordinate(300) + ",-60235";
		}

		// A stored string is taken only if it splits into exactly four slots; otherwise favorites
		// keeps what it held.
		String[] myFavorites = myStoredFavorites.split(";");
		if (myFavorites.length == 4) {
			favorites = myFavorites;
		}

		((GradientDrawable) findViewById(R.id.fav1).getBackground())
				.setColor(Color.argb(255,
						Integer.parseInt(favorites[0].split(",")[0]),
						Integer.parseInt(favorites[0].split(",")[1]),
						Integer.parseInt(favorites[0].split(",")[2])));
		((GradientDrawable) findViewById(R.id.fav2).getBackground())
				.setColor(Color.argb(255,
						Integer.parseInt(favorites[1].split(",")[0]),
						Integer.parseInt(favorites[1].split(",")[1]),
						Integer.parseInt(favorites[1].split(",")[2])));
		((GradientDrawable) findViewById(R.id.fav3).getBackground())
				.setColor(Color.argb(255,
						Integer.parseInt(favorites[2].split(",")[0]),
						Integer.parseInt(favorites[2].split(",")[1]),
						Integer.parseInt(favorites[2].split(",")[2])));
		((GradientDrawable) findViewById(R.id.fav4).getBackground())
				.setColor(Color.argb(255,
						Integer.parseInt(favorites[3].split(",")[0]),
						Integer.parseInt(favorites[3].split(",")[1]),
						Integer.parseInt(favorites[3].split(",")[2])));
	}

	public void saveFavorites() {
		SharedPreferences settings = mContext.getSharedPreferences(
				Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE);
		// Joins the slots with ';', the form loadFavorites splits; apply writes in the background.
		String myFavorites = favorites[0] + ";" + favorites[1] + ";"
				+ favorites[2] + ";" + favorites[3];
		settings.edit().putString("favorites", myFavorites).apply();
	}

	/**
	 * One touch listener serves all four swatches. Pressing starts favoriteTransition, which saves
	 * the current color into the slot if the finger is held; lifting while favPush is still set
	 * recalls the slot.
	 */
	private void configureFavorites() {
		final Rect rect = new Rect();
		View.OnTouchListener favTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Event coordinates are relative to the swatch; adding its hit rectangle's corner
				// puts them in the parent's frame, where the MOVE check compares them to that same
				// rectangle.
				v.getHitRect(rect);
				float x = event.getX() + rect.left;
				float y = event.getY() + rect.top;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					favPush = true;
					switch (v.getId()) {
					case R.id.fav1:
						final View fav1T = findViewById(R.id.fav1T);
						favoriteTransition(v, fav1T, 0);
						break;
					case R.id.fav2:
						final View fav2T = findViewById(R.id.fav2T);
						favoriteTransition(v, fav2T, 1);
						break;
					case R.id.fav3:
						final View fav3T = findViewById(R.id.fav3T);
						favoriteTransition(v, fav3T, 2);
						break;
					case R.id.fav4:
						final View fav4T = findViewById(R.id.fav4T);
						favoriteTransition(v, fav4T, 3);
						break;
					default:
						break;
					}
					break;
				// After a completed hold favPush is still true, so lifting also recalls the slot
				// just saved.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (favPush)

					{
						int index = 0;
						switch (v.getId()) {
						case R.id.fav1:
							index = 0;
							break;
						case R.id.fav2:
							index = 1;
							break;
						case R.id.fav3:
							index = 2;
							break;
						case R.id.fav4:
							index = 3;
							break;
						default:
							break;
						}

						// The bar is set before r, g and b change, so any listener call it
						// triggers uses the old color; the setColorWithBrightness call at the end
						// sends the recalled one.
						SeekBar brightnessSeekbar = (SeekBar) findViewById(R.id.seekbar_brightness);
						brightnessSeekbar
								.setProgress(Integer.parseInt(favorites[index]
										.split(",")[3]));

						r = Integer.parseInt(favorites[index].split(",")[0]);
						g = Integer.parseInt(favorites[index].split(",")[1]);
						b = Integer.parseInt(favorites[index].split(",")[2]);

						if (mColorPickerView != null) {
							// Reorders slot fields into lastColorCode order: slot
							// "r,g,b,brightness,x,y,color" becomes "r;g;b;x;y;color;brightness".
							lastColorCode = (r + ";" + g + ";" + b
									+ ";"
									+ Float.parseFloat(favorites[index].split(",")[4]) 
									+ ";"
									+ Float.parseFloat(favorites[index].split(",")[5])
									+ ";"
									+ Integer.parseInt(favorites[index].split(",")[6]) 
									+ ";"
									+ Integer.parseInt(favorites[index].split(",")[3]));
							
							xCordPicker = Float.parseFloat(favorites[index].split(",")[4]);
							yCordPicker = Float.parseFloat(favorites[index].split(",")[5]);
							mColor = Integer.parseInt(favorites[index].split(",")[6]);
							brightness = Integer.parseInt(favorites[index].split(",")[3]);

							saveColorToDevice();
							mColorPickerView.resetThumview(Float
									.parseFloat(favorites[index].split(",")[4]),
									Float.parseFloat(favorites[index]
											.split(",")[5]), Integer
											.parseInt(favorites[index]
													.split(",")[6]));
						}

						setColorWithBrightness(Integer
								.parseInt(favorites[index].split(",")[3]));
					}
					favPush = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// Sliding off the swatch clears favPush, which cancels both the pending save
					// and the recall on lift.
					if (!rect.contains((int) x, (int) y)) {
						favPush = false;
					}
					break;
				default:
					break;
				}
				return true;
			}
		};

		findViewById(R.id.fav1).setOnTouchListener(favTouchListener);
		findViewById(R.id.fav2).setOnTouchListener(favTouchListener);
		findViewById(R.id.fav3).setOnTouchListener(favTouchListener);
		findViewById(R.id.fav4).setOnTouchListener(favTouchListener);
	}

	/**
	 * Runs the hold-to-save effect: after 200 ms, if still pressed, it fills the overlay favT with
	 * the current sent color and animates its side margins over 1500 ms. Each step checks favPush
	 * and cancels once it is gone; cancelling also reaches onAnimationEnd, which saves only when
	 * favPush is set and always resets the margins.
	 */
	private void favoriteTransition(final View fav, final View favT,
			final int index) {
		new Handler().postDelayed(new Runnable() {
			public void run() {

				if (favPush) {
					// Inital color change on animation start
					((GradientDrawable) favT.getBackground())
							.setColor(Color.argb(255, _rBrightness,
									_gBrightness, _bBrightness));
					((GradientDrawable) favT.getBackground()).setStroke(0, 0);
					final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) favT
							.getLayoutParams();
					// Runs from the current left margin to the current top margin, and each value
					// is written to both the left and right margins.
					final ValueAnimator animator = ValueAnimator.ofInt(
							params.leftMargin, params.topMargin);

					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								public void onAnimationUpdate(ValueAnimator valueAnimator) {
									if (favPush) {
										params.leftMargin = (Integer) valueAnimator.getAnimatedValue();
										params.rightMargin = (Integer) valueAnimator.getAnimatedValue();
										favT.requestLayout();
									} else {
										animator.cancel();
									}
								}
							});
					animator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Only a completed hold gets here with favPush set. It vibrates for
							// 200 ms and paints the swatch with the brightness-adjusted color. The
							// slot stores the unscaled r, g, b with _brightness, the picker position
							// and mColor.
							if (favPush) {
								Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								vibrator.vibrate(200);
								((GradientDrawable) fav.getBackground())
										.setColor(Color.argb(255, _rBrightness,
												_gBrightness, _bBrightness));
								favorites[index] = r + "," + g + "," + b + ","
										+ _brightness + "," + xCordPicker + ","
										+ yCordPicker + "," + mColor;
								saveFavorites();
							}
							// 30 dp is the margin the overlay returns to; at density 2 that is 60
							// px.
							int px = (int) TypedValue
									.applyDimension(
											TypedValue.COMPLEX_UNIT_DIP,
											30,
											mContext.getResources()
													.getDisplayMetrics());
							params.leftMargin = px;
							params.rightMargin = px;
							favT.requestLayout();
						}
					});
					animator.setDuration(1500);
					animator.start();
				}
			}
		}, 200);
	}

	/**
	 * Scales the unscaled color by brightness percent, caps the channel sum at 70% of 765 (535.5)
	 * by shrinking all three in proportion, stores the result and sends it. White at 100: total
	 * 765, over 229.5, ratio 0.3, each channel 255 - 76.5 = 178. White at 50: 127 each, total 381,
	 * no cap. Pure red at 100 totals 255 and is sent unchanged.
	 */
	private void setColorWithBrightness(int brightnessProgress) {
		int tempr, tempb, tempg;

		tempr = (int) (r * brightnessProgress / 100.0);
		tempg = (int) (g * brightnessProgress / 100.0);
		tempb = (int) (b * brightnessProgress / 100.0);

		double max = 765; // 255 * 3;
		double limit = max * 0.7;
		double total = tempr + tempg + tempb;
		double over = total - limit;
		if (over > 0) {
			double percentOver = over / total;
			tempr = (int) (tempr - tempr * percentOver);
			tempg = (int) (tempg - tempg * percentOver);
			tempb = (int) (tempb - tempb * percentOver);
		}

		_rBrightness = tempr;
		_gBrightness = tempg;
		_bBrightness = tempb;
		// _brightness keeps the progress actually applied; a held favorite stores it as that
		// slot's brightness.
		_brightness = brightnessProgress;

		// The byte cast keeps the low eight bits, so 178 goes out as the byte pattern of -78.
		mAdapter.sendData(new byte[] { (byte) _rBrightness,
				(byte) _gBrightness, (byte) _bBrightness });
	}

	/**
	 * Starts a BLE scan and, 8 seconds later, stops the refresh spinner and redraws the list.
	 */
	private void refreshContent() {
		mAdapter.scanBLE();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
				mAdapter.notifyDataSetChanged();
			}

		}, 8000);
	}

	/**
	 * Re-initialises BLE and reloads the known devices when Bluetooth is
	 * turned on.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields ERROR, which falls to default and does nothing.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					System.out.println("BluetoothAdapter.STATE_OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					System.out.println("BluetoothAdapter.STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					System.out.println("BluetoothAdapter.STATE_ON");
					mAdapter.initBLE();
					mAdapter.loadExistingDevices();
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					System.out.println("BluetoothAdapter.STATE_TURNING_ON");
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Lists the audio files MediaStore marks as music, each with title, artist, file path and
	 * album art. Art comes from a second query per song on the album table; when that finds no row
	 * or a null path, the bundled album_art drawable's resource URI is used.
	 */
	private ArrayList<Music> getPlayList() {
		ArrayList<Music> songsList = new ArrayList<Music>();
		String[] projection = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.ALBUM_ID, };
		// Keeps only rows whose IS_MUSIC flag is nonzero.
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

		Cursor mCursor = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				selection, null, null);
		if (mCursor.moveToFirst()) {
			do {
				String songTitle = mCursor.getString(mCursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				String songArtist = mCursor
						.getString(mCursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				String songPath = mCursor.getString(mCursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				Long albumID = mCursor
						.getLong(mCursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				String albumArt = Uri
						.parse("android.resource://com.dalriza.zevo/" + R.drawable.album_art).toString();

				// ALBUM_ART
				Cursor cursorAlbum = mContext.getContentResolver().query(
						MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Albums._ID,
								MediaStore.Audio.AlbumColumns.ALBUM_ART },
						MediaStore.Audio.Albums._ID + "=" + albumID, null, null);
				if (cursorAlbum != null && cursorAlbum.moveToFirst()) {
					String uri = cursorAlbum
							.getString(cursorAlbum
									.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
					if (uri != null) {
						albumArt = uri;
					}
				}
				if (cursorAlbum != null) {
					cursorAlbum.close();
				}

				Music song = new Music(songTitle, songArtist, songPath, albumArt);
				songsList.add(song);
			} while (mCursor.moveToNext());
		}
		mCursor.close();

		return songsList;
	}

	private void showPopup() {

		View layout = getLayoutInflater().inflate(R.layout.warning_view, null);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		popup = new PopupWindow(layout,
				displayMetrics.widthPixels, displayMetrics.heightPixels, true);
		// Not focusable but touchable, so its buttons and links respond while key focus stays with
		// the activity.
		popup.setFocusable(false);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);

		Button iagree = (Button) layout.findViewById(R.id.iagree_button);
		iagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		
		// Make the clickable link and such
		TextView warninglinkText = (TextView)layout.findViewById(R.id.warninglink);
		warninglinkText.setMovementMethod(LinkMovementMethod.getInstance());
		warninglinkText.setLinkTextColor(Color.parseColor("#ff3399ff"));

		Spannable s = (Spannable) Html.fromHtml( "Refer to <a href=\"https://docs.lighting.example/product-documents\">online document</a> for more specific details" );
		// Each link range gets a second span whose draw state turns underlining off, so links show
		// only in the link color set above.
		for (URLSpan u: s.getSpans(0, s.length(), URLSpan.class)) {
			s.setSpan(new UnderlineSpan() 
			{
				public void updateDrawState(TextPaint tp) 
				{
					tp.setUnderlineText(false);
				}	                                                                                  
			}, s.getSpanStart(u),s.getSpanEnd(u), 0 );              
		}
		
		warninglinkText.setText( s );

		TextView warningtermsofuse = (TextView) layout.findViewById(R.id.warningtermsofuse);
		warningtermsofuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

			        alert.setTitle(Html.fromHtml("<font color='#FF6600'>Terms of Use</font>"));             
			        WebView wv = new WebView(MainActivity.this);
			        wv.loadUrl("file:///android_asset/termsofuse.htm");          
			        alert.setView(wv);
			        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			            }
			        });

			        alert.show(); 
			}
		});

		warningtermsofuse.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch ( event.getAction() )
				{
					case MotionEvent.ACTION_DOWN:
						warningtermsofuse.setTextColor(Color.parseColor("#ff99ffff"));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						warningtermsofuse.setTextColor(Color.parseColor("#ff3399ff"));
						break;
				}
				return false;
			}
			
		});
		// Posting to the decor view delays showAtLocation until the window is attached and has a
		// token, which onCreate itself runs too early for.
		getWindow().getDecorView().post(new Runnable() {
			public void run() {
				popup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			}
		});
	}

	/**
	 * On and off animate the brightness bar to 100 or 0 while the flags force each step's value.
	 * Turtle and rabbit set the speed to 1 or 99, reapply the running preset and animate the speed
	 * bar to its end. Turtle gives factor 99: fade (9, 13860), strobe (24, 4950). Rabbit gives
	 * factor 1: fade (0, 140), strobe (0, 100).
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.off_button:
			setOnButton(false);
			setOffButton(true);
			animateProgress(0, brightnessSeekbar);
			break;
		case R.id.on_button:
			setOnButton(true);
			setOffButton(false);
			animateProgress(100, brightnessSeekbar);
			break;
		case R.id.turtle_button:
			setPresetCurrentProgValue(1);
			if (isFade()) {
				mPreset.applyFade(
						(100 - getPresetCurrentProgValue()) * 10 / 100,
						(100 - getPresetCurrentProgValue()) * 14000 / 100);
			} else if (isFlash()) {
				mPreset.applyFlash(
						(100 - getPresetCurrentProgValue()) * 1500 / 100,
						(100 - getPresetCurrentProgValue()) * 10500 / 100);
			} else if (isSmooth()) {
				mPreset.applySmooth(
						(100 - getPresetCurrentProgValue()) * 1000 / 100,
						(100 - getPresetCurrentProgValue()) * 3000 / 100);
			} else if (isStrobe()) {
				mPreset.applyStrobe(
						(100 - getPresetCurrentProgValue()) * 25 / 100,
						(100 - getPresetCurrentProgValue()) * 5000 / 100);
			}
			// The animation runs the bar through onProgressChanged, which clamps 0 to 1 and 100 to
			// 99, so the stored speed ends where the button set it.
			animateProgress(0, presetSeekbar);
			break;
		case R.id.rabbit_button:
			setPresetCurrentProgValue(99);
			if (isFade()) {
				mPreset.applyFade(
						(100 - getPresetCurrentProgValue()) * 10 / 100,
						(100 - getPresetCurrentProgValue()) * 14000 / 100);
			} else if (isFlash()) {
				mPreset.applyFlash(
						(100 - getPresetCurrentProgValue()) * 1500 / 100,
						(100 - getPresetCurrentProgValue()) * 10500 / 100);
			} else if (isSmooth()) {
				mPreset.applySmooth(
						(100 - getPresetCurrentProgValue()) * 1000 / 100,
						(100 - getPresetCurrentProgValue()) * 3000 / 100);
			} else if (isStrobe()) {
				mPreset.applyStrobe(
						(100 - getPresetCurrentProgValue()) * 50 / 100,
						(100 - getPresetCurrentProgValue()) * 10000 / 100);
			}
			animateProgress(100, presetSeekbar);
			break;
		default:
			break;
		}
	}

	/**
	 * Animates the bar's progress property over 500 ms with deceleration; below Honeycomb the bar
	 * is left unchanged.
	 */
	private void animateProgress(int progress, SeekBar seekbar) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ObjectAnimator animation = ObjectAnimator.ofInt(seekbar, "progress",
					progress);
			animation.setDuration(500); // in milliseconds
			animation.setInterpolator(new DecelerateInterpolator());
			animation.start();
		}
	}

	/**
	 * Takes the picked color's channels as the new unscaled color and sends it at the current
	 * brightness.
	 */
	@Override
	public void onColorSelected(int color) {
		r = Color.red(color);
		g = Color.green(color);
		b = Color.blue(color);
		_rBrightness = Color.red(color);
		_gBrightness = Color.green(color);
		_bBrightness = Color.blue(color);
		
		setColorWithBrightness(brightness);
	}

	/**
	 * While dragging, records the new color in lastColorCode with the last reported thumb
	 * position, stores it for the current device and sends it scaled.
	 */
	@Override
	public void onColorMoved(int color) {
		
		lastColorCode = (Color.red(color) + ";" + Color.green(color) + ";" + Color.blue(color) + ";" + xCordPicker + ";"
				+ yCordPicker + ";" + color + ";" + brightness);
		r = Color.red(color);
		g = Color.green(color);
		b = Color.blue(color);
		saveColorToDevice();
		setColorWithBrightness(brightness);
	}

	/**
	 * Keeps one record per device in the stored set: drops the first record containing the current
	 * device's first ';' field, then adds the device string followed by lastColorCode. Does
	 * nothing when no device is current.
	 */
	private void saveColorToDevice() {

		SharedPreferences settings = mContext.getSharedPreferences(
				Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		Set<String> myDevices = settings.getStringSet(Constants.KEY_DEVICES_SET,
				new HashSet<String>());

		if (BLE_Manager.getInstance(this).getCurrentDevice() != null) {
			for (String deviceData : myDevices) {
				if (deviceData
						.contains(BLE_Manager.getInstance(this)
								.getCurrentDevice().split(";")[0])) {
					myDevices.remove(deviceData);
					break;
				}
			}

			// With no last code, white at brightness 100 with no position is written.
			String temp = BLE_Manager.getInstance(this).getCurrentDevice()
					.concat(";")
					.concat(lastColorCode == null ? "255;255;255;0;0;0;100" : lastColorCode);
			myDevices.add(temp);
			editor.remove(Constants.KEY_DEVICES_SET);
			editor.commit();
			editor.putStringSet(Constants.KEY_DEVICES_SET, myDevices);
			editor.commit();
		}
	}

	/**
	 * These picker callbacks keep the thumb position and color used for favorites, lastColorCode
	 * and restoring the thumb.
	 */
	@Override
	public void colorXCordinate(float xValue) {
		xCordPicker = xValue;

	}

	@Override
	public void colorYCordinate(float yValue) {
		yCordPicker = yValue;
	}

	@Override
	public void colorAngle(int angle) {
		this.angle = angle;
	}

	@Override
	public void colorValue(int colorValue) {
		mColor = colorValue;

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	/**
	 * Applies a stored device color: ignored when either coordinate is 0, otherwise copies color,
	 * position and brightness into the shared state, moves the brightness bar and sends the color.
	 */
	@Override
	public void setCrossHairAndBrightnessPosition(float xValue, float yValue,
			int color, int r, int g, int b, int brigtness) {
		if (xValue == 0 || yValue == 0)
			return;

		// The parameters shadow the static fields, hence the class name.
		MainActivity.r = r;
		MainActivity.g = g;
		MainActivity.b = b;

		xCordPicker = xValue;
		yCordPicker = yValue;
		mColor = color;
		brightness = brigtness;

		
		brightnessSeekbar.setProgress(brigtness);
		setColorWithBrightness(brigtness);
	}

	/**
	 * The color tab stops presets and resends the steady color; the preset tab swaps the controls
	 * and restarts the last preset, if any.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.color_button) {

			resetChart();

			try {
				// Blocks the UI thread for 100 ms between stopping the preset and sending the
				// steady color.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setColorWithBrightness(brightness);
			((RadioButton) findViewById(R.id.color_button))
					.setTextColor(getResources().getColor(R.color.white_overlay));
			((RadioButton) findViewById(R.id.preset_button))
					.setTextColor(getResources().getColor(R.color.orange_color));
			findViewById(R.id.color_picker_control).setVisibility(View.VISIBLE);
			findViewById(R.id.preset_controll).setVisibility(View.GONE);

		} else if (checkedId == R.id.preset_button) {

			((RadioButton) findViewById(R.id.preset_button))
					.setTextColor(getResources().getColor(R.color.white_overlay));
			((RadioButton) findViewById(R.id.color_button))
					.setTextColor(getResources().getColor(R.color.orange_color));
			findViewById(R.id.color_picker_control).setVisibility(View.GONE);
			findViewById(R.id.preset_controll).setVisibility(View.VISIBLE);
			startPresetModes(getLastPresetMode());
		}
	}

	/**
	 * A fixed four-slice ring rotated 225 degrees; tapping a slice selects a preset through
	 * onValueSelected.
	 */
	private void setViewForPreset() {
		mChart = (PieChart) findViewById(R.id.chart1);

		mChart.setHoleRadius(25f);
		mChart.setHoleColor(Color.TRANSPARENT);
		mChart.setTransparentCircleRadius(29f);
		mChart.setDescription("");
		mChart.setRotationAngle(225);
		// disable rotation of the chart by touch
		mChart.setRotationEnabled(false);
		mChart.setHighlightPerTapEnabled(true);
		mChart.setOnChartValueSelectedListener(this);

		setData(3);

		mChart.getLegend().setEnabled(false);
	}

	/**
	 * Builds count + 1 equal slices of value 25, labelled in order from presetNames; count 3 gives
	 * the four slices whose indexes match startPresetModes.
	 */
	private void setData(int count) {
		String[] presetNames = new String[] { "STROBE", "FADE", "FLASH", "SMOOTH" };
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();

		for (int i = 0; i < count + 1; i++) {
			yVals1.add(new Entry(25, i));
		}

		ArrayList<String> xVals = new ArrayList<String>();

		for (int i = 0; i < count + 1; i++)
			xVals.add(presetNames[i % presetNames.length]);

		PieDataSet dataSet = new PieDataSet(yVals1, "");
		dataSet.setSliceSpace(5f);
		dataSet.setSelectionShift(0f);

		colors = new ArrayList<Integer>();
		addColorForSlice();

		dataSet.setColors(colors);

		data = new PieData(xVals, dataSet);
		data.setDrawValues(false);
		data.setValueTextSize(18f);
		data.setValueTextColor(Color.DKGRAY);
		data.setValueTypeface(pieLabelTypeFace);
		mChart.setData(data);

		// undo all highlights
		mChart.highlightValues(null);

		mChart.invalidate();
	}

	/**
	 * Lights the chosen slice, whitens its label and starts the matching preset; nothing happens
	 * when e is null.
	 */
	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		if (e != null) {
			setColorForSliceON(e.getXIndex());
			data.getDataSetByIndex(0).setValueTextColors(
					getLabelsColors(e.getXIndex()));

			startPresetModes(e.getXIndex());
			mChart.invalidate();
		}

	}

	/**
	 * Maps a slice index to a preset: starts it with timings from the current speed, sets the
	 * matching flag and remembers the mode. Any other value, such as -1, does nothing. At speed 50
	 * the factor is 50: strobe (12, 2500), fade (5, 7000), flash (750, 5250), smooth (500, 1500).
	 */
	void startPresetModes(int mode) {

		switch (mode) {
		case 0:
			// STROBE
			mPreset.applyStrobe(
					(100 - getPresetCurrentProgValue()) * 25 / 100,
					(100 - getPresetCurrentProgValue()) * 5000 / 100);
			setFlash(false);
			setSmooth(false);
			setFade(false);
			setStrobe(true);
			setLastPresetMode(0);
			break;
		case 1:
			// FADE
			mPreset.applyFade((100 - getPresetCurrentProgValue()) * 10 / 100,
					(100 - getPresetCurrentProgValue()) * 14000 / 100);
			setFlash(false);
			setSmooth(false);
			setFade(true);
			setStrobe(false);
			setLastPresetMode(1);
			break;
		case 2:
			// FLASH
			mPreset.applyFlash((100 - getPresetCurrentProgValue()) * 1500 / 100,
					(100 - getPresetCurrentProgValue()) * 10500 / 100);
			setFlash(true);
			setSmooth(false);
			setFade(false);
			setLastPresetMode(2);
			break;
		case 3:
			// SMOOTH
			mPreset.applySmooth(
					(100 - getPresetCurrentProgValue()) * 1000 / 100,
					(100 - getPresetCurrentProgValue()) * 3000 / 100);
			setFlash(false);
			setSmooth(true);
			setFade(false);
			setStrobe(false);
			setLastPresetMode(3);
			break;
		}
	}

	/**
	 * Four label colors: white at index, dark gray elsewhere.
	 */
	List<Integer> getLabelsColors(int index) {
		List<Integer> colorList = new ArrayList<Integer>();
		for (int i = 0; i < 4; i++) {
			if (i == index) {
				colorList.add(Color.WHITE);
			} else {
				colorList.add(Color.DKGRAY);
			}
		}
		return colorList;
	}

	List<Integer> getLabelsColorsOFF() {
		List<Integer> colorList = new ArrayList<Integer>();
		for (int i = 0; i < 4; i++) {
			colorList.add(Color.DKGRAY);
		}
		return colorList;
	}

	/**
	 * Paints the chosen slice with the orange resource and the rest light gray, in colors.
	 */
	void setColorForSliceON(int index) {
		int newcolor = getResources().getColor(R.color.orange);
		for (int i = 0; i < 4; i++) {
			if (i == index) {
				colors.set(index, newcolor);
			} else {
				colors.set(i, Color.LTGRAY);
			}
		}
	}

	void setColorForSliceOFF() {
		for (int i = 0; i < 4; i++) {
			colors.set(i, Color.LTGRAY);
		}
	}

	/**
	 * Fills the four initial entries; the ON and OFF setters only replace entries, so this must
	 * run first.
	 */
	void addColorForSlice() {
		for (int i = 0; i < 4; i++) {
			colors.add(Color.LTGRAY);
		}
	}

	/**
	 * Deselecting sets the mode to -1, so reopening the hue panel starts no preset.
	 */
	@Override
	public void onNothingSelected() {
		setFlash(false);
		setSmooth(false);
		setStrobe(false);
		setFade(false);
		resetChart();
		setLastPresetMode(-1);
	}

	/**
	 * Stops any running preset and grays slices and labels; lastPresetMode is left as it is, so
	 * the preset tab can restart it.
	 */
	void resetChart() {
		if (mPreset != null) {
			mPreset.stopPreset();
		}
		setColorForSliceOFF();

		setFlash(false);
		setFade(false);
		setStrobe(false);
		setSmooth(false);
		data.getDataSetByIndex(0).setValueTextColors(getLabelsColorsOFF());
	}

	/**
	 * Appends one timestamped line to today's log file on a new thread per call. The method is
	 * synchronized, so logFile is repointed by one caller at a time, but the writes run outside
	 * that lock.
	 */
	@SuppressLint("SimpleDateFormat")
	public synchronized static void createZevoLogs(final String content) {
		// Points logFile into root whenever its name doesn't contain today's date or it lies
		// elsewhere (the first logFile is made before root is known).
		date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		if (!logFile.getName().contains(date) || !root.equals(logFile.getParentFile())) {
			logFile = new File(root, "Zevo_Logs".concat("_").concat(
					date.concat(".txt")));
		}

		mLoggerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Writes only if the log directory can be written; an IOException is logged, not
				// thrown.
				if (root.canWrite()) {
					try {
						FileWriter logWriter = new FileWriter(logFile, true);
						BufferedWriter bufferWriterOut = new BufferedWriter(
								logWriter);
						// Each entry starts with a newline, then "Logged at:", the time and the
						// content.
						bufferWriterOut.write("\n Logged at: "
								+ new SimpleDateFormat(
										"HH:mm:ss").format(Calendar
										.getInstance().getTime())
										+ ": " + content);
						bufferWriterOut.close();
					} catch (IOException e) {
						Log.e(TAG, e.getLocalizedMessage(), e);
					}
				}
			}
		});

		if (!mLoggerThread.isAlive()) {
		mLoggerThread.start();
		}
	}
}
