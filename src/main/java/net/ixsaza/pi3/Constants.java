/*
 * Compile-time boolean switches for demo, beta, paid weather, Google Play references and Play
 * licensing.
 */
package net.ixsaza.pi3;

public class Constants {
	public static final boolean DEMO = false;

	public static final boolean PAID_WEATHER = true;
	public static final boolean GOOGLE_PLAY_REFERENCES = true;
	public static final boolean PLAY_LICENSING = true;
	public static final boolean BETA = false;

}
