package net.ixsaza.pi3.shared;

import android.util.Log;

import com.google.vcard.VCardEntry;
import com.google.vcard.VCardEntryConstructor;
import com.google.vcard.VCardEntryHandler;
import com.google.vcard.VCardParser_V30;

import java.io.ByteArrayInputStream;

/**
 * vCard helpers.
 */
public final class UtilsVCard
{
	private UtilsVCard()
	{
	}

	/**
	 * The name of the (first) contact of a vCard: its formatted name, else its name parts, else
	 * its nickname, organisation, e-mail or phone; "" for no vCard or one that cannot be read.
	 */
	public static String getName(String vcard)
	{
		if (vcard == null || vcard.trim().length() == 0)
			return "";
		final StringBuilder name = new StringBuilder();
		try
		{
			VCardParser_V30 parser = new VCardParser_V30();
			VCardEntryConstructor constructor = new VCardEntryConstructor();
			constructor.addEntryHandler(new VCardEntryHandler()
			{
				@Override
				public void onStart()
				{
				}

				@Override
				public void onEntryCreated(VCardEntry entry)
				{
					if (name.length() == 0)
						name.append(entry.getDisplayName());
				}

				@Override
				public void onEnd()
				{
				}
			});
			parser.addInterpreter(constructor);
			parser.parse(new ByteArrayInputStream(vcard.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		return name.toString();
	}
}
