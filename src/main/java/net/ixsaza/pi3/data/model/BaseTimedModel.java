package net.ixsaza.pi3.data.model;

/**
 * A model with a start time: event instances and tasks.
 */
public abstract class BaseTimedModel extends BaseModel {
	@Override
	public abstract long getStartMillis();
}
