/*
 * Turns accelerometer readings into a vibration level that is shown as a number, a rolling graph
 * and a coloured band label, with popups for calibration, links and exit. Sensor callbacks store
 * only the latest level in currentValue. A Handler loop, started and stopped by the power toggle,
 * samples that value every 50 ms, feeds graphView and the text, and tracks max and average. The
 * calibration percent CALIBETE is loaded from the "settings" preferences in onResume, edited in
 * the calibrate popup, and multiplies every reading. Lifecycle order matters: onCreate sets up
 * sensorManager and appPrefs, and onStart creates myAds, which the click handlers and onResume
 * then use.
 */
package com.evvibex.earthquakealertvibrometer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

public class SPL extends Activity implements SensorEventListener
{

    /**
     * Consecutive item ids added in onCreateOptionsMenu and matched in the switch of
     * onMenuItemSelected.
     */
    public static final int MENU_ABOUT 	= Menu.FIRST    ;
    public static final int MENU_RATE_ME 	= Menu.FIRST + 1;
    public static final int MENU_CALIBRATE = Menu.FIRST + 2;
    public static final int MENU_FACEBOOK = Menu.FIRST + 3;
    public static final int MENU_WEBSITE = Menu.FIRST + 4;
    public static final int MENU_QUIT = Menu.FIRST + 5;

    /**
     * tv shows the numeric reading; ekranik shows the band name on a band-coloured background.
     */
    TextView tv,ekranik;
    ImageView but_settings;
    MyAdsHandler myAds;
    /**
     * Calibration percent that scales each reading by CALIBETE/100, so the default 120 multiplies
     * by 1.2. onResume overwrites it from preferences, and the calibrate popup can set it from 50
     * upward.
     */
    public int CALIBETE=120;
    
    float WYSOKOSC_STICKA = 0.3f;

    /**
     * Inverted flag: true means measuring is stopped and the off image is shown, so the first tap
     * starts the loop.
     */
    boolean but_togle = true;
    ImageView pow_togle;
  
    private GraphView graphView;

    
    private int screenHeight;
    private int screenWidth;
    private SensorManager sensorManager;
    /**
     * Static and only assigned in onCreate, so they are null before the first onCreate.
     */
    public static SharedPreferences appPrefs;
    public static Editor editor;
    Drawable togle_on,togle_off;
    Handler updateHandler;
    Runnable updateRunnable;
    /**
     * currentValue is in raw units, four times the shown number; maxValue and avgValue are in
     * shown units and are reset to 0 and 1 when measuring stops.
     */
    float currentValue,currentAngle=0,maxValue=0,avgValue=1;

    /**
     * pw is non-null only while the exit popup is open; onBackPressed checks it to avoid stacking
     * a second copy.
     */
    PopupWindow pw=null, apw=null, acw=null;

