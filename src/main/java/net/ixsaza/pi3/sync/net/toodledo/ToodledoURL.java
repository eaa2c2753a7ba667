/*
 * Builds request URLs for the Toodledo v3 API. A caller picks an endpoint with one of the METHOD_
 * codes and appends name/value parameters in order. toString then joins the endpoint URL and the
 * form-encoded query. An unknown method code maps to an empty path, which gives just the base URL.
 */
package net.ixsaza.pi3.sync.net.toodledo;

import java.util.ArrayList;

import net.ixsaza.pi3.sync.net.toodledo.model.ToodledoAccountInfo;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ToodledoURL {
	public static final String BASE_URL = "https://api.toodledo.com/3/";
	public static final String BASE_SECURE_URL = "https://api.toodledo.com/3/";

	/**
	 * The codes are not contiguous: 16 to 19 and 22 to 30 have no endpoint and fall through to an
	 * empty path.
	 */
	public static final int METHOD_GET_USERID = 1;
	public static final int METHOD_GET_TOKEN = 2;
	public static final int METHOD_GET_ACCOUNT_INFO = 3;
	public static final int METHOD_GET_SERVER_INFO = 4;
	public static final int METHOD_GET_FOLDERS = 5;
	public static final int METHOD_GET_CONTEXTS = 6;
	public static final int METHOD_ADD_FOLDER = 7;
	public static final int METHOD_ADD_CONTEXT = 8;
	public static final int METHOD_EDIT_FOLDER = 9;
	public static final int METHOD_EDIT_CONTEXT = 10;
	public static final int METHOD_GET_TASKS = 11;
	public static final int METHOD_GET_DELETED_TASKS = 12;
	public static final int METHOD_ADD_TASK = 13;
	public static final int METHOD_DELETE_TASK = 14;
	public static final int METHOD_EDIT_TASK = 15;
	public static final int METHOD_DELETE_FOLDER = 20;
	public static final int METHOD_DELETE_CONTEXT = 21;
	public static final int METHOD_GET_NOTES = 31;
	public static final int METHOD_GET_DELETED_NOTES = 32;
	public static final int METHOD_ADD_NOTE = 33;
	public static final int METHOD_DELETE_NOTE = 34;
	public static final int METHOD_EDIT_NOTE = 35;

	int mMethod = 0;
	/**
	 * Runs parallel to mParamValue, with index i of both forming one pair; a repeated name is
	 * added again, not replaced.
	 */
	ArrayList<String> mParamName = new ArrayList<String>();
	ArrayList<String> mParamValue = new ArrayList<String>();
	ToodledoAccountInfo mAccountInfo;

	/**
	 * Create a new ToodledoURL for the given account info
	 * 
	 * @param accountInfo the account info, may be null
	 */
	public ToodledoURL(ToodledoAccountInfo accountInfo) {
		// accountInfo is read only by the condition in getUrl.
		mAccountInfo = accountInfo;
	}

	public void setMethod(int method) {
		mMethod = method;
	}

	public void addParam(String name, String value) {
		mParamName.add(name);
		mParamValue.add(value);
	}
	
	@Override
	public String toString() {
		// With no parameters the result ends in a bare "?"; for example, METHOD_GET_FOLDERS alone
		// gives BASE_URL + "folders/get.php?".
		return getUrl() + "?" + getParams();
	}

	private String getMethodString() {
		switch(mMethod) {
		case METHOD_GET_USERID: return "account/lookup.php";
		case METHOD_GET_TOKEN: return "account/token.php";
		case METHOD_GET_ACCOUNT_INFO: return "account/get.php";
		case METHOD_GET_FOLDERS: return "folders/get.php";
		case METHOD_GET_CONTEXTS: return "contexts/get.php";
		case METHOD_ADD_FOLDER: return "folders/add.php";
		case METHOD_ADD_CONTEXT: return "contexts/add.php";
		case METHOD_EDIT_FOLDER: return "folders/edit.php";
		case METHOD_EDIT_CONTEXT: return "contexts/edit.php";
		case METHOD_GET_TASKS: return "tasks/get.php";
		case METHOD_GET_DELETED_TASKS: return "tasks/deleted.php";
		case METHOD_ADD_TASK: return "tasks/add.php";
		case METHOD_DELETE_TASK: return "tasks/delete.php";
		case METHOD_EDIT_TASK: return "tasks/edit.php";
		case METHOD_DELETE_FOLDER: return "folders/delete.php";
		case METHOD_DELETE_CONTEXT: return "contexts/delete.php";
		
		case METHOD_GET_NOTES: return "notes/get.php";
		case METHOD_GET_DELETED_NOTES: return "notes/deleted.php";
		case METHOD_ADD_NOTE: return "notes/add.php";
		case METHOD_DELETE_NOTE: return "notes/delete.php";
		case METHOD_EDIT_NOTE: return "notes/edit.php";
		}
		return "";
	}
	
	public String getUrl() {
		String method = getMethodString();
		if (mMethod == METHOD_GET_USERID || mMethod == METHOD_GET_TOKEN || (mAccountInfo != null && !mAccountInfo.isPro()))
			return BASE_URL + method;
		else
			return BASE_URL + method;
	}

	public String getParams() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Pairs keep insertion order and are form-encoded as UTF-8; for example, name "a b" with
		// value "x&y" becomes a+b=x%26y.
		for (int i=0; i<mParamName.size(); i++)
			params.add(new BasicNameValuePair (mParamName.get(i), mParamValue.get(i)));
		return URLEncodedUtils.format(params, "UTF-8");
	}
}
