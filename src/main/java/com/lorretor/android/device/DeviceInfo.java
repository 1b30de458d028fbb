/*
 * Static helpers that report the device's screen size class, density, dimensions, heap and disk
 * figures. The tablet checks and several size getters first call checkDeviceSize. It lazily fills
 * the shared sDeviceSize from a string resource and never reloads it once set. A value there, from
 * the resource or from setDeviceSize, overrides the screen-layout test. Overloads without a
 * Context use GlobalContext.getContext(). Conversion goes both ways: dip scales dp up by display
 * density, and px divides pixels by densityDpi/160.
 */
package com.lorretor.android.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.core.R;
import com.lorretor.android.util.FZLog;

import java.io.File;
import java.text.DecimalFormat;

public class DeviceInfo {
	
	/**
	 * Forced size class; null means undecided, so the tablet checks fall back to the
	 * configuration's screen layout bucket.
	 */
	private static DeviceSize sDeviceSize;
	
	public static void setDeviceSize(final String pDeviceSize){
		// Parses case-insensitively, so "tablet" becomes TABLET; an unknown name or null throws
		// here, because only checkDeviceSize catches failures.
		sDeviceSize = DeviceSize.getFromString(pDeviceSize);
	}
	
	static void checkDeviceSize(final Context pContext){
		if(sDeviceSize == null){
			try{
				// Any failure, such as a missing resource or a value naming no DeviceSize, is
				// swallowed and leaves the field null, so the lookup is tried again on the next
				// call.
				sDeviceSize = DeviceSize.getFromString(pContext.getString(R.string.core_device_size));
			}catch (final Throwable pThrowable) {}
		}
	}
	
	public static int dp(final int pDP){
		return dip(pDP, GlobalContext.getContext());
	}

	public static int dip(final int pDip, final Context pContext){
		checkDeviceSize(pContext);
		// Multiplies by display density and truncates: 3dp at density 1.5 gives 4.5, returned as
		// 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDip, pContext.getResources().getDisplayMetrics()); 
	}	
	
	public static boolean isTablet(){
		return isTablet(GlobalContext.getContext());
	}
	