    public void onCreate(Bundle savedInstanceState) 
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.miernik_layout);

	DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
	screenWidth = displaymetrics.widthPixels;
	screenHeight = displaymetrics.heightPixels;

	
	togle_on = getResources().getDrawable(R.drawable.on);
	togle_off = getResources().getDrawable(R.drawable.off);

	ekranik = (TextView)findViewById(R.id.vib_name);
	tv  = (TextView)findViewById(R.id.miernik);
	pow_togle  = (ImageView)findViewById(R.id.power);
	but_settings  = (ImageView)findViewById(R.id.but_settings);

	initUpdateHandler();
	pow_togle.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v)
	    {
		// Stopping resets the statistics and the text so that the next session's max does not
		// carry over.
		if(but_togle)
		{
		    but_togle = false;
		    pow_togle.setImageDrawable(togle_on);
		    startUpdateHandler();
		}
		else
		{
		    but_togle = true;
		    pow_togle.setImageDrawable(togle_off);
		    stopUpdateHandler();
		    maxValue=0;
		    avgValue=1;
		    tv.setText("0.00");
		}
	    }
	});

	but_settings.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v)
	    {
		
		myAds.loadFullScreen();
		onBackPressed();
		
	    }
	});
	
	tv.setText("0.00");
	// Text sizes follow screen height in pixels: on a 1920 px screen, tv gets 1920×0.091 ≈ 174.7
	// px and ekranik gets 1920×0.021 ≈ 40.3 px.
	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.13f*0.7f);
	ekranik.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.07f*0.3f);
	Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font.ttf");
	tv.setTypeface(myTypeface);

	graphView = (GraphView)findViewById(R.id.graph_view);
	
	// Must run after graphView is looked up, because it writes graphView.isSamsung.
	setDevice();
	
	sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	appPrefs = getSharedPreferences("settings", MODE_PRIVATE);
	editor = appPrefs.edit();
	
    }

    private void setDevice()
    {
	
	// Compares the first word of the device name exactly and case-sensitively. For example,
	// manufacturer "abc" with model "abc 5" gives "Abc 5" and the first word "Abc".
	String sm = getDeviceName().split(" ")[0];
	if(sm.compareTo("Samsung")==0||sm.compareTo("HTC")==0)
	{
	    graphView.isSamsung=true;
	}	
    }

    public String getDeviceName()
    {
	String manufacturer = Build.MANUFACTURER;
	String model = Build.MODEL;
	// Avoids repeating the maker when the model string already begins with it.
	if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	} else {
	    return capitalize(manufacturer) + " " + model;
	}
    }

    private String capitalize(String s)
    {
	// Null or empty gives "", so the split in setDevice yields one empty word that matches
	// nothing.
	if (s == null || s.length() == 0) {
	    return "";
	}
	char first = s.charAt(0);
	if (Character.isUpperCase(first))
	{
	    return s;
	}
	else {
	    return Character.toUpperCase(first) + s.substring(1);
	}
    } 

    public void stopUpdateHandler()
    {
	// Removing the pending tick ends the loop, because run reposts itself only when it executes.
	updateHandler.removeCallbacks(updateRunnable);
    }

    public void startUpdateHandler()
    {
	// The first tick comes after 100 ms; later ticks come from run reposting itself.
	updateHandler.postDelayed(updateRunnable, 100);
    }

    public void initUpdateHandler()
    {
	
	updateHandler = new Handler();
	updateRunnable = new Runnable() 
	{
	    // Starts at 11, so the first band label appears on the 11th tick, not the first.
	    public int ticksToLabel =11;
	    
	    @Override
	    public void run() 
	    {
		graphView.addDataPoint(currentValue);
		// The shown value is currentValue/4, so a raw 14 displays "3.50" and falls in the second
		// band.
		tv.setText(String.format("%.2f", currentValue/4));

		countValues(currentValue/4);
		
		// ticksToLabel counts 11 ticks, so the label and colour change about every 550 ms while the number
		// changes every tick.
		ticksToLabel--;
		if(ticksToLabel==0)
		{
		    caseName(currentValue/4);
		    ticksToLabel = 11;

		}
		// Reposts itself for the next tick; stopUpdateHandler breaks this chain.
		updateHandler.postDelayed(this, 50);
	    }
	};

    }

    public void countValues(float cv)
    {

	// maxValue is the running maximum since the last stop. avgValue is the midpoint of that max
	// and the current sample, not a mean over time: with max 6 and cv 2 it becomes 4.
	if(cv > maxValue) maxValue=cv;
	avgValue = (maxValue+cv)/2;
    }
    public void caseName(float cv)
    {
	String bandName;
	int bandColor;

	
	// Each band's upper bound is inclusive: 7.00 gets the third band and 7.01 the fourth. Every
	// colour uses alpha 150, so the background stays translucent.
	if(cv <= 2)
	{

	    bandName = getString(R.string.sc12);
	    bandColor = Color.argb(150,108, 221, 255);

	}
	else if(cv <= 5)
	{
	    bandName = getString(R.string.sc35);
	    bandColor = Color.argb(150,83, 255, 124);

	}
	else if(cv <= 7)
	{
	    bandName = getString(R.string.sc67);
	    bandColor = Color.argb(150, 255, 254, 110);
	}
	else if(cv <= 9)
	{
	    bandName = getString(R.string.sc89);
	    bandColor = Color.argb(150, 255, 175, 51);
	}
	else
	{
	    bandName = getString(R.string.sc10);
	    bandColor = Color.argb(150, 255, 25, 50);
	}

	String scx = String.format("%.2f", avgValue);
	String scy = String.format("%.2f", maxValue);
	
	ekranik.setText(bandName);
	ekranik.setBackgroundColor(bandColor);
	
    }

    @Override
    public void onBackPressed()
    {
	myAds.backAddScreen(false);
	
	// Up to Honeycomb the back key opens the legacy options menu; on later versions it opens the
	// exit popup unless one is already showing.
	if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB){
	    openOptionsMenu();
	}else{
	    
	    if(pw == null){
		menuExit();
	    }
	}
    }

    
    /**
     * The override of onBackPressed replaces the default back action, so the quit paths call this
     * to reach it.
     */
    public void doBackPress(){
	super.onBackPressed();
    }

    private void menuExit()
    {

	LayoutInflater layoutInflater  = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);  
	View pwLayout = layoutInflater.inflate(R.layout.exit, null);  

	pw = new PopupWindow(pwLayout, WindowManager.LayoutParams.WRAP_CONTENT,  
		WindowManager.LayoutParams.WRAP_CONTENT); 

	// A background drawable lets this focusable popup close on a touch outside it or on the back
	// key.
	pw.setBackgroundDrawable(new BitmapDrawable()); 
		
	pwLayout.findViewById(R.id.quit).setOnClickListener(new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {

		// Quitting clears pw, then runs the default back action and finish.
		pw.dismiss();
		pw = null;
		myAds.backAddScreen(true);
		doBackPress();
		finish();
	    }
	});

	pwLayout.findViewById(R.id.rate).setOnClickListener(new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {

		String market = getString(R.string.market_url);
		final String url = market + getString(R.string.rate_package);

		Intent intent = new Intent(Intent.ACTION_VIEW); 
		Uri u = Uri.parse(url);
		intent.setData(u);

		// Any exception from the launch shows the browser-not-found toast instead of crashing.
		try
		{
		    startActivity(intent);
		    com.google.analytics.tracking.android.Tracker myTracker = com.google.analytics.tracking.android.EasyTracker.getTracker();
		    myTracker.sendEvent(
			    "Rate me",  // Kategoria zdarzenia zdefiniowana przez Ciebie (obowiązkowa)
			    "Kliknięto rate me",  // Etykieta akcji (obowiązkowa)
			    url,
			    1L);
		    
		}
		catch (Exception e)
		{
		    Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound), Toast.LENGTH_SHORT).show();
		}
	    }
	});
	
	pwLayout.findViewById(R.id.facebook).setOnClickListener(new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		// Each link button clears pw before acting, so a later back press can open the popup
		// again.
		pw.dismiss();
		pw = null;
		goUrl(R.string.facebook_url);
	    }
	});

	pwLayout.findViewById(R.id.website).setOnClickListener(new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		pw.dismiss();
		pw = null;
		goUrl(R.string.website_url);
	    }
	});

	pwLayout.findViewById(R.id.about).setOnClickListener(new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		pw.dismiss();
		pw = null;
		MenuAbout();
	    }
	});

	pwLayout.findViewById(R.id.calibrete).setOnClickListener(new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		pw.dismiss();
		pw = null;
		MenuCalibrate();
	    }
	});

	pwLayout.findViewById(R.id.others).setOnClickListener(new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		pw.dismiss();
		pw = null;
		goUrl(R.string.allaps_url);
	    }
	});
	
	// Also clears pw when the popup is closed by an outside touch or the back key, which keeps the
	// null check in onBackPressed accurate.
	pw.setOnDismissListener(new OnDismissListener() {
	    @Override
	    public void onDismiss() { pw= null; }
	});
	
	pw.setFocusable(true);
	// Anchored to the root layout and centred on the screen.
	pw.showAtLocation((View)findViewById(R.id.lay_root), Gravity.CENTER, 0, 0);

    }

    private void MenuAbout()
    {

	LayoutInflater layoutInflater  = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);  
	View pwLayout = layoutInflater.inflate(R.layout.about, null);  

	// Full width, with height set by the about layout's content.
	apw = new PopupWindow(pwLayout, WindowManager.LayoutParams.MATCH_PARENT,  
		WindowManager.LayoutParams.WRAP_CONTENT);  

	apw.setBackgroundDrawable(new BitmapDrawable()); 

	Button b1 = (Button)pwLayout.findViewById(R.id.buttonOK);
	b1.setOnClickListener(new OnClickListener() {  

	    @Override  
	    public void onClick(View v) {  
		apw.dismiss();
		apw = null;
	    }  
	});  
	
	apw.setFocusable(true);
	apw.showAtLocation((View)findViewById(R.id.lay_root), Gravity.CENTER, 0, 0);

    }
    
    private void MenuCalibrate()
    {

	LayoutInflater layoutInflater  = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);  
	View pwLayout = layoutInflater.inflate(R.layout.calibrate, null);  

	acw = new PopupWindow(pwLayout, WindowManager.LayoutParams.MATCH_PARENT,  
		WindowManager.LayoutParams.WRAP_CONTENT);  

	acw.setBackgroundDrawable(new BitmapDrawable()); 
	
	final TextView tx_mod = (TextView)pwLayout.findViewById(R.id.modif);
	
	String mod_msg = "مضاعفة: "+CALIBETE+" %";
	tx_mod.setText(mod_msg);

	// seek bar progress 0.. maps to calibration percent 50..
	final SeekBar calibBar = (SeekBar)pwLayout.findViewById(R.id.calib_bar);
	// With the default 120 the bar starts at progress 70.
	calibBar.setProgress(CALIBETE-50);
	calibBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
	    
	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	    }
	    
	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
		
	    }
	    
	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		// Only previews the value in the label; nothing is saved until OK is pressed.
		int percent = seekBar.getProgress()+50;

		String mod_msg = "مضاعفة: "+percent+" %";
		tx_mod.setText(mod_msg);
	    }
	});

	
	Button b1 = (Button)pwLayout.findViewById(R.id.cal_ok);
	b1.setOnClickListener(new OnClickListener() {  

	    @Override  
	    public void onClick(View v) {  
		acw.dismiss();
		acw = null;
		// Saves under the same "calib" key that onResume reads back with the same default of 120;
		// commit writes synchronously.
		CALIBETE = calibBar.getProgress()+50;
    	    	editor.putInt("calib", CALIBETE);
    	    	editor.commit();
	    }  
	});  

	Button b2 = (Button)pwLayout.findViewById(R.id.cal_cancel);
	b2.setOnClickListener(new OnClickListener() {  

	    @Override  
	    public void onClick(View v) {  
		// Cancel leaves CALIBETE and the stored value unchanged.
		acw.dismiss();
		acw = null;
	    }  
	});  
	
	acw.setFocusable(true);
	acw.showAtLocation((View)findViewById(R.id.lay_root), Gravity.CENTER, 0, 0);

    }

    private void goUrl(int id)
    {
	String url = getString(id);
	Intent brows = new Intent(Intent.ACTION_VIEW);  
	Uri u = Uri.parse(url);
	brows.setData(u);
	// Only ActivityNotFoundException is caught here, unlike the rate paths, which catch any
	// Exception.
	try
	{
	    startActivity(brows);
	}
	catch (ActivityNotFoundException e)
	{
	    Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound), Toast.LENGTH_SHORT).show();
	}

    }
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
	menu.add(0, MENU_ABOUT 	  , 0, getString(R.string.about));
	menu.add(0, MENU_RATE_ME  , 0, getString(R.string.rate_me));
	menu.add(0, MENU_CALIBRATE, 0, getString(R.string.calibrate));
	menu.add(0, MENU_FACEBOOK, 0, getString(R.string.facebook));
	menu.add(0, MENU_WEBSITE , 0, getString(R.string.website));
	menu.add(0, MENU_QUIT , 0, getString(R.string.quit));
	return true;
    } 

    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
	// Stays true for the listed ids and becomes false only for unknown ones, letting the platform
	// handle those.
	boolean handled = true;

	switch(item.getItemId()) 
	{		
	    case MENU_ABOUT:
		MenuAbout();
		break;
	    case MENU_RATE_ME:
		
		String market = getString(R.string.market_url);
		final String url = market + getString(R.string.rate_package);

		Intent intent = new Intent(Intent.ACTION_VIEW);  
		Uri u = Uri.parse(url);
		intent.setData(u);

		try
		{
		    startActivity(intent);
		    com.google.analytics.tracking.android.Tracker myTracker = com.google.analytics.tracking.android.EasyTracker.getTracker();
		    myTracker.sendEvent(
			    "Rate me",  // Kategoria zdarzenia zdefiniowana przez Ciebie (obowiązkowa)
			    "Kliknięto rate me",  // Etykieta akcji (obowiązkowa)
			    url,
			    1L);
		    
		    
		}
		catch (Exception e)
		{
		    Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound), Toast.LENGTH_SHORT).show();
		}
		break;
	    case MENU_CALIBRATE:
		MenuCalibrate();
		break;
	    case MENU_FACEBOOK:
		goUrl(R.string.facebook_url);
		break;
	    case MENU_WEBSITE:
		goUrl(R.string.website_url);
		break;
	    case MENU_QUIT:
		// Same quit sequence as the exit popup's quit button.
		myAds.backAddScreen(true);
		doBackPress();
		finish();
		break;
	    default:

		handled = false;
		break;
	}
	return handled;
    }


    public void onSensorChanged(SensorEvent event) 
    {
	Sensor sensor = event.sensor;
	// Only accelerometer events reach the conversion; other sensor types are ignored.
	if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
	{
	    getAccelerometer(event);
	}
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
    }

    private void getAccelerometer(SensorEvent event)
    {
	float[] values = event.values;
	// Movement
	float x = values[0];
	float y = values[1];
	float z = values[2];
            
	// deviation from gravity on a log scale, scaled by the calibration percent; under 0.1 m/s² reads zero
	float a =(float) Math.sqrt(x * x + y * y + z * z);
	a = a - SensorManager.GRAVITY_EARTH;
	a = a*10;
            float f =Math.max(0f, (float) Math.log(Math.abs(a)));
            a = Math.abs(f*5);
            
	a = a*(0.01f*CALIBETE);
            currentValue = a;
	
    }

    protected void onStart() 
    {
	super.onStart();
	// A new handler is built on every start; later lifecycle methods and the buttons use it.
	myAds = new MyAdsHandler(this);
	myAds.addView((RelativeLayout)findViewById(R.id.adds_banner));
	myAds.loadFullScreen();
	com.google.analytics.tracking.android.EasyTracker.getInstance().activityStart(this);
    }

    protected void onStop() 
    {
	super.onStop();
	com.google.analytics.tracking.android.EasyTracker.getInstance().activityStop(this);

    }

    @Override
    protected void onResume()
    {
	super.onResume();
	myAds.onAdResume();

	// Reloading here picks up a value saved by the calibrate popup.
	CALIBETE = appPrefs.getInt("calib", 120);
	     
	// Registered at the fastest rate, but each event only overwrites currentValue, and the loop
	// reads it every 50 ms.
	sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    protected void onPause()
    {
	super.onPause();
	myAds.onAdPause();
	// Unregistering on pause stops sensor events while the activity is not in the foreground.
	sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy()
    {
	myAds.onAdDestroy();
	// Removes any pending tick so that run is not called after the activity is destroyed.
	stopUpdateHandler();
	super.onDestroy();
    }

}
