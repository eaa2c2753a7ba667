package net.ixsaza.pi3.mainview.note;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.mainview.BaseMainViewDemo;

/**
 * Note tab while the full version is not purchased: help text and the buy/restore button.
 */
public class MainViewNoteDemo extends BaseMainViewDemo {

	public MainViewNoteDemo(MainActivity parent) {
		super(parent, R.string.title_note_view, R.drawable.icon_notes, R.string.label_note_view_demo);
	}
}
