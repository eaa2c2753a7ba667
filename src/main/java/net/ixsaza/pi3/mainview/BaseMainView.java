/*
 * Contract for a main screen view: it says whether it prints, shows dates or handles Back, answers
 * menu commands and day changes, and lists its models.
 */
package net.ixsaza.pi3.mainview;

import java.util.ArrayList;

import net.ixsaza.pi3.data.model.BaseModel;

public interface BaseMainView {
	boolean supportsPrinting();
	void print();
	boolean isDateView();
	boolean isDateVisible();
	boolean processMenuCommand(int menuId);
	void prepareMenu(ArrayList<CharSequence> titles, ArrayList<Integer> ids);
	void setCurrentDay(int day);
	int getCurrentDay();
	boolean consumeBackButton();
	void exitPreview();
	void reloadPreviewModel();
	String getTagFilterKey();
	ArrayList<BaseModel> getAllModels();
}
