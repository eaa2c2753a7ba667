/*
 * Builds and answers the long-press menu of a list item. showMainViewContextMenu collects parallel
 * label and command lists according to the item's type, places the popup at the centre of the item
 * and gives PopupEngine a listener. A choice goes first to contextItemSelected, which runs item
 * commands through the Action class of the model's type. Anything it does not handle falls through
 * to SetFieldMenuListener, which serves the set-field submenu and opens the chosen field editor.
 * Both paths act on the one model captured when the menu opened.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.ParcelablePair;

/**
 * The long-press menu of the items of the main views and the search results, and the "set
 * field" menu of a single item (the one-item counterpart of ActionMultiselect's 1507 and 1517).
 */
public final class ActionMenu {

	/**
	 * Menu values. Every choice, including a set-field submenu value, passes through
	 * contextItemSelected first. So a submenu value must never equal one of the values that
	 * contextItemSelected handles, or it would run that command instead of the field editor.
	 */
	static final int CMD_EDIT = 7004;
	static final int CMD_DELETE = 7005;
	static final int CMD_DUPLICATE = 7100;
	static final int CMD_MOVE = 7101;
	static final int CMD_SEND = 7102;
	static final int CMD_CUT = 7103;
	static final int CMD_COPY = 7104;
	static final int CMD_COMPLETE = 7105;
	static final int CMD_CONVERT = 7106;
	static final int CMD_MULTISELECT = 1505;
	static final int CMD_SET_TAGS = 1507;
	static final int CMD_SET_FIELD = 1517;

	private ActionMenu() {
	}

