package net.ixsaza.pi3.mainview.contact;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.mainview.BaseMainViewDemo;

/**
 * Contact tab while the full version is not purchased: help text and the buy/restore button.
 */
public class MainViewContactDemo extends BaseMainViewDemo {

	public MainViewContactDemo(MainActivity parent) {
		super(parent, R.string.title_contact_view, R.drawable.icon_contact, R.string.label_contact_view_demo);
	}
}
