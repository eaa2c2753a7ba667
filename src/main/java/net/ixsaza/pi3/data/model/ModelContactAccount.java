/*
 * Turns the device's contact-syncing accounts into sorted ModelContactAccount entries, and lets
 * the user pick one from a dialog or chooses a default. loadAccounts reads authenticator and
 * sync-adapter metadata to build one AccountType per provider. It then takes accounts from the raw
 * contacts table and from AccountManager, attaching a label and icon to each. ContactAccountFilter
 * keeps a list of excluded name/type pairs. It serializes that list to a colon-separated string
 * and turns it into a contacts SQL selection that keeps only raw contacts from non-excluded
 * accounts, loading the accounts again to do so.
 */
package net.ixsaza.pi3.data.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.controls.drawables.TopRightBadgeDrawable;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * One contact account, identified by account name plus the type string in mAccountType; equals and
 * the lookup helpers compare only those two strings.
 */
public class ModelContactAccount
{
	public String mAccountName;
	/**
	 * Not read or written anywhere in this class.
	 */
	public int mTag;
	/**
	 * Holds the display label and icon shared by every account of this type when loadAccounts
	 * built it from the provider map.
	 */
	public AccountType mAccountType;
    public static final String PHONE_CONTACTS_TYPE = "vnd.sec.contact.phone";

    
	/**
	 * Produces "name,type", the format fromKey parses back into an Account.
	 */
	public String getKey() {
		return mAccountName + "," + mAccountType.mType;
	}	
    /**
     * Inverse of getKey: "me,com.x" gives Account("me", "com.x"); any string that does not split
     * into exactly two pieces, including a name or type containing a comma, gives null.
     */
    public static Account fromKey(String key) {
        String[] split = key.split(",");
        if (split.length == 2) {
            return new Account(split[0], split[1]);
        }
        return null;
    }
	
	public ModelContactAccount(String accountName, AccountType accountType) {
		mAccountName = accountName;
		mAccountType = accountType;
	}
	