	/**
	 * Shows the menu of a list item (a model, or a GroupedListItem carrying one) at the item's
	 * view. Returns false, so the long press goes on, for anything else and in multiselect mode.
	 */
	public static boolean showMainViewContextMenu(final MainActivity root, View anchor, Object item) {
		// A row can be the model itself or a grouped-list row whose cookie holds the model; any
		// other row leaves this null.
		BaseModel found = null;
		if (item instanceof BaseModel)
			found = (BaseModel) item;
		else if (item instanceof GroupedListAdapter.GroupedListItem
				&& ((GroupedListAdapter.GroupedListItem) item).mCookie instanceof BaseModel)
			found = (BaseModel) ((GroupedListAdapter.GroupedListItem) item).mCookie;

		final BaseModel model = found;
		if (model == null || root.isMultiselect())
			return false;
		// Only these four model types have Action classes behind the commands below; other models
		// let the long press go on.
		if (!(model instanceof ModelInstance || model instanceof ModelTask || model instanceof ModelNote
				|| model instanceof ModelContact))
			return false;

		// labels and cmds grow together, so entry i of the label list always belongs to entry i of
		// the value list.
		ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		ArrayList<Integer> cmds = new ArrayList<Integer>();
		CharSequence title;

		add(root, labels, cmds, R.string.menu_edit, CMD_EDIT);
		add(root, labels, cmds, R.string.button_duplicate, CMD_DUPLICATE);
		// Only events get cut, copy and convert; events and tasks get move. Notes and contacts
		// keep only edit, duplicate, send and the common tail.
		if (model instanceof ModelInstance) {
			title = ((ModelInstance) model).getTitle();
			add(root, labels, cmds, R.string.button_move, CMD_MOVE);
			add(root, labels, cmds, R.string.menu_cut, CMD_CUT);
			add(root, labels, cmds, R.string.menu_copy, CMD_COPY);
			add(root, labels, cmds, R.string.menu_convert_to_task, CMD_CONVERT);
		} else if (model instanceof ModelTask) {
			title = ((ModelTask) model).getTitle();
			add(root, labels, cmds, R.string.button_move, CMD_MOVE);
			// The label follows the task's current state, but the command stays the same;
			// completeFromMainView decides which way to switch.
			add(root, labels, cmds, ((ModelTask) model).isCompleted() ? R.string.menu_unmark_completed
					: R.string.menu_mark_completed, CMD_COMPLETE);
		} else if (model instanceof ModelNote) {
			title = ((ModelNote) model).getTitle();
		} else {
			// Contacts have no getTitle here, so the compare title heads the menu.
			title = model.getCompareTitle();
		}
		add(root, labels, cmds, R.string.button_send, CMD_SEND);

		// An entry with no label and value 0, placed between the command groups.
		add(root, labels, cmds, 0, 0);
		// Contacts have no tags, so their menu has no set-tags entry. Their set-field submenu
		// offers only starred and groups.
		if (!(model instanceof ModelContact))
			add(root, labels, cmds, R.string.menu_set_tags, CMD_SET_TAGS);
		add(root, labels, cmds, R.string.menu_set_field, CMD_SET_FIELD);
		add(root, labels, cmds, R.string.menu_multiselect, CMD_MULTISELECT);
		add(root, labels, cmds, 0, 0);
		add(root, labels, cmds, R.string.menu_delete, CMD_DELETE);

		int[] values = new int[cmds.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = cmds.get(i);

		// The menu opens at the centre of the item's view, in the wrapper's coordinates.
		View wrapper = root.getPopupWrapper();
		int[] from = new int[2];
		int[] to = new int[2];
		anchor.getLocationInWindow(from);
		wrapper.getLocationInWindow(to);
		// Both locations are in window coordinates, so subtracting the wrapper's location gives
		// the anchor's position inside the wrapper. For example, an anchor at (100, 400), 200 by
		// 60, in a wrapper at (0, 80) gives (100 + 100, 320 + 30) = (200, 350).
		Point p = new Point(from[0] - to[0] + anchor.getWidth() / 2, from[1] - to[1] + anchor.getHeight() / 2);

		// An empty title becomes null, so the popup is shown without a heading rather than with an
		// empty one.
		PopupEngine.showPopupMenu(wrapper, TextUtils.isEmpty(title) ? null : title,
				labels.toArray(new CharSequence[labels.size()]), values, p, PopupEngine.MenuDirection.UP_LEFT,
				new SetFieldMenuListener(root, model) {
					@Override
					public void itemSelected(int cmd) {
						// Values that contextItemSelected does not handle (1507 and every submenu
						// value) go on to the set-field listener.
						if (!contextItemSelected(root, model, cmd))
							super.itemSelected(cmd);
					}
				});
		return true;
	}

	/**
	 * A label of 0 adds a null label with value 0, which is how the group breaks above are made.
	 */
	static void add(Activity activity, ArrayList<CharSequence> labels, ArrayList<Integer> cmds, int label, int cmd) {
		labels.add(label == 0 ? null : activity.getText(label));
		cmds.add(cmd);
	}

	/**
	 * Runs the item commands of the long-press menu; false for the set-field commands.
	 */
	static boolean contextItemSelected(MainActivity root, BaseModel model, int cmd) {
		// The delete actions take the popup wrapper view rather than the activity.
		View wrapper = root.getPopupWrapper();
		switch (cmd) {
		case CMD_EDIT:
			if (model instanceof ModelInstance)
				ActionEvent.edit(root, (ModelInstance) model);
			else if (model instanceof ModelTask)
				ActionTask.edit(root, model.mId);
			else if (model instanceof ModelNote)
				ActionNote.edit(root, model.mId);
			else if (model instanceof ModelContact)
				ActionContact.edit(root, (ModelContact) model);
			return true;

		// Duplicate is offered for every supported type, so each type has its own branch here.
		case CMD_DUPLICATE:
			if (model instanceof ModelInstance)
				ActionEvent.copy(root, (ModelInstance) model);
			else if (model instanceof ModelTask)
				ActionTask.copy(root, (ModelTask) model);
			else if (model instanceof ModelNote)
				ActionNote.copy(root, (ModelNote) model);
			else if (model instanceof ModelContact)
				ActionContact.copy(root, (ModelContact) model);
			return true;

		case CMD_MOVE:
			if (model instanceof ModelInstance)
				ActionEvent.move(root, (ModelInstance) model);
			else if (model instanceof ModelTask)
				ActionTask.move(root, (ModelTask) model);
			return true;

		case CMD_SEND:
			if (model instanceof ModelInstance)
				ActionEvent.send(root, (ModelInstance) model);
			else if (model instanceof ModelTask)
				ActionTask.send(root, (ModelTask) model);
			else if (model instanceof ModelNote)
				ActionNote.send(root, (ModelNote) model);
			else if (model instanceof ModelContact)
				ActionContact.send(root, (ModelContact) model);
			return true;

		case CMD_CUT:
		case CMD_COPY:
			// The clipboard holds event instances; a cut entry is moved on paste, a copied one is
			// duplicated. An instance is on it at most once, with the last choice.
			if (model instanceof ModelInstance) {
				ArrayList<ParcelablePair<Boolean, String>> clipboard = root.getClipboard();
				String id = model.getUniqueId();
				// Walks backwards so that removing an entry does not shift the entries still to be
				// checked. For example, copy then cut of the same instance leaves one entry whose
				// first value is true.
				for (int i = clipboard.size() - 1; i >= 0; i--) {
					if (id.equals(clipboard.get(i).second))
						clipboard.remove(i);
				}
				// The Boolean is true for cut and false for copy; the String is the instance's
				// unique id.
				clipboard.add(new ParcelablePair<Boolean, String>(Boolean.valueOf(cmd == CMD_CUT), Boolean.class,
						id, String.class));
				root.updateClipboard();
			}
			return true;

		// Convert is only added to the menu for events, so the cast holds for every model that
		// reaches this case.
		case CMD_CONVERT:
			ActionEvent.convertToTask(root, (ModelInstance) model);
			return true;

		case CMD_COMPLETE:
			if (model instanceof ModelTask)
				ActionTask.completeFromMainView(root, (ModelTask) model, null);
			return true;

		case CMD_MULTISELECT:
			// Switches multiselect on first, then toggles the pressed item, so it starts out as
			// the one selected item.
			root.multiselectMode(true);
			root.toggleMultiselect(model);
			return true;

		case CMD_DELETE:
			if (model instanceof ModelInstance)
				ActionEvent.delete(wrapper, (ModelInstance) model, null);
			else if (model instanceof ModelTask)
				ActionTask.delete(wrapper, (ModelTask) model, null);
			else if (model instanceof ModelNote)
				ActionNote.delete(wrapper, (ModelNote) model, null);
			else if (model instanceof ModelContact)
				ActionContact.delete(wrapper, (ModelContact) model, null);
			return true;
		}
		// False for 1507, 1517 and every submenu value, which the caller then passes to the
		// set-field listener.
		return false;
	}

	/**
	 * The "set tags" (1507) and "set field" (1517, a submenu by the item's type) commands of one
	 * item. The submenu values are those of ActionMultiselect, each done with the item's own
	 * editor.
	 */
	public static class SetFieldMenuListener implements PopupEngine.MenuListener {
		Activity mActivity;
		BaseModel mModel;

		/**
		 * Keeps the activity for texts and dialogs, and the one model that every choice applies
		 * to.
		 */
		public SetFieldMenuListener(Activity activity, BaseModel model) {
			mActivity = activity;
			mModel = model;
		}

		@Override
		public boolean hasSubmenu(int value) {
			// Only set field opens a submenu; set tags and every submenu value run directly.
			return value == CMD_SET_FIELD;
		}

		@Override
		public CharSequence[] getSubmenuLabels(int value) {
			// Both calls go through getSubmenu with the same type checks, so the label and value
			// arrays always have equal length and matching order.
			int[] labels = getSubmenu(value, true);
			if (labels == null)
				return null;
			CharSequence[] texts = new CharSequence[labels.length];
			for (int i = 0; i < labels.length; i++)
				texts[i] = labels[i] == 0 ? "" : mActivity.getText(labels[i]);
			return texts;
		}

		@Override
		public int[] getSubmenuValues(int value) {
			return getSubmenu(value, false);
		}

		int[] getSubmenu(int value, boolean labels) {
			if (value != CMD_SET_FIELD)
				return null;
			// Each branch returns a pair of parallel arrays: string ids when labels is true,
			// values of the same position when it is false.
			if (mModel instanceof ModelInstance) {
				return labels
						? new int[] { R.string.menu_tags, R.string.menu_calendar, R.string.menu_icon, R.string.menu_color }
						: new int[] { 1507, 1516, 7016, 7009 };
			} else if (mModel instanceof ModelTask) {
				// The importance mode decides, as in ActionMultiselect, whether letter and digit
				// are offered.
				if (Prefs.getInstance(mActivity).getInt("taskImportance") == 1) {
					// In this mode there are 15 entries, with letter and digit importance between
					// two group breaks. Otherwise there are 11 entries and no breaks.
					return labels
							? new int[] { R.string.menu_completed, R.string.menu_starred, R.string.menu_tags,
									R.string.menu_folder, R.string.menu_context, R.string.menu_action,
									R.string.menu_parent, 0, R.string.menu_importance,
									R.string.menu_importance_letter, R.string.menu_importance_digit, 0,
									R.string.menu_account, R.string.menu_icon, R.string.menu_color }
							: new int[] { 1518, 1509, 1507, 1510, 1511, 1512, 1513, 0, 1514, 1527, 1528, 0, 1515,
									7016, 7009 };
				}
				return labels
						? new int[] { R.string.menu_completed, R.string.menu_starred, R.string.menu_tags,
								R.string.menu_folder, R.string.menu_context, R.string.menu_action,
								R.string.menu_parent, R.string.menu_importance, R.string.menu_account,
								R.string.menu_icon, R.string.menu_color }
						: new int[] { 1518, 1509, 1507, 1510, 1511, 1512, 1513, 1514, 1515, 7016, 7009 };
			} else if (mModel instanceof ModelContact) {
				return labels
						? new int[] { R.string.menu_starred, R.string.menu_groups }
						: new int[] { 1509, 6007 };
			} else if (mModel instanceof ModelNote) {
				return labels
						? new int[] { R.string.menu_starred, R.string.menu_tags, R.string.menu_folder, R.string.menu_account }
						: new int[] { 1509, 1507, 1510, 1515 };
			}
			// Any other model type gets no submenu.
			return null;
		}

		@Override
		public void itemSelected(int value) {
			final Activity a = mActivity;
			BaseModel model = mModel;
			// At most one of these four is non-null, so each case below runs the editor of the
			// model's own type and does nothing for types that lack the field.
			ModelInstance instance = model instanceof ModelInstance ? (ModelInstance) model : null;
			final ModelTask task = model instanceof ModelTask ? (ModelTask) model : null;
			ModelNote note = model instanceof ModelNote ? (ModelNote) model : null;
			ModelContact contact = model instanceof ModelContact ? (ModelContact) model : null;

			switch (value) {
			// Reached both from the top-level set-tags entry and from the submenu's tags entry.
			case 1507:
				if (instance != null)
					ActionEvent.editTags(a, instance);
				else if (task != null)
					ActionTask.editTags(a, task);
				else if (note != null)
					ActionNote.editTags(a, note);
				break;
			case 1516:
				if (instance != null)
					ActionEvent.editCalendar(a, instance);
				break;
			case 7016:
				if (instance != null)
					ActionEvent.editIcon(a, instance);
				else if (task != null)
					ActionTask.editIcon(a, task);
				break;
			case 7009:
				if (instance != null)
					ActionEvent.editColor(a, instance);
				else if (task != null)
					ActionTask.editColor(a, task);
				break;
			case 1518:
				if (task != null) {
					// Off or on, as for a multiple selection.
					ListDialog.simpleSelectItem(a, R.string.title_set_completed, 0,
							new CharSequence[] { a.getText(R.string.label_off), a.getText(R.string.label_on) }, null,
							new ListDialog.OnItemSelected() {
								@Override
								public void onItemSelected(int item) {
									// A one-id list is used so that the multiple-selection setter
									// can be reused. The chosen index is passed as the value: 0
									// for off, 1 for on.
									ArrayList<String> ids = new ArrayList<String>();
									ids.add(task.getUniqueId());
									ActionTask.setCompleted(a, ids, item);
								}
							});
				}
				break;
			case 1509:
				if (task != null)
					ActionTask.toggleStarred(a, task);
				else if (note != null)
					ActionNote.toggleStarred(a, note);
				else if (contact != null)
					ActionContact.toggleStarred(a, contact);
				break;
			case 1510:
				if (task != null)
					ActionTask.editFolder(a, task);
				else if (note != null)
					ActionNote.editFolder(a, note);
				break;
			case 1511:
				if (task != null)
					ActionTask.editContext(a, task);
				break;
			case 1512:
				if (task != null)
					ActionTask.editAction(a, task);
				break;
			case 1513:
				if (task != null)
					ActionTask.editParent(a, task);
				break;
			case 1514:
				if (task != null)
					ActionTask.editImportance(a, task);
				break;
			case 1527:
				if (task != null)
					ActionTask.editImportanceLetter(a, task);
				break;
			case 1528:
				if (task != null)
					ActionTask.editImportanceDigit(a, task);
				break;
			case 1515:
				if (task != null)
					ActionTask.editAccount(a, task);
				else if (note != null)
					ActionNote.editAccount(a, note);
				break;
			case 6007:
				if (contact != null)
					ActionContact.editGroups(a, contact);
				break;
			}
		}

		@Override
		public boolean isCheckable(int value) {
			// No entry shows a check state, so isChecked is never meaningful.
			return false;
		}

		@Override
		public boolean isChecked(int value) {
			return false;
		}

		@Override
		public void menuDismissed() {
		}
	}
}
