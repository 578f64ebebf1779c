/*
 * Callback interface whose single method receives a File result.
 */
package com.syveno.v3.interfaces;

import java.io.File;

public interface IPhotoTakenListener {

	public void onPhotoTaken(final File result);
	
}
