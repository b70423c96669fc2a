/*
 * Decodes a GIF stream into an AnimationDrawable whose frames are all sized faceSize square. A
 * separate frame index is moved by nextFrame, which notifies the listener. Callers drive the
 * timing with getFrameDuration.
 */
package org.alrenor.ui.common.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.alrenor.BxApplication;

public class AnimatedGifDrawable extends AnimationDrawable {

  private int currentFrame = 0;
  private UpdateListener listener;

  public AnimatedGifDrawable(InputStream is, UpdateListener listener) {
    this.listener = listener;
    GifDecoder decoder = new GifDecoder();
    try {
      decoder.read(is);
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      BxApplication.getInstance().onLowMemory();
      System.gc();
    }
    for (int i = 0; i < decoder.getFrameCount(); ++i) {
      final Bitmap framebitMap = decoder.getFrame(i);
      BitmapDrawable frame = new BitmapDrawable(framebitMap);
      frame.setBounds(0, 0, FaceManager.faceSize, FaceManager.faceSize);
      addFrame(frame,decoder.getDelay(i));
      if (i == 0) {
        setBounds(0, 0, FaceManager.faceSize, FaceManager.faceSize);
      }
    }
  }

  public void nextFrame() {
    // Wraps at the frame count: with 3 frames, index 2 goes back to 0.
    currentFrame = (currentFrame + 1) % getNumberOfFrames();
    if (listener != null) listener.onUpdate();
  }

  public int getFrameDuration() {
    return getDuration(currentFrame);
  }

  public Drawable getCurrentFrame() {
    return getFrame(currentFrame);
  }

  public void clearListener() {
    listener = null;
  }

  public interface UpdateListener {
    void onUpdate();
  }

}