	public static boolean isTablet(final Context pContext) {
		checkDeviceSize(pContext);
		
		// A known size class decides outright: HANDSET answers false even on a large-layout
		// screen.
		if(sDeviceSize != null && sDeviceSize.isTablet()){
			return true;
		}else if(sDeviceSize != null){
			return false;
		}
		
		// Fallback reads the screen layout size bucket: LARGE or XLARGE counts as tablet, NORMAL
		// and SMALL do not.
		return ((pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_LARGE) 
			|| ((pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			== Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}
	
	public static boolean isLargeTablet(){
		return isLargeTablet(GlobalContext.getContext());
	}
	
	public static boolean isLargeTablet(final Context pContext){
		checkDeviceSize(pContext);
		
		if(sDeviceSize != null && sDeviceSize.isLargeTablet()){
			return true;
		}else if(sDeviceSize != null){
			return false;
		}
		
		// Without an override only the LARGE bucket qualifies, so an XLARGE screen is not a large
		// tablet here; with an override only SMALL_TABLET is.
		return (pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static boolean isXLargeTablet(){
		return isXLargeTablet(GlobalContext.getContext());
	}
	
	public static boolean isXLargeTablet(final Context pContext){
		checkDeviceSize(pContext);
		
		if(sDeviceSize != null && sDeviceSize.isXLargeTablet()){
			return true;
		}else if(sDeviceSize != null){
			return false;
		}
		
		return (pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Exact match on densityDpi, so in-between densities such as 420 match none of these four
	 * checks.
	 */
	public static boolean isMDPI(final Context pContext) {
		return pContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM;
	}
	
	public static boolean isHDPI(final Context pContext) {
		return pContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH;
	}

	public static boolean isXHDPI (final Context pContext) {
		return pContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH;
	}

	public static boolean isXXHDPI(final Context pContext) {
		return pContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XXHIGH;
	}

	public static void logHeap(final Context pContext) {
		// Integer division by 1048576 (bytes per MB) happens before widening, so these three
		// values are whole megabytes.
		final Double cAllocated = (double) (Runtime.getRuntime().totalMemory() / 1048576);
		final Double cMax = new Double(Runtime.getRuntime().maxMemory() / 1048576);
		final Double cFree = new Double(Runtime.getRuntime().freeMemory() / 1048576);

		// The native figures divide as doubles and keep their fractions, which the format below
		// prints with exactly two decimals.
		final Double cNativeMaxMB = Runtime.getRuntime().maxMemory() / 1048576d;
		final Double cNativeAllocatedMB = (double) Debug
				.getNativeHeapAllocatedSize() / 1048576.0d;
		final Double cNativeTotalMB = (double) Debug.getNativeHeapSize() / 1048576.0d;
		final Double cNativeFreeMB = (double) Debug.getNativeHeapFreeSize() / 1048576.0d;
		final DecimalFormat cDecimalFormat = new DecimalFormat();
		cDecimalFormat.setMaximumFractionDigits(2);
		cDecimalFormat.setMinimumFractionDigits(2);

		FZLog.v("tag", "debug. =================================");
		// The memory class is the per-app heap limit in MB that ActivityManager reports.
		FZLog.v("tag", "memoryclass " + ((ActivityManager) pContext.getSystemService(Activity.ACTIVITY_SERVICE)).getMemoryClass());
		FZLog.v("tag", "runtime maxMemory " + cDecimalFormat.format(cNativeMaxMB) + "MB");
		FZLog.v("tag", "debug.heap native: allocated "
				+ cDecimalFormat.format(cNativeAllocatedMB) + "MB of "
				+ cDecimalFormat.format(cNativeTotalMB) + "MB ("
				+ cDecimalFormat.format(cNativeFreeMB) + "MB free)");

		FZLog.v("tag", "debug.memory: allocated: "
				+ cDecimalFormat.format(cAllocated) + "MB of "
				+ cDecimalFormat.format(cMax) + "MB ("
				+ cDecimalFormat.format(cFree) + "MB free)");
	}
	
	public static void logDisk(Context pContext) {
		DecimalFormat cDecimalFormat = new DecimalFormat();
		cDecimalFormat.setMaximumFractionDigits(2);
		cDecimalFormat.setMinimumFractionDigits(2);
		
		// Free space on the internal /data partition is available blocks times block size,
		// converted to whole MB.
		StatFs stat = new StatFs("/data");
		long blockSizeBytes = stat.getBlockSize();
		long availableBlocksBytes = stat.getAvailableBlocks();
		
		FZLog.v("availableBytes", "availableBytes " + cDecimalFormat.format((double) (availableBlocksBytes * blockSizeBytes / 1048576)));
	
		
		// External storage is measured only while mounted; otherwise only the internal figure is
		// logged.
		Boolean cSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(cSDPresent){
			File cSDCardPath =Environment.getExternalStorageDirectory();
			StatFs sdStat = new StatFs(cSDCardPath.getAbsolutePath());
			long sdAvailSizeBytes = (long) sdStat.getAvailableBlocks() * (long) sdStat.getBlockSize();
			
			FZLog.v("availableBytes", "availableBytes " + cDecimalFormat.format((double) (sdAvailSizeBytes / 1048576)));
		}
	}
	
	public static float getSmallestWidthDP(final Context pContext){
		int widthPixels = pContext.getResources().getDisplayMetrics().widthPixels;
		int heightPixels  = pContext.getResources().getDisplayMetrics().heightPixels;
		
		// Converts the shorter side to dp: 1080x1920 at 480 dpi gives 1080 / 3 = 360.
		return px(heightPixels < widthPixels ? heightPixels : widthPixels, pContext);
	}
	
	public static float convertPixelsToDp(float px, Context context){
		return px(px, context);
	}
	
	/**
	 * Returns dp: pixels divided by densityDpi/160, so 100px at 320 dpi gives 50.
	 */
	public static float px(final float pPx, final Context pContext) {
		final Resources cResources = pContext.getResources();
		final DisplayMetrics cMetrics = cResources.getDisplayMetrics();
		final float cDpi = (float) cMetrics.densityDpi;
		float cPX = (cDpi / 160F);
		final float cDP = pPx / cPX;
		
		return cDP;
	} 
	
	public static boolean isAboveOrEqualToApiLevel(int pApiLevel) {
		return Build.VERSION.SDK_INT >= pApiLevel;
	}
	
	public static int getStatusBarHeight(){
		return getStatusBarHeight(GlobalContext.getContext());
	}	
	
	public static int getStatusBarHeight(final Context pContext){
		checkDeviceSize(pContext);
		
		int result = 0;
		// Looks up the platform's own dimen by name; getIdentifier returns 0 when it is absent,
		// which leaves the result at 0.
		int resourceId = pContext.getResources().getIdentifier("status_bar_height",
		        "dimen", "android");
		
		if (resourceId > 0) {
		    result = pContext.getResources().getDimensionPixelSize(resourceId);
		}
		
		return result;
	}
	
	public static int getScreenHeight(){
		return getScreenHeight(GlobalContext.getContext());
	}
	
	public static int getScreenHeight(final Context pContext){
		checkDeviceSize(pContext);
		return pContext.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static int getScreenHeight(final int pDividedBy){
		// Integer division drops the remainder, and a zero divisor throws ArithmeticException.
		return getScreenHeight() / pDividedBy;
	}
	
	public static int getScreenWidth(final int pDividedBy){
		return getScreenWidth() / pDividedBy;
	}
	
	public static int getScreenWidth(){
		return getScreenWidth(GlobalContext.getContext());
	}
	
	public static int getScreenWidth(final Context pContext){
		checkDeviceSize(pContext);
		return pContext.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static boolean isLessThanXHDPI(final Context mContext){
		// True only for exactly medium or high density; low density such as 120 returns false.
		return isMDPI(mContext) || isHDPI(mContext);
	}
	
	public static int screenWidthPercent(final Context mContext, final float pPercent){
		// pPercent is a fraction, not 0 to 100: width 1080 with 0.25 gives 270, truncated.
		return (int) (mContext.getResources().getDisplayMetrics().widthPixels * pPercent);
	}
	
	/**
	 * Names accepted by setDeviceSize and the resource; SMALL_TABLET answers the large check and
	 * TABLET the xlarge one, and both count as tablets.
	 */
	enum DeviceSize{
		HANDSET,
		SMALL_TABLET,
		TABLET;
		
		public static DeviceSize getFromString(final String pDeviceSize){
			return DeviceSize.valueOf(pDeviceSize.toUpperCase());
		}
		
		public boolean isTablet(){
			return this == TABLET || this == SMALL_TABLET;
		}
		
		public boolean isHandset(){
			return this == HANDSET;
		}
		
		public boolean isXLargeTablet(){
			return this == TABLET;
		}
		
		public boolean isLargeTablet(){
			return this == SMALL_TABLET;
		}
	}
}
