package net.ixsaza.pi3.shared;

/**
 * A pair of two values that can be changed; ParcelablePair builds on it.
 */
public class MutablePair<F, S>
{
	public F first;
	public S second;

	public MutablePair(F first, S second)
	{
		this.first = first;
		this.second = second;
	}
}
