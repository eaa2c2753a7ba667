/*
 * Declares one method that returns a Bitmap from the implementing object.
 */
package net.ixsaza.pi3.controls.imagezoom.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable
{
	public Bitmap getBitmap();
}
