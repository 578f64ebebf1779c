package com.syveno.v3;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.syveno.v3.interfaces.IPhotoTakenListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One camera with its preview on a surface view, for taking a snapshot.
 */
public class CameraController implements SurfaceHolder.Callback {

	private final Activity activity;
	private final SurfaceView preview;
	private final int cameraId;
	private Camera camera = null;

	public CameraController(Activity activity, SurfaceView preview, int cameraId) {
		this.activity = activity;
		this.preview = preview;
		this.cameraId = cameraId;
	}

	/** Opens the camera with its preview on the view; null, with a message, when it can't be had. */
	public Camera getCameraInstance() {
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(activity, R.string.missing_camera, Toast.LENGTH_LONG).show();
			return null;
		}
		camera.setDisplayOrientation(getOrientation());
		SurfaceHolder holder = preview.getHolder();
		holder.addCallback(this);
		if (holder.getSurface() != null && holder.getSurface().isValid())
			startPreview(holder);
		return camera;
	}

	/** Saves the JPEG to a file of the app and hands that file to the listener. */
	public void takePicture(final IPhotoTakenListener listener) {
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				File file = new File(activity.getFilesDir(), "photo_" + System.currentTimeMillis() + ".jpg");
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(data);
				} catch (IOException e) {
					Toast.makeText(activity, R.string.error_saving_photo, Toast.LENGTH_LONG).show();
					return;
				}
				listener.onPhotoTaken(file);
			}
		});
	}

	/** The degrees that turn the camera's picture upright on the screen as it is now turned. */
	public int getOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (info.orientation + degrees) % 360) % 360;
		return (info.orientation - degrees + 360) % 360;
	}

	public boolean isFrontFacing() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public void releaseCamera() {
		preview.getHolder().removeCallback(this);
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Toast.makeText(activity, R.string.missing_camera, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null)
			startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
