/*
 * Decodes compressed frame bytes into Bitmaps on a background looper and forwards each Bitmap with
 * its metadata to the activity's Handler. renderRawImage puts the bytes in msg.obj and the
 * ImageMessage as JSON under "imageMessage". handleMessage unpacks both, decodes them through
 * Glide and posts ACTION_NEW_IMAGE. Decoding blocks this handler's thread, so frames are handled
 * one at a time in arrival order. renderRawImageInActivity skips decoding and sends the raw bytes
 * straight to the activity.
 */
package de.im.RemoDroid.client.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;

import de.im.RemoDroid.client.gui.ImageActivity;
import de.im.RemoDroid.server.network.websocket.models.ImageMessage;
import de.im.RemoDroid.server.utils.Utils;

import java.util.Date;

public class ImageProcessingHandler extends Handler {

    private static final int DECOMPRESSION_GLIDE = 3;
    private static final int DECOMPRESSION_RAPID_DECODER = 2;
    private static final int DECOMPRESSION_NATIVE = 1;
    /**
     * Fixed to Glide; handleMessage has only that case, so other values would leave the image
     * null.
     */
    private static final int decompressionType = DECOMPRESSION_GLIDE;

    private Handler activityHandler;
    private RequestBuilder<Bitmap> requestBuilder;
    private FutureTarget<Bitmap> futureTarget;

    /**
     * Running totals since this handler was created; the log line prints them cumulatively, not
     * per frame.
     */
    private int imageCount = 0;
    private long imageSize = 0;
    private long processingTime = 0;

    public ImageProcessingHandler(Looper looper, Context context) {
        super(looper);

        // Built once from the context and reused for every frame.
        requestBuilder = Glide.with(context).asBitmap();
    }

    public void setActivityHandler(Handler activityHandler) {
        this.activityHandler = activityHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // The key must match the one renderRawImage writes.
        String imgMsgString = msg.getData().getString("imageMessage");
        ImageMessage im = Utils.fromJson(imgMsgString, ImageMessage.class);

        byte[] rawBytes = (byte[]) msg.obj;

        Bitmap imgToRender = null;

        try {

            switch (decompressionType) {

                case DECOMPRESSION_GLIDE:
                    imgToRender = convertToBitmap(rawBytes, im);
                    break;
            }

            // Runs even when decoding failed, sending a null Bitmap with the metadata.
            informActivityAboutNewImage(imgToRender, im);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap convertToBitmap(byte[] rawBytes, ImageMessage im) {

        try {
            imageCount++;
            imageSize += rawBytes.length;
            long start = new Date().getTime();

            // Uses two bytes per pixel as an estimate; for 1280x720 that is 1843200 bytes, and
            // less free native heap than that triggers a GC request first.
            if(Debug.getNativeHeapFreeSize() < im.width*im.height*2)
            {
                Runtime.getRuntime().gc();
            }

            futureTarget = requestBuilder.load(rawBytes).submit();

            // Blocks until Glide finishes; any failure is printed and null returned.
            Bitmap img = futureTarget.get();

            processingTime += new Date().getTime() - start;

            Log.d("Image Processing", String.format("#%d, %d kb, %d ms", imageCount, imageSize/1024, processingTime));

            return img;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap convertToBitmapNative(byte[] rawBytes, int[] buffer) {
        return null;
    }

    private Bitmap convertToBitmapFullColor(byte[] rawBytes, int[] buffer) {

        int width = Math.abs(buffer[1] - buffer[0]);
        int height = Math.abs(buffer[3] - buffer[2]);

        return null;
    }

    /**
     * Mirrors the input layout, with metadata JSON in the Bundle and the Bitmap in obj; without an
     * activity handler the frame is dropped and logged.
     */
    private void informActivityAboutNewImage(Bitmap img, ImageMessage im) {

        if (activityHandler != null) {

            Message msg = activityHandler.obtainMessage(ImageActivity.ACTION_NEW_IMAGE);

            Bundle b = new Bundle();
            b.putString("imageMessage", Utils.toJson(im));

            msg.setData(b);
            msg.obj = img;
            msg.sendToTarget();
        }
        else {
            Log.e("ImageProcessingHandler", "Image reandered but ImageView not ready");
        }
    }

    /**
     * Informs the ImageView Activity about a display resolution change
     *
     * @param msg The message that is forwarded to The ImageView Activity
     */
    public void informActivityAboutDisplayChange(Message msg) {

        if (activityHandler != null) {
            activityHandler.sendMessage(msg);
        } else {
            Log.e("ImageProcessingHandler", "Image rendered but ImageView not ready");
        }
    }

    /**
     * Any thread can call this; decoding happens later on this handler's looper.
     */
    public void renderRawImage(byte[] imgData, ImageMessage im) {
        Message msg = obtainMessage();

        Bundle b = new Bundle();
        b.putString("imageMessage", Utils.toJson(im));
        msg.setData(b);
        msg.obj = imgData;

        sendMessage(msg);
    }

    /**
     * Requires setActivityHandler to have run, since the message comes from activityHandler.
     */
    public void renderRawImageInActivity(byte[] imgData, ImageMessage im) {
        Message msg = activityHandler.obtainMessage(ImageActivity.ACTION_NEW_IMAGE_JPEG);

        Bundle b = new Bundle();
        b.putString("imageMessage", Utils.toJson(im));
        msg.setData(b);
        msg.obj = imgData;

        msg.sendToTarget();
    }
}
