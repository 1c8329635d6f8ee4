// Camera device stand-in for the tests: no real camera. Robolectric's ShadowCamera does nothing in
// the four-callback takePicture that IntervalCameraReceiver calls; this shadow hands the jpeg
// callback a real JPEG of a plain grey image at the camera parameters' picture size. As a device
// serves one client at a time, open refuses while an opened camera is not released.
package com.appspot.sohguanh.IntervalCameraAd;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
	private static Camera s_held; // the opened camera that is not released, or null

	@RealObject
	private Camera m_camera;

	@Implementation
	protected static Camera open() {
		if (s_held != null) {
			throw new RuntimeException("the camera is held by another client");
		}
		s_held = ShadowCamera.open();
		return s_held;
	}

	@Implementation
	protected void release() {
		super.release();
		if (s_held == m_camera) {
			s_held = null;
		}
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.GRAY);
		graphics.fillRect(0, 0, size.width, size.height);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The jpeg callback runs before takePicture returns and the shutter callback never runs;
		// Android calls both later.
		jpeg.onPictureTaken(out.toByteArray(), m_camera);
	}
}