	/**
	 * Appends every contact-capable account to outAccounts and sorts the list; entries already in
	 * outAccounts are kept and sorted along with the new ones.
	 */
	public static void loadAccounts(Context context, ArrayList<ModelContactAccount> outAccounts) {
        // get description of all the different account providers on the device
        AccountManager am = AccountManager.get(context);

        // Sync adapters say which account types sync with which authority; authenticators supply
        // each type's package, label and icon ids.
        SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
        AuthenticatorDescription[] types = am.getAuthenticatorTypes();
        
        // for each account type that syncs with the contacts provider and has an
        // authenticator, remember its label and icon
        
        HashMap<String, AccountType> accountTypes = new HashMap<String, AccountType>();
        
        for (SyncAdapterType sync : syncs) {
        	if (ContactsContract.AUTHORITY.equals(sync.authority)) {
        		String accountType = sync.accountType;
        		AuthenticatorDescription authenticator = findAuthenticator(types, accountType);  
        		// Sync adapters without a matching authenticator are skipped here, so their
        		// accounts fall through to the fallback AccountType built below.
        		if (authenticator != null) {
	        		// if account type was linked to a sync authority, and has an associated authenticator, then we have a contacts provider.
        			AccountType a = new AccountType();
        			a.mType = accountType;
        			a.mIconId = authenticator.smallIconId;
        			a.mTextId = authenticator.labelId;
        			a.mPackageName = authenticator.packageName;
        			a.loadResources(context);
        			accountTypes.put(accountType, a);
        		}
        	}
        }
        // now we have a list of provider types
        // collect the distinct accounts that own raw contacts, then the syncable accounts known to the AccountManager
        ArrayList<Account> allAccounts = new ArrayList<Account>();

        // Without READ_CONTACTS the raw contacts query is skipped, and only syncable
        // AccountManager accounts are listed.
        if (BaseActivity.hasPermission(context, new String[] { "android.permission.READ_CONTACTS" })) {
            // Returns one row per raw contact, so the same account repeats many times and is
            // de-duplicated by the linear scan below.
            Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE}, null, null, null);
            if (c != null) {
            	if (c.moveToFirst()) {
            		do {
            			String name = c.getString(0); 
            			String type = c.getString(1);
            			// Rows with a null name or type, such as contacts stored without an
            			// account, are ignored.
            			if ((name != null) && (type != null)) {
            				boolean found = false;
	            			for (Account a : allAccounts) {
	            				if (a.name.equals(name) && a.type.equals(type)) {
	            					found = true;
	            					break;
	            				}
	            			}
	            			if (!found) allAccounts.add(new Account(name, type));
            			}
            		} while (c.moveToNext());
            	}
            	c.close();
            }
        }

        Account[] foundAccounts = am.getAccounts();
        for (Account a : foundAccounts) {
        	// getIsSyncable returns a positive value only when contact sync is enabled for the
        	// account; zero and negative (unknown) results are skipped.
        	boolean isSyncable = (ContentResolver.getIsSyncable(a, ContactsContract.AUTHORITY) > 0);
        	if (isSyncable) {
            	boolean found = false;
        		for (Account b : allAccounts) {
        			if (b.equals(a)) {
        				found = true;
        				break;
        			}
        		}
        		if (!found) {
        			allAccounts.add(a);
        		}
        	}
        }
        
        // Account types with no authenticator-backed entry get a fresh AccountType whose
        // loadResources takes the fallback path, since mPackageName stays null.
        for (Account a : allAccounts) {
        	AccountType t = null;
        	if (accountTypes.containsKey(a.type)) {
        		t = accountTypes.get(a.type);
        	}
        	else {
        		t = new AccountType();
        		t.mType = a.type;
        		t.loadResources(context);
        	}
        	ModelContactAccount c = new ModelContactAccount(a.name, t);
        	outAccounts.add(c);
        }
        
        sort(outAccounts);
	}
	
    /**
     * Orders by the type's display label and then by account name, both ignoring case; mText must
     * already be loaded, or the comparison throws.
     */
    public static void sort(ArrayList<ModelContactAccount> outAccounts) {
        Collections.sort(outAccounts, new Comparator<ModelContactAccount>() {

            @Override
            public int compare(ModelContactAccount lhs, ModelContactAccount rhs) {
                int cmpType = lhs.mAccountType.mText.toString().compareToIgnoreCase(rhs.mAccountType.mText.toString());
                if (cmpType == 0) {
                    return lhs.mAccountName.compareToIgnoreCase(rhs.mAccountName);
                }
                else {
                    return cmpType;
                }
            }
            
        });
	}

	/**
	 * Returns the first authenticator whose type equals accountType, or null when none matches.
	 */
	protected static AuthenticatorDescription findAuthenticator(AuthenticatorDescription[] types, String accountType) {
		for (AuthenticatorDescription d : types) {
			if (accountType.equals(d.type)) {
				return d;
			}
		}
		return null;
	}
	
	/**
	 * Display metadata for one account type; the ids are resource ids inside mPackageName, and
	 * zero means no resource was given.
	 */
	public static class AccountType {
		public int mIconId;
		public int mTextId;
		public String mType;
		public String mPackageName;
        public CharSequence mText;
        public Drawable mIcon;
        
        /**
         * Resolves mText and mIcon from the owning package's resources when that package can be
         * opened; otherwise it falls back to the raw type string and no icon.
         */
        public void loadResources(Context context) {
        	Context packageContext = null;
        	try {
        		if (mPackageName != null) {
        			// A package context is needed because label and icon ids refer to the
        			// authenticator's package, not this app.
        			packageContext = context.createPackageContext(mPackageName, Context.CONTEXT_IGNORE_SECURITY);
        		}
        	}
        	catch (PackageManager.NameNotFoundException e) {
        		// An uninstalled or unknown package is treated like a missing package name, so the
        		// fallback branch runs.
        		packageContext = null;
        	}
        	if (packageContext != null) {
	        	if (mTextId != 0) {
	        		mText = packageContext.getText(mTextId);
	        	}
	        	else {
	        		// Without a label id the type string itself becomes the label, keeping mText
	        		// non-null for sort.
	        		mText = mType;
	        	}
	        	if (mIconId != 0) {
	        		mIcon = packageContext.getResources().getDrawable(mIconId);
	        	}
	        	else {
	        		mIcon = null;
	        	}
        	}
        	else {
        		// no package resources available: fall back to built-in label and icon
        		if (mType.equals(PHONE_CONTACTS_TYPE)) {
        			// The built-in phone-contacts type gets this app's own label and tinted icon.
        			mText = context.getText(R.string.label_phone_contacts);
        			mIcon = Utils.getColoredIcon(context, R.drawable.icon_phone_contacts);
        		}
        		else {
        			mText = mType;
        			mIcon = null;
        		}
        	}
        }		
	}

    /**
     * Shows a single-choice dialog of the accounts, each with a two-line label and a color badge;
     * the listener's which is the index into accounts, and this code does not dismiss the dialog.
     */
    public static void selectAccount(Context context, int title, ArrayList<ModelContactAccount> accounts, DialogInterface.OnClickListener accountSelected) {

        CharSequence[] list = new CharSequence[accounts.size()];
        Drawable[] icons = new Drawable[accounts.size()];
        // Both sizes pass through Utils.scale; padding goes to PaddedDrawable and iconSize sizes
        // the badges.
        int padding = Utils.scale(context, 40);
        int iconSize = Utils.scale(context, 32);

        AccountColorPrefs acp = AccountColorPrefs.getInstance(context);
        
        // Iterates backwards but writes each result at its own index i, so the arrays still match
        // the accounts order.
        for (int i = accounts.size()-1; i >= 0; i--) {
            ModelContactAccount a = accounts.get(i);
            
            SpannableStringBuilder sb = new SpannableStringBuilder();

            sb.append(a.mAccountType.mText);
            // The type label is drawn slightly larger and the account name, on the second line,
            // slightly smaller.
            sb.setSpan(new RelativeSizeSpan(1.1f), 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append("\n");
            int accountStart = sb.length();
            sb.append(a.mAccountName);
            sb.setSpan(new RelativeSizeSpan(0.9f), accountStart, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            list[i] = sb;
            
            Drawable badge = null;
            
            // now badge this
            Drawable icon = a.mAccountType.mIcon;
            // The badge color comes from AccountColorPrefs, looked up by account name and type.
            int color = acp.getColor(a.mAccountName, a.mAccountType.mType);
            if (icon != null) {
                
                // Layers the color badge under the account-type icon, which TopRightBadgeDrawable
                // receives at half the badge size.
                Drawable flagged = new LayerDrawable(
                    new Drawable[] {
                        new ColorBadgeDrawable(color, iconSize).setGravity(83),
                        new TopRightBadgeDrawable(icon, iconSize / 2, iconSize)
                    });
                badge = flagged;
            }
            else {
                // no account badge (i.e. its local only)
                // just badge with the color
                badge = new ColorBadgeDrawable(color, iconSize).setGravity(83);
            }
            icons[i] = new PaddedDrawable(badge, padding);
        }
        
        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(context, list, icons);
        
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        
        b.setInverseBackgroundForced(true);
        b.setTitle(title);
        
        // Item 0 is preselected; taps are forwarded unchanged to accountSelected.
        b.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountSelected.onClick(dialog, which);
            }
        });
        b.show();
    }

    
    /**
     * Returns null for an empty list; otherwise it applies the preference order in the comments
     * below, with the list's own order deciding ties.
     */
    public static ModelContactAccount getFirstDefault(ArrayList<ModelContactAccount> accounts) {
        if (accounts.size() == 0) {
            return null;
        }
        
        // prefer a Gmail account
        ModelContactAccount account = getFirst(accounts, new String[] { "@gmail.com", "@googlemail.com" });
        if (account != null) {
            return account;
        }

        // then phone contacts, then just take the first account
        account = getFirst(accounts, new String[] { PHONE_CONTACTS_TYPE });
        if (account != null) {
            return account;
        }
        return accounts.get(0);
    }
    
    /**
     * Walks the accounts in list order and returns the first one whose name ends with any of the
     * suffixes, so list order decides ties, not the order of the conditions.
     */
    public static ModelContactAccount getFirst(ArrayList<ModelContactAccount> accounts, String[] conditions) {
        for (ModelContactAccount a : accounts) {
            for (String c : conditions) {
                if (a.mAccountName.endsWith(c)) {
                    return a;
                }
            }
        }
        return null;
    }

    public static boolean contains(ArrayList<ModelContactAccount> accounts, String accountName, String accountType) {
        for (ModelContactAccount a : accounts) {
            if (a.mAccountName.equals(accountName) && a.mAccountType.mType.equals(accountType)) {
                return true;
            }
        }
        return false;
    }
    
    public static ModelContactAccount find(ArrayList<ModelContactAccount> accounts, String accountName, String accountType) {
        for (ModelContactAccount a : accounts) {
            if (a.mAccountName.equals(accountName) && a.mAccountType.mType.equals(accountType)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Two entries are equal when their names and type strings match; the label and icon are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ModelContactAccount)) {
            return false;
        }
        ModelContactAccount obj = (ModelContactAccount) o;
        if (!obj.mAccountName.equals(mAccountName)) {
            return false;
        }
        if (!obj.mAccountType.mType.equals(mAccountType.mType)) {
            return false;
        }
        return true;
    }

    /**
     * Set of accounts to hide, stored as Account name/type pairs and persisted through toString
     * and the string constructor.
     */
    public static class ContactAccountFilter {
        
        /**
         * A null list means "exclude nothing"; the mutators create a new list when they find it
         * null.
         */
        ArrayList<Account> mExcludeAccounts;
        
        /**
         * Parses "name,type:name,type"; for example "a,x:b,y" gives two exclusions.
         */
        public ContactAccountFilter(String accountFilterString) {
            mExcludeAccounts = new ArrayList<Account>();
            if (TextUtils.isEmpty(accountFilterString)) {
                return;
            }

            String[] split = accountFilterString.split(":");
            if (split.length == 0) {
                return;
            }

            for (String s : split) {
                // each string is encoded as name,type
                String[] nameAndType = s.split(",");
                // If any piece lacks exactly one comma or has an empty half, the whole filter is
                // discarded, not just that piece.
                if ((nameAndType.length != 2) || TextUtils.isEmpty(nameAndType[0]) || TextUtils.isEmpty(nameAndType[1])) {
                    // corrupt string. reset
                    mExcludeAccounts = null;
                    break;
                }
                else {
                    mExcludeAccounts.add( new Account(nameAndType[0], nameAndType[1]));
                }
            }
        }

        /**
         * Exact, case-sensitive match on both name and type; with a null or empty list nothing is
         * excluded.
         */
        public boolean shouldExcludeAccount(String accountName, String accountType) {
            
            if ((mExcludeAccounts == null) || (mExcludeAccounts.size() == 0)) {
                return false;
            }
            
            Iterator<Account> it = mExcludeAccounts.iterator();
            for (; it.hasNext(); ) {
                Account a = it.next();
                if (accountName.equals(a.name) && accountType.equals(a.type)) {
                    return true;
                }
            }
            return false;
        }
        
        public void clear() {
            if (mExcludeAccounts != null) {
                mExcludeAccounts.clear();
            }
        }
        
        /**
         * Does not check for duplicates, so adding the same pair twice stores it twice.
         */
        public void addExcludedAccount(String accountName, String accountType) {
            if (mExcludeAccounts == null) {
                mExcludeAccounts = new ArrayList<Account>();
            }            
            mExcludeAccounts.add( new Account(accountName, accountType));
        }

        /**
         * Removes only the first matching entry; a pair added twice keeps its second copy.
         */
        public void removeExcludedAccount(String name, String type) {
            if (mExcludeAccounts == null) {
                mExcludeAccounts = new ArrayList<Account>();
            }            
            for (int i = 0; i < mExcludeAccounts.size(); i++) {
                Account a = mExcludeAccounts.get(i);
                if (name.equals(a.name) && type.equals(a.type)) {
                    mExcludeAccounts.remove(i);
                    return;
                }
            }
        }
            
        /**
         * Writes the format the constructor reads, for example "a,x:b,y"; returns null rather than
         * an empty string when nothing is excluded.
         */
        @Override
        public String toString() {
            
            if ((mExcludeAccounts == null) || (mExcludeAccounts.size() == 0)) {
                return null;
            }
            
            StringBuffer b = new StringBuffer();
            
            Iterator<Account> it = mExcludeAccounts.iterator();
            for (; it.hasNext(); ) {
                Account a = it.next();
                if (b.length() != 0) {
                    b.append(":");
                }
                b.append(a.name);
                b.append(",");
                b.append(a.type);
            }

            return b.toString();
        }

        /**
         * Cached selection from toFilterString; once set it is returned as is, even after later
         * add, remove or clear calls.
         */
        String mFilterString;
        
        /**
         * Builds a contacts selection that keeps contacts with at least one raw contact in a
         * non-excluded account, and returns null when nothing is excluded.
         */
        public String toFilterString(Context context) {
            if (mFilterString != null) {
                return mFilterString;
            }
            if ((mExcludeAccounts == null) || mExcludeAccounts.size() == 0) {
                return null;
            }
            
            StringBuffer b = new StringBuffer();
            ArrayList<ModelContactAccount> allAccounts = new ArrayList<ModelContactAccount>();
            // Every installed contact account is loaded so the selection can list the accounts to
            // keep rather than the ones to drop.
            ModelContactAccount.loadAccounts(context, allAccounts);
            int validAccountCount = 0;
            
            b.append("(");
            b.append(ContactsContract.Contacts._ID);
            b.append(" IN (SELECT ");
            b.append(ContactsContract.RawContacts.CONTACT_ID);
            b.append(" FROM view_raw_contacts WHERE ");
            
            for (ModelContactAccount a : allAccounts) {
                if (!shouldExcludeAccount(a.mAccountName, a.mAccountType.mType)) {
                    if (validAccountCount != 0) {
                        b.append(" OR ");
                    }
                    // quotes are doubled so names and types stay SQL string literals
                    b.append("(");
                    b.append(ContactsContract.RawContacts.ACCOUNT_NAME);
                    b.append("='");
                    b.append(a.mAccountName.replace("'", "''"));
                    b.append("' AND ");
                    b.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
                    b.append("='");
                    b.append(a.mAccountType.mType.replace("'", "''"));
                    b.append("'");
                    b.append(")");
                    validAccountCount++;
                }
            }
            b.append(")");
            b.append(")");
            
            if (validAccountCount == 0) {
                // When every account is excluded the OR list would be empty, so an always-false
                // condition is used and no contacts match.
                mFilterString = "(1=2)";
            }
            else {
                mFilterString = b.toString();
            }

            return mFilterString;
        }
    }
}
