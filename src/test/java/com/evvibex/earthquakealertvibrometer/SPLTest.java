/*
 * Drives the SPL activity under Robolectric and checks what a user sees: the meter screen at
 * launch, the ticking reading with its max, average, band label and graph, calibration, device
 * detection, and the exit popup and options menu. Helpers fake the launcher start, feed
 * accelerometer samples and advance the main looper clock so posted ticks run. Tests read SPL's
 * package-visible fields (pw, apw, acw, CALIBETE, maxValue, avgValue, updateHandler) next to
 * on-screen text, so those fields must keep their names and visibility.
 */
package com.evvibex.earthquakealertvibrometer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SPLTest
{

    // |g| = 9.80665 + 1 gives 5 ln 10 x 1.2 = 13.8155, shown as 13.8155 / 4 = 3.45.
    static final float G_PLUS_1 = 10.80665f;
    // |g| = 9.80665 + 0.5 gives 5 ln 5 x 1.2 = 9.6566, shown as 2.41.
    static final float G_PLUS_HALF = 10.30665f;

    /**
     * Kept so a test can pause, stop and destroy the activity and then call start again on the
     * same sensor manager.
     */
    ActivityController<SPL> controller;
    SPL spl;
    SensorManager sensorManager;

    /** Starts SPL as the launcher does, with an accelerometer on the phone. */
    private void start()
    {
	Context app = RuntimeEnvironment.getApplication();
	sensorManager = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
	// The sensor is added only when missing, because start runs more than once in the maker loop
	// and in the calibration restart.
	if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
	{
	    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}
	// The launch intent comes from the package manager, so the activity starts as the home screen
	// would start it; setup then runs create, start and resume.
	Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	controller = Robolectric.buildActivity(SPL.class, launch).setup();
	spl = controller.get();
    }

    private void sample(float z)
    {
	// Only z is set and x and y are zero, so the vector's magnitude equals |z|, which makes the
	// G_PLUS constants exact.
	Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	shadowOf(sensorManager).sendSensorEventToListeners(
		SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {0, 0, z}).build());
    }

    private void idle(long ms)
    {
	// Moves the paused main looper clock forward and runs every runnable that falls due, which is
	// how the meter's ticks happen here.
	ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    private String text(int id)
    {
	return ((TextView)spl.findViewById(id)).getText().toString();
    }

    private int drawableRes(int id)
    {
	// Reads back the resource id the drawable was inflated from, which tells the on and off power
	// icons apart.
	return shadowOf(((ImageView)spl.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void clickInExitPopup(int id)
    {
	// The buttons live in the popup's own content view, not in the activity layout, so they are
	// found through pw.
	spl.pw.getContentView().findViewById(id).performClick();
    }

    private void openedUrl(int urlId)
    {
	// Takes the earliest started intent not yet read, so successive calls see successive link
	// launches.
	Intent opened = shadowOf(spl).getNextStartedActivity();
	assertEquals(Intent.ACTION_VIEW, opened.getAction());
	assertEquals(spl.getString(urlId), opened.getDataString());
    }

    // The launcher start shows the meter screen.

    @Test
    public void launcherStartShowsTheMeterScreen()
    {
	start();
	assertEquals("0.00", text(R.id.miernik));
	Typeface font = ((TextView)spl.findViewById(R.id.miernik)).getTypeface();
	assertNotNull(font);
	assertNotEquals(Typeface.DEFAULT, font);
	assertEquals(spl.getString(R.string.sc12), text(R.id.vib_name));
	assertEquals(R.drawable.off, drawableRes(R.id.power));
	for(int id : new int[] {R.id.vib_name, R.id.miernik, R.id.power, R.id.but_settings, R.id.graph_view, R.id.adds_banner})
	{
	    assertTrue(spl.findViewById(id).isShown());
	}
    }

    // The meter.

    @Test
    public void powerToggleStartsTheLoopAndTheNextTapStopsAndResets()
    {
	// The first tick falls 100 ms after power on: at 99 ms the reading is still 0.00, and 1 ms
	// later it shows 3.45.
	start();
	sample(G_PLUS_1);
	spl.findViewById(R.id.power).performClick();
	assertEquals(R.drawable.on, drawableRes(R.id.power));
	idle(99);
	assertEquals("0.00", text(R.id.miernik));
	idle(1);
	assertEquals("3.45", text(R.id.miernik));
	assertEquals(3.454, spl.maxValue, 0.001);

	// Switching off resets maxValue to 0 and avgValue to 1, and samples arriving afterwards leave
	// the display at 0.00.
	spl.findViewById(R.id.power).performClick();
	assertEquals(R.drawable.off, drawableRes(R.id.power));
	assertEquals("0.00", text(R.id.miernik));
	assertEquals(0f, spl.maxValue, 0f);
	assertEquals(1f, spl.avgValue, 0f);
	sample(G_PLUS_1);
	idle(500);
	assertEquals("0.00", text(R.id.miernik));
    }

    @Test
    public void eachTickShowsTheReadingAndKeepsMaxAndAverage()
    {
	start();
	spl.findViewById(R.id.power).performClick();
	// Below gravity counts as much as above it.
	sample(SensorManager.GRAVITY_EARTH - 1);
	idle(100);
	assertEquals("3.45", text(R.id.miernik));
	sample(G_PLUS_HALF);
	idle(50);
	assertEquals("2.41", text(R.id.miernik));
	assertEquals(3.454, spl.maxValue, 0.001);
	// After two ticks the average is their mean: (3.454 + 2.414) / 2 = 2.934.
	assertEquals((3.454 + 2.414) / 2, spl.avgValue, 0.001);
	// Nearly still (under 0.1 m/s² off gravity) and exactly still both read zero.
	sample(9.85f);
	idle(50);
	assertEquals("0.00", text(R.id.miernik));
	sample(SensorManager.GRAVITY_EARTH);
	idle(50);
	assertEquals("0.00", text(R.id.miernik));
    }

    @Test
    public void savedCalibrationScalesTheReading()
    {
	// Saved before start so the activity reads it at creation; the factor 1.2 becomes 0.6, so
	// 13.8155 / 1.2 x 0.6 / 4 = 1.727, shown as 1.73.
	RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("calib", 60).commit();
	start();
	spl.findViewById(R.id.power).performClick();
	sample(G_PLUS_1);
	idle(100);
	// 5 ln 10 x 0.6 / 4
	assertEquals("1.73", text(R.id.miernik));
    }

    @Test
    public void everyEleventhTickShowsTheBandOnItsColour()
    {
	start();
	spl.findViewById(R.id.power).performClick();
	sample(G_PLUS_1);
	// 100 ms plus nine 50 ms steps makes ten ticks, and the label still shows the starting band.
	idle(100 + 9 * 50);
	assertEquals(spl.getString(R.string.sc12), text(R.id.vib_name));
	idle(50);
	// On the eleventh tick 3.45 falls between 2 and 5, giving band sc35, on a background with
	// alpha 150 in the graph's line colour.
	assertEquals(spl.getString(R.string.sc35), text(R.id.vib_name));
	assertEquals(Color.argb(150, 83, 255, 124), ((ColorDrawable)spl.findViewById(R.id.vib_name).getBackground()).getColor());
    }

    @Test
    public void bandBoundsAreInclusive()
    {
	start();
	// Each bound value stays in the lower band, and 0.01 above it moves to the next.
	float[] values = {2f, 2.01f, 5f, 5.01f, 7f, 7.01f, 9f, 9.01f};
	int[] bands = {R.string.sc12, R.string.sc35, R.string.sc35, R.string.sc67, R.string.sc67, R.string.sc89, R.string.sc89, R.string.sc10};
	for(int i = 0; i < values.length; i++)
	{
	    spl.caseName(values[i]);
	    assertEquals("at " + values[i], spl.getString(bands[i]), text(R.id.vib_name));
	}
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphDrawsTheRawReadingsNewestAtTheRightScaledToFit()
    {
	start();
	GraphView graph = (GraphView)spl.findViewById(R.id.graph_view);
	spl.findViewById(R.id.power).performClick();
	sample(G_PLUS_1);
	idle(100);
	sample(G_PLUS_HALF);
	idle(50);
	assertEquals(2, graph.ilePunktow);
	// The graph keeps the raw 13.8155 rather than the displayed 3.45, so the line's shape matches
	// the readings.
	assertEquals(13.8155f, graph.punkty[0], 0.001f);
	assertEquals(9.6566f, graph.punkty[1], 0.001f);
	// The newest point ends the line at the right edge, 9.6566 / 13.8155 of the height up.
	Bitmap bmp = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
	graph.draw(new Canvas(bmp));
	int w = graph.getWidth(), h = graph.getHeight();
	// The older value 13.8155 is the scale, so the newest point sits at h - 9.6566 / 13.8155 x h,
	// about 0.30 h from the top.
	int yNewest = (int)(h * (1 - 9.6566f / 13.8155f));
	assertNotEquals(0, bmp.getPixel(w - 1, yNewest));
	// Three pixels under that end the two pixel wide line leaves the bitmap transparent.
	assertEquals(0, bmp.getPixel(w - 1, yNewest + 3));
	// The older, larger point sets the scale, so it sits at the top.
	assertNotEquals(0, bmp.getPixel(w - 4, 0));
	assertEquals(0, bmp.getPixel(w / 2, 0));
	// A hundred more ticks re-add the last sample, so the buffer stops at MAX_PUNKTOW with 9.6566
	// in the newest slot.
	idle(50 * GraphView.MAX_PUNKTOW);
	assertEquals(GraphView.MAX_PUNKTOW, graph.ilePunktow);
	assertEquals(9.6566f, graph.punkty[GraphView.MAX_PUNKTOW - 1], 0.001f);
    }

    @Test
    public void samsungAndHtcDrawOnASoftwareLayerMatchedByCase()
    {
	String[] makers = {"samsung", "HTC", "SAMSUNG", "htc"};
	// Matching is case-sensitive: only "samsung" in lower case and "HTC" in upper case switch to
	// software drawing.
	boolean[] software = {true, true, false, false};
	for(int i = 0; i < makers.length; i++)
	{
	    ShadowBuild.setManufacturer(makers[i]);
	    ShadowBuild.setModel("X1");
	    start();
	    GraphView graph = (GraphView)spl.findViewById(R.id.graph_view);
	    spl.findViewById(R.id.power).performClick();
	    // GraphView sets the layer in addDataPoint, so one tick after power on is needed before
	    // the layer type changes.
	    idle(100);
	    assertEquals(makers[i], software[i], graph.isSamsung);
	    assertEquals(makers[i], software[i] ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, graph.getLayerType());
	    // Destroyed before the next start, so each maker is read by a fresh activity.
	    controller.pause().stop().destroy();
	}
    }

    @Test
    public void deviceNameIsCapitalisedWithoutTheMakerTwice()
    {
	start();
	ShadowBuild.setManufacturer("samsung");
	ShadowBuild.setModel("SM-G991B");
	assertEquals("Samsung SM-G991B", spl.getDeviceName());
	ShadowBuild.setManufacturer("google");
	ShadowBuild.setModel("google Pixel");
	// A model that already begins with the maker gets the maker only once, with its first letter
	// capitalised.
	assertEquals("Google Pixel", spl.getDeviceName());
    }

    // The exit popup and the options menu.

    @Test
    public void backAndSettingsButtonShowOneExitPopup()
    {
	start();
	spl.onBackPressed();
	assertTrue(spl.pw.isShowing());
	Object first = spl.pw;
	spl.onBackPressed();
	// A second back press reuses the showing popup instead of opening another.
	assertSame(first, spl.pw);
	spl.pw.dismiss();
	// Dismissing clears pw, so the settings button below has to build a new popup.
	assertNull(spl.pw);
	spl.findViewById(R.id.but_settings).performClick();
	assertTrue(spl.pw.isShowing());
    }

    @Test
    public void rateOpensTheStoreAndSendsTheEventOrToastsWhenNothingOpensIt()
    {
	start();
	ShadowLog.clear();
	spl.onBackPressed();
	clickInExitPopup(R.id.rate);
	Intent opened = shadowOf(spl).getNextStartedActivity();
	assertEquals(Intent.ACTION_VIEW, opened.getAction());
	assertEquals("market://details?id=com.evvibex.earthquakealertvibrometer", opened.getDataString());
	assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("Rate me"));

	// From here on, starting an activity that nothing resolves throws, which makes SPL fall back
	// to the not-found toast.
	shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	clickInExitPopup(R.id.rate);
	assertEquals(spl.getString(R.string.msg_browsernotfound), ShadowToast.getTextOfLatestToast());
	// The log still holds one Tracker line, so the rate event is only sent after the store opens.
	assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
    }

    @Test
    public void linkButtonsCloseThePopupAndOpenTheirPagesOrToast()
    {
	start();
	int[] buttons = {R.id.facebook, R.id.website, R.id.others};
	int[] urls = {R.string.facebook_url, R.string.website_url, R.string.allaps_url};
	for(int i = 0; i < buttons.length; i++)
	{
	    spl.onBackPressed();
	    clickInExitPopup(buttons[i]);
	    assertNull(spl.pw);
	    openedUrl(urls[i]);
	}
	shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	spl.onBackPressed();
	clickInExitPopup(R.id.website);
	assertEquals(spl.getString(R.string.msg_browsernotfound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutReplacesTheExitPopupAndOkClosesIt()
    {
	start();
	spl.onBackPressed();
	clickInExitPopup(R.id.about);
	assertNull(spl.pw);
	assertTrue(spl.apw.isShowing());
	spl.apw.getContentView().findViewById(R.id.buttonOK).performClick();
	assertNull(spl.apw);
    }

    @Test
    public void calibrateOkIsKeptAcrossARestartAndCancelChangesNothing()
    {
	start();
	spl.onBackPressed();
	clickInExitPopup(R.id.calibrete);
	assertNull(spl.pw);
	View popup = spl.acw.getContentView();
	TextView modif = (TextView)popup.findViewById(R.id.modif);
	SeekBar bar = (SeekBar)popup.findViewById(R.id.calib_bar);
	// The default factor 120 shows as progress 70, so the shown percent is progress + 50; progress
	// 30 shows 80.
	assertEquals("مضاعفة: 120 %", modif.getText().toString());
	assertEquals(70, bar.getProgress());
	bar.setProgress(30);
	assertEquals("مضاعفة: 80 %", modif.getText().toString());
	popup.findViewById(R.id.cal_cancel).performClick();
	assertNull(spl.acw);
	// Cancel leaves the factor at its default 120 even though the bar was moved.
	assertEquals(120, spl.CALIBETE);

	spl.onBackPressed();
	clickInExitPopup(R.id.calibrete);
	((SeekBar)spl.acw.getContentView().findViewById(R.id.calib_bar)).setProgress(10);
	spl.acw.getContentView().findViewById(R.id.cal_ok).performClick();
	// OK with progress 10 stores 60.
	assertEquals(60, spl.CALIBETE);

	controller.pause().stop().destroy();
	// The restarted activity reads 60 back from the settings preferences.
	start();
	assertEquals(60, spl.CALIBETE);
    }

    @Test
    public void quitClosesThePopupAndFinishes()
    {
	start();
	spl.findViewById(R.id.power).performClick();
	spl.onBackPressed();
	clickInExitPopup(R.id.quit);
	assertNull(spl.pw);
	assertTrue(spl.isFinishing());
	controller.pause().stop().destroy();
	// After destroy no tick is left waiting on the handler.
	assertFalse(spl.updateHandler.hasCallbacks(spl.updateRunnable));
    }

    @Test
    public void optionsMenuItemsDoWhatTheirButtonsDo()
    {
	start();
	RoboMenu menu = new RoboMenu(spl);
	assertTrue(spl.onCreateOptionsMenu(menu));
	int[] titles = {R.string.about, R.string.rate_me, R.string.calibrate, R.string.facebook, R.string.website, R.string.quit};
	for(int i = 0; i < titles.length; i++)
	{
	    // Menu item ids run on from MENU_ABOUT in the same order as the titles.
	    assertEquals(spl.getString(titles[i]), menu.findItem(SPL.MENU_ABOUT + i).getTitle().toString());
	}
	assertTrue(shadowOf(spl).clickMenuItem(SPL.MENU_ABOUT));
	assertTrue(spl.apw.isShowing());
	shadowOf(spl).clickMenuItem(SPL.MENU_CALIBRATE);
	assertTrue(spl.acw.isShowing());
	shadowOf(spl).clickMenuItem(SPL.MENU_RATE_ME);
	assertEquals("market://details?id=com.evvibex.earthquakealertvibrometer", shadowOf(spl).getNextStartedActivity().getDataString());
	shadowOf(spl).clickMenuItem(SPL.MENU_FACEBOOK);
	openedUrl(R.string.facebook_url);
	shadowOf(spl).clickMenuItem(SPL.MENU_WEBSITE);
	openedUrl(R.string.website_url);
	// An unknown id is not handled, and nothing so far has finished the activity.
	assertFalse(shadowOf(spl).clickMenuItem(999));
	assertFalse(spl.isFinishing());
	shadowOf(spl).clickMenuItem(SPL.MENU_QUIT);
	assertTrue(spl.isFinishing());
    }

}
