/*
 * Shows a dialog with the first Google account's email and an entry field, and on OK checks the
 * entered code against one derived from that email. A match sets the app and weather purchase
 * flags in Prefs. The expected code is six decimal digits computed from the first six hex
 * characters of the MD5 of the lowercased email.
 */
package net.ixsaza.pi3.shared;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.support.Log;

import java.security.MessageDigest;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;

public class UnlockCode {
    public static void enterUnlockCode(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.unlock_code_dialog, null);

        final EditText editTextUnlockCode = (EditText)view.findViewById(R.id.editTextUnlockCode);
        TextView textViewEmail = (TextView)view.findViewById(R.id.textViewEmail);
        final String sEmail = getEmail(context);
        textViewEmail.setText(sEmail);

        builder.setTitle(R.string.app_name);
        builder.setView(view);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // sEmail was read when the dialog opened, so a null email makes every entry fail.
                if (verifyCode(sEmail, editTextUnlockCode.getText().toString())) {
                    unlockApplication(context);
                    Toast.makeText(context, R.string.unlock_successful, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.unlock_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    /**
     * Returns null for a null or empty email or when hashing fails. Each digit is the sum of the
     * char codes of one hex character and the matching character of the fixed string, modulo 10,
     * so any non-null result is six characters 0-9.
     */
    private static String calculateUnlockCode(String sEmail) {
        String sUnlockCode = null;

        if (sEmail != null && sEmail.length() != 0) {
            // toLowerCase here and getBytes in getMD5Hash use the default locale and charset, so
            // the computed code depends on both.
            String sMD5 = getMD5Hash(sEmail.toLowerCase());
            if (sMD5 != null && sMD5.length() > 0) {

                while (sMD5.length() < 6) {
                    sMD5 += " ";
                }
                sMD5 = sMD5.substring(0, 6);
                sMD5 = sMD5.toLowerCase();
                final String sPIANT = "tabeth";

                sUnlockCode = "";
                for (int a = 0; a < 6; a++) {
                    sUnlockCode += Integer.toString((sMD5.charAt(a) + sPIANT.charAt(a)) % 10);
                }
            }
        }

        return sUnlockCode;
    }

    /**
     * Returns false when either argument is null or empty; otherwise compares the entered code
     * with the computed one, ignoring case.
     */
    public static boolean verifyCode(String sEmail, String sCode) {
        boolean bUnlocked = false;

        if (sEmail != null && sEmail.length() != 0 && sCode != null && sCode.length() != 0) {
            final String sUnlockCode = calculateUnlockCode(sEmail);
            if (sUnlockCode != null && sUnlockCode.equalsIgnoreCase(sCode)) {
                bUnlocked = true;
            }
        }

        return bUnlocked;
    }

    private static void unlockApplication(Context context) {
        Prefs.getInstance(context).setBoolean("appPurchased", true);
        Prefs.getInstance(context).setBoolean("weatherPurchased", true);
    }

    /**
     * Returns the name of the first account of type com.google, or null when there is none or the
     * lookup throws.
     */
    private static String getEmail(Context context) {
        String sEmail = null;

        try {
            final AccountManager manager = AccountManager.get(context);
            final Account[] accounts = manager.getAccountsByType("com.google");
            if (accounts != null && accounts.length > 0) {
                sEmail = accounts[0].name;
            }
        } catch (Exception e) {
            Log.e("PIA3", "getEmail()", e);
            sEmail = null;
        }

        return sEmail;
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte with a leading zero added where
     * needed, or null on any exception.
     */
    private static String getMD5Hash(final String sText) {
        String sMD5 = null;

        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sText.getBytes());

            final byte[] md5 = md.digest();
            final StringBuilder sb = new StringBuilder();

            for (byte b : md5) {
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }

            sMD5 = sb.toString();
        } catch (Exception e) {
            Log.e("PIA3", "getMD5Hash()", e);
            sMD5 = null;
        }

        return sMD5;
    }
}
