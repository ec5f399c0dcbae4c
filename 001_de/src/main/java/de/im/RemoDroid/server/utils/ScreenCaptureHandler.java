/*
 * Captures the screen on a background thread by the method chosen in init and passes each JPEG and
 * its changed rectangle to ServerService for sending. The method is framebuffer through native
 * code, a native screencap binary reached over a local connection that needs root, or a media
 * projection. init prepares that source and sets the native JPEG quality, and on failure it stores
 * a reason in errorMsg. run sleeps on this object's monitor until clients are present and
 * startPicLoop notifies it, then captures and sends each round while clients remain. Call init
 * before start, because run reads rawScreenType, lc and sc.
 */
package de.im.RemoDroid.server.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.stericson.RootShell.RootShell;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.MainActivity;
import de.im.RemoDroid.server.media.projection.ScreenCapture;
import de.im.RemoDroid.server.natives.ScreenCaptureNative;
import de.im.RemoDroid.server.network.LocalClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenCaptureHandler extends Thread{
	
	static final int AUTO=101;
	public static final int FRAMEBUFFER=0;
	static final int SURFACEFLINGER=1;
	static final int SCREEN_CAP=2;
	static final int MEDIA_PROJECTION=3;
	
	
	
	public static byte[] pic_old;
	public static byte[] pic;
	/**
	 * Set by init and setQuality and cleared at the start of the next capture round; only the
	 * framebuffer method also resets native buffers.
	 */
	public static boolean refreshBuffers;
	/**
	 * Extra pause in milliseconds after every round when positive.
	 */
	public static int  waitBetweenImages;
	/**
	 * Holds the reason from the last failed init branch; a later success does not clear it.
	 */
	public static String errorMsg="";
	private static final String TAG = "ScreenCaptureHandler";
	LocalClient lc;
	ScreenCapture sc;
	boolean runThread=true;
	int  rawScreenType;
	int qualityType=3;
	/**
	 * Counts consecutive media-projection rounds with no new frame; a new frame resets it to 0.
	 */
	private int picWithoutChangeCount = 0;
	
	
	public ScreenCaptureHandler() {
		
	}
	
	

	
	int counter=0;
	/**
	 * Returns true only when the chosen source is ready. For the framebuffer, a native result of 1
	 * means success, while any result other than -1 still sets the quality. An unknown type
	 * returns false with only fullScreenOnly applied. The root failure returns before
	 * fullScreenOnly is applied.
	 */
	public boolean init(Context context, int rawScreenType, int qualityType){
		this.qualityType=qualityType;
		this.rawScreenType=rawScreenType;
		boolean success=false;
		// the framebuffer may be usable (quality gets set) without reporting success
		boolean initialized=false;
		if (rawScreenType==FRAMEBUFFER){
			PermissionChanger pc = new PermissionChanger(context);
			pc.initFBPermissions();
			
			pc.close();
		
			int n=ScreenCaptureNative.initFBgetMethod(rawScreenType);
			if (n==-1){
				errorMsg="Screen Capture not possible - Framebuffer cannot be initialized. Try different Capture Method.";
			}
			initialized = n!=-1;
			success = n==1;
		}else if(rawScreenType==SCREEN_CAP){
			if (!RootShell.isAccessGiven()) {
				Toast.makeText(context, "No root permissions. But are required.", Toast.LENGTH_LONG).show();
				errorMsg="Screen Capture not possible - ScreenCap Method requires root permission but device is not rooted. Try different Capture Method.";
				return false;
			}
			lc = Utils.startNativeAppIfNeeded(context);
			if (lc!=null){
				success=true;
			}else{
				success=false;
			}
			if (!success){
				errorMsg="Screen Capture not possible - connection native 'screen cap' binary cannot be established. Try different Capture Method.";
			}
		}else if(rawScreenType==MEDIA_PROJECTION){
			if (MainActivity.mediaProjection!=null){
				sc=new ScreenCapture(context, MainActivity.mediaProjection);
				success=true;
			}else{
				errorMsg="Screen Capture not possible - permissions to Media Projections are not given by the user. Start again and 'allow' the access to Media Projection when prompted.";
				success=false;
			}
			
		}
		if (success || initialized){
			ScreenCaptureNative.setQuality(90, this.qualityType);
			refreshBuffers=true;
		}
		if (Constants.fullScreenOnly){
			ScreenCaptureNative.setFullScreenOnly(1);
		}
		return success;
	}
	
	long comb_jpeg;
	long comb_network;
	@Override
	public void run() {
		while(runThread){
			System.out.println("Thread is waiting");
			waitProcedure();
			while(ServerService.areClientsPresent()){

				long t1 = System.currentTimeMillis();
				if (refreshBuffers){
					if (rawScreenType==FRAMEBUFFER){
						ScreenCaptureNative.setRefreshBuffers();
					}
					refreshBuffers=false;
				}
				

				if (rawScreenType == FRAMEBUFFER) 
				{
					pic = ScreenCaptureNative.getJPEG(null);
				}
				else if (rawScreenType == SCREEN_CAP){
					//get jpg pic from native  stuff.
					
					pic= lc.getJPEG();
				}
				else if (rawScreenType == MEDIA_PROJECTION){
					byte[] rawPic = sc.getRaw();
					if (rawPic != null)
					{
						pic = ScreenCaptureNative.getJPEG(rawPic);
						picWithoutChangeCount = 0;
					}
					else
					{
						// no new frame: send the remaining dirty area once after 10 empty rounds
						if (ScreenCaptureNative.isDirtyArea() && picWithoutChangeCount == 10)
						{
							pic = ScreenCaptureNative.getDirtyAreaJPEG();
						}
						else
						{
							pic = null;
							picWithoutChangeCount++;
						}

					}
				}

				// An array of one byte or less counts as no image; the 50 ms pause keeps the loop
				// from spinning while nothing changes.
				if (pic!=null && pic.length>1){
					// t2 covers capture and JPEG encoding, and t4 covers sending, for the timing
					// totals in measure.
					long t2 = System.currentTimeMillis()-t1;
					long t3 = System.currentTimeMillis();

					// The screencap method asks its local connection for the rectangle; any other
					// type sends an empty array.
					int[] rect= new int[0];
					if (rawScreenType==FRAMEBUFFER || rawScreenType==MEDIA_PROJECTION){
						rect=ScreenCaptureNative.getChangedRect();
					}else if(rawScreenType==SCREEN_CAP){
						rect=lc.getChangedRect();
					}
				
					ServerService.sendImg(pic,rect);
					
					long t4 = System.currentTimeMillis()-t3;
					
					measure(t2,t4);
				}else{
					waitProcedure(50);
				}
				if (waitBetweenImages>0){
					waitProcedure(waitBetweenImages);
				}
			}
		}
	}
	
	
	
	@SuppressWarnings("unused")
	private void saveRawToFile(byte[] rawArray){
		File path = new File(Environment.getExternalStorageDirectory(), "screen.raw");
		if (path.exists()) path.delete();
		FileOutputStream fos=null;
		try {
			fos = new FileOutputStream(path.getPath());

			fos.write(rawArray);
			fos.close();
		}
		catch (IOException e) {
			Log.e("PictureDemo", "Exception in photoCallback", e);
		}
	}
	

	/**
	 * Keeps running totals of capture and send times and the number of images sent.
	 */
	void measure(long t2, long t4){
		counter++;
		comb_jpeg+=t2;
		comb_network+=t4;
	}
	
	void showChangedRect(){
		int[] xy = ScreenCaptureNative.getChangedRect();
		System.out.println(xy[0]+" "+xy[1]+" "+xy[2]+" "+xy[3]+" ");
		
	}
	
	/**
	 * Blocks until startPicLoop notifies if no clients are present; otherwise it notifies itself,
	 * which does not block because this thread already holds the monitor.
	 */
	void waitProcedure(){
		
		
		synchronized(this){
			if (!ServerService.areClientsPresent()){
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				startPicLoop();
			}
		}
	}

	/**
	 * Uses the same monitor, so startPicLoop can end the pause early.
	 */
	void waitProcedure(int milliSec){
		synchronized(this){
			try {
				wait(milliSec);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public void startPicLoop(){
		System.out.println("start loop pic");
		synchronized (this) {
			notify();
		}
	}
	
	public void stopThread(){
		System.out.println("unregister screen cap thread");
		// The flag is checked only at the top of the outer loop, so run ends after the inner loop
		// finishes and any current wait returns.
		runThread=false;
		if (lc!=null){
			if (LocalClient.isConnected()){
				lc.stopCurrentConnection();
			}
		}
		if(sc!=null){
			sc.close();
		}
	}
	public void saveOneImage(){
		System.out.println("save one image");
		ScreenCaptureNative.native_lib_pic();
	}
	public void setQuality(int qt) {
		qualityType=qt;
		ScreenCaptureNative.setQuality(90, qualityType);
		refreshBuffers=true;
	}





	/**
	 * Only the media projection source is told about the rotation.
	 */
	public void rotationChanged() {
		if (sc!=null){
			sc.rotationHasChanged();
		}
	}
	
	
}
