package net.ixsaza.pi3contract.shared;

import android.content.ContentValues;
import android.content.Entity;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A row (entity values) with its child rows (sub-values, each tagged with the URI of its table),
 * like android.content.Entity, but Parcelable so it can travel in Intents and Bundles.
 */
public class ParcelableEntity implements Parcelable {
	private ContentValues mValues;
	private ArrayList<Entity.NamedContentValues> mSubValues;

	public ParcelableEntity() {
		this(new ContentValues());
	}

	/**
	 * Keeps the given ContentValues object itself (no copy), as android.content.Entity does.
	 */
	public ParcelableEntity(ContentValues values) {
		mValues = values;
		mSubValues = new ArrayList<Entity.NamedContentValues>();
	}

	/**
	 * Deep copy: the values and every sub-value are copied.
	 */
	public ParcelableEntity(ParcelableEntity other) {
		mValues = new ContentValues(other.mValues);
		mSubValues = new ArrayList<Entity.NamedContentValues>();
		for (Entity.NamedContentValues sub : other.mSubValues) {
			mSubValues.add(new Entity.NamedContentValues(sub.uri, new ContentValues(sub.values)));
		}
	}

	public ContentValues getEntityValues() {
		return mValues;
	}

	/**
	 * The live list of sub-values; changes to it change the entity.
	 */
	public ArrayList<Entity.NamedContentValues> getSubValues() {
		return mSubValues;
	}

	/**
	 * A new list holding the sub-values (the same ContentValues objects) stored under uri. Empty
	 * when there are none.
	 */
	public ArrayList<ContentValues> getSubValues(Uri uri) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		for (Entity.NamedContentValues sub : mSubValues) {
			if (sub.uri.equals(uri)) list.add(sub.values);
		}
		return list;
	}

	public void addSubValue(Uri uri, ContentValues values) {
		mSubValues.add(new Entity.NamedContentValues(uri, values));
	}

	public boolean hasSubValues(Uri uri) {
		for (Entity.NamedContentValues sub : mSubValues) {
			if (sub.uri.equals(uri)) return true;
		}
		return false;
	}

	/**
	 * Replaces the sub-values stored under uri with the given list.
	 */
	public void setSubValues(Uri uri, ArrayList<ContentValues> values) {
		for (int i = mSubValues.size() - 1; i >= 0; i--) {
			if (mSubValues.get(i).uri.equals(uri)) mSubValues.remove(i);
		}
		if (values != null) {
			for (ContentValues cv : values) addSubValue(uri, cv);
		}
	}

	/**
	 * Replaces all sub-values with the entries of the given list.
	 */
	public void setSubValues(ArrayList<Entity.NamedContentValues> subValues) {
		mSubValues = new ArrayList<Entity.NamedContentValues>();
		if (subValues != null) mSubValues.addAll(subValues);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ParcelableEntity)) return false;
		ParcelableEntity other = (ParcelableEntity) o;
		if (!mValues.equals(other.mValues)) return false;
		if (mSubValues.size() != other.mSubValues.size()) return false;
		for (int i = 0; i < mSubValues.size(); i++) {
			Entity.NamedContentValues a = mSubValues.get(i);
			Entity.NamedContentValues b = other.mSubValues.get(i);
			if (!a.uri.equals(b.uri) || !a.values.equals(b.values)) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return mValues.hashCode() * 31 + mSubValues.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ParcelableEntity: ").append(mValues);
		for (Entity.NamedContentValues sub : mSubValues) {
			sb.append("\n  ").append(sub.uri).append(": ").append(sub.values);
		}
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		mValues.writeToParcel(dest, flags);
		dest.writeInt(mSubValues.size());
		for (Entity.NamedContentValues sub : mSubValues) {
			Uri.writeToParcel(dest, sub.uri);
			sub.values.writeToParcel(dest, flags);
		}
	}

	public static final Parcelable.Creator<ParcelableEntity> CREATOR = new Parcelable.Creator<ParcelableEntity>() {
		@Override
		public ParcelableEntity createFromParcel(Parcel in) {
			ParcelableEntity entity = new ParcelableEntity(ContentValues.CREATOR.createFromParcel(in));
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				Uri uri = Uri.CREATOR.createFromParcel(in);
				entity.addSubValue(uri, ContentValues.CREATOR.createFromParcel(in));
			}
			return entity;
		}

		@Override
		public ParcelableEntity[] newArray(int size) {
			return new ParcelableEntity[size];
		}
	};
}
