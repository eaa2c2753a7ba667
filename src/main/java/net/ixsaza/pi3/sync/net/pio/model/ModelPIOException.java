/*
 * Declares a model class that has no fields or methods.
 */
package net.ixsaza.pi3.sync.net.pio.model;

public class ModelPIOException {
	
}
