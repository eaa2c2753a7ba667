/*
 * Lets a pair of values travel in a Parcel, provided each value is Parcelable or Serializable.
 * Alongside the values it keeps their declared classes. writeToParcel writes both classes first
 * and then each value, and CREATOR reads them back in that same order. The stored classes decide
 * how each value is read back and are passed on to the rebuilt pair.
 */
package net.ixsaza.pi3.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

import junit.framework.Assert;

public class ParcelablePair<F,S> extends MutablePair<F,S> 
    implements Parcelable
{
    /**
     * Written to the parcel ahead of the values and used when reading to choose between
     * readParcelable and readSerializable.
     */
    Class<F> mFirstClass;
    Class<S> mSecondClass;
    
    public ParcelablePair(F first, Class<F> firstClass, S second, Class<S> secondClass) 
    {
        super(first, second);
        mFirstClass = firstClass;
        mSecondClass = secondClass;
    }

    @Override
    public boolean equals(Object object)
    {
        // Equality looks only at the two values, not at the stored classes, so pairs holding equal
        // values under different declared classes compare equal.
        if (object instanceof ParcelablePair<?,?>)
        {
            ParcelablePair<?,?> rhs = (ParcelablePair<?,?>)object;
            return  rhs.first.equals(first) && 
                    rhs.second.equals(second);
        }
        return false;
    }
    
    @Override
    public int describeContents()
    {
        // Zero signals that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // java.lang.Class is Serializable, so each class object goes into the parcel as a
        // serialized value; this order must match the reads in createFromParcel.
        dest.writeSerializable(mFirstClass);
        dest.writeSerializable(mSecondClass);
        
        // Parcelable is checked first, so a value that is both kinds is written as Parcelable.
        if (first instanceof Parcelable)
        {
            dest.writeParcelable((Parcelable)first, flags);
        }
        else if (first instanceof Serializable)
        {
            dest.writeSerializable((Serializable) first);
        }
        else
        {
            // A value of neither kind fails the junit assertion, which throws before anything for
            // that value is written.
            Assert.fail();
        }
        
        if (second instanceof Parcelable)
        {
            dest.writeParcelable((Parcelable)second, flags);
        }
        else if (second instanceof Serializable)
        {
            dest.writeSerializable((Serializable) second); 
        }
        else
        {
            Assert.fail();
        }
    }

    /**
     * Android finds this field by the name CREATOR when unparceling.
     */
    public static final Parcelable.Creator<ParcelablePair<?,?>> CREATOR
            = new Parcelable.Creator<ParcelablePair<?,?>>() 
    {
        @Override
        public ParcelablePair<?,?> createFromParcel(Parcel input) 
        {
            Object first, second;
            @SuppressWarnings("unchecked")
            Class<Object> firstClass = (Class<Object>) input.readSerializable();
            @SuppressWarnings("unchecked")
            Class<Object> secondClass = (Class<Object>) input.readSerializable();
            
            try
            {
                // The kind is decided from the stored class itself; if reading fails, the exception
                // is logged and null is returned.
                // Writing went by the value's runtime type and reading goes by the stored class,
                // so the two agree only when the value has the same kind as that class.
                if (Parcelable.class.isAssignableFrom(firstClass))
                {
                    // The stored class's own loader is passed so that the parcelable class can be
                    // resolved while reading.
                    first = input.readParcelable(firstClass.getClassLoader());
                }
                else if (Serializable.class.isAssignableFrom(firstClass))
                {
                    first = input.readSerializable();
                }
                else
                {
                    // Assert.fail throws an Error rather than an Exception, so the catch below
                    // does not handle it.
                    Assert.fail();
                    first = null;
                }
                
                if (Parcelable.class.isAssignableFrom(secondClass))
                {
                    second = input.readParcelable(secondClass.getClassLoader());
                }
                else if (Serializable.class.isAssignableFrom(secondClass))
                {
                    second = input.readSerializable();
                }
                else
                {
                    Assert.fail();
                    second = null;
                }
                return new ParcelablePair<>(first, firstClass, second, secondClass);
            }
            catch (Exception e)
            {
                Log.e("PIA3", "", e);
                return null;
            }
        }

        @Override
        public ParcelablePair<?,?>[] newArray(int size) 
        {
            // Generic arrays cannot be created directly, so a raw array is returned.
            return new ParcelablePair[size];
        }
    };
}
