/*
 * Declares a single no-argument dispose method that implementing classes must provide.
 */
package net.ixsaza.pi3.controls.imagezoom.utils;

public interface IDisposable 
{
	public void dispose();
}
