/*
 * Builds and runs the bulk-action menu for items selected together in MainActivity, where the
 * selection is a list of pairs holding a model class name and a unique id. setupMultiselectMenu
 * and the two submenu methods choose the offered commands from how many model types are selected
 * and which ones, and their label and id lists must stay aligned. processMultiselectMenuCommand
 * splits the selected ids into task, instance, contact and note lists and hands each list to the
 * matching Action helper, often only after a dialog, picker or confirmRecur calls back. The move,
 * icon and color methods repeat that split for a date, icon or color supplied by their caller.
 */
package net.ixsaza.pi3.actions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.activities.IconSelectionActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.ParcelablePair;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

public class ActionMultiselect {

	/**
	 * Returns the set-field submenu labels, chosen by how many model types are selected and, for a
	 * single type, which one. The branches mirror getSubmenuValues in order and length. No
	 * selection, an unknown single type or three or more types give null; any two types share
	 * tags, icon and color.
	 */
	@SuppressWarnings("unchecked")
	public static CharSequence[] getSubmenuLabels(final MainActivity root, int subMenuID) {
		HashMap<String, Integer> classTypes = 
			root.countMultiselectItemTypes();
		
		if (classTypes.size() == 0)
    		return null;
		
    	if (classTypes.size() == 1) {
    		String name = classTypes.keySet().iterator().next();
    		if (name.equals(ModelInstance.class.getName())) {
    			return UtilsText.getStringArray(root, new int[] {
    				R.string.menu_tags
    				,R.string.menu_calendar
    				,R.string.menu_icon
    				,R.string.menu_color
    				});
    		} else if (name.equals(ModelTask.class.getName())) {
        		// get importance mode string for menu labels
                Prefs prefs;
                prefs = Prefs.getInstance(root);
        		// With taskImportance 1 the importance item expands into three entries framed by
        		// two 0 ids, at the same positions as the 0 commands in getSubmenuValues.
        		if (prefs.getInt("taskImportance") == 1) {
        			return UtilsText.getStringArray(root, new int[] {
        					R.string.menu_completed,
        					R.string.menu_starred,
        					R.string.menu_tags,
        					R.string.menu_folder,
        					R.string.menu_context,
        					R.string.menu_action,
        					R.string.menu_parent,
        					0,
        					R.string.menu_importance,
        					R.string.menu_importance_letter,
        					R.string.menu_importance_digit,
        					0,
        					R.string.menu_account,
        					R.string.menu_icon,
        					R.string.menu_color
        					});
    	    	} else {
        			return UtilsText.getStringArray(root, new int[] {
        					R.string.menu_completed,
        					R.string.menu_starred,
        					R.string.menu_tags,
        					R.string.menu_folder,
        					R.string.menu_context,
        					R.string.menu_action,
        					R.string.menu_parent,
        					R.string.menu_importance,
        					R.string.menu_account,
        					R.string.menu_icon,
        					R.string.menu_color
        					});    	    		
    	    	}
    		} else if (name.equals(ModelContact.class.getName())) {
    			return UtilsText.getStringArray(root, new int[] {
    				R.string.menu_starred,
    				R.string.menu_groups
    				});
    		} else if (name.equals(ModelNote.class.getName())) {
    			return UtilsText.getStringArray(root, new int[] {
	    			   				R.string.menu_starred,
	    			   				R.string.menu_tags,
	    			   				R.string.menu_folder,
	    			   				R.string.menu_account
    				});
    		}
    	} else if (classTypes.size() == 2) {
	    	return UtilsText.getStringArray(root, new int[] {
	    			R.string.menu_tags,
	    			R.string.menu_icon,
	    			R.string.menu_color
    			});
    	}
    	
    	return null;
	}

	/**
	 * Returns command ids matching getSubmenuLabels index for index; for a lone task type with
	 * taskImportance 1, label 8 (importance) maps to 1514 and label 9 to 1527, which
	 * processMultiselectMenuCommand dispatches. Changing one method without the other shifts every
	 * later item onto the wrong command.
	 */
	public static int[] getSubmenuValues(final MainActivity root, int subMenuID) {
		
		HashMap<String, Integer> classTypes = 
			root.countMultiselectItemTypes();
		
		if (classTypes.size() == 0)
    		return null;
		
    	if (classTypes.size() == 1) {
    		String name = classTypes.keySet().iterator().next();
    		if (name.equals(ModelInstance.class.getName())) {
    			return new int[] {
    					1507,
    					1516,
    	    			7016,
    	    			7009
    	    			};
    		} else if (name.equals(ModelTask.class.getName())) {
        		// get importance mode for menu values
                Prefs prefs;
                prefs = Prefs.getInstance(root);
        		// Must test the same preference as getSubmenuLabels, or the two arrays differ in
        		// length (15 versus 11).
        		if (prefs.getInt("taskImportance") == 1) {
        			return new int[] {
        					1518,
            				1509,
            				1507,
        					1510,
        					1511,
        					1512,
        					1513,
            				0,
        					1514,
        					1527,
        					1528,
            				0,
            				1515,
        	    			7016,
        	    			7009
        					};
    	    	} else {
        			return new int[] {
        					1518,
            				1509,
            				1507,
        					1510,
        					1511,
        					1512,
        					1513,
        					1514,
            				1515,
        	    			7016,
        	    			7009
        					};    	    		
    	    	}
    		} else if (name.equals(ModelContact.class.getName())) {
    			return new int[] {
       				1509,
        			6007
            	};
    		} else if (name.equals(ModelNote.class.getName())) {
        		return new int[] {
   	    				1509,
   	    				1507,
   	    				1510,
   	    				1515
   	    				};
    		}
    	} else if (classTypes.size() == 2) {
        	return new int[] {
        			1507,
	    			7016,
	    			7009
        			};
    	}
    	
    	return null;

	}

    /**
     * Fills labels and cmds in lockstep, so a label's position equals its command's position.
     * Delete appears for any non-empty selection and select all always, even with nothing
     * selected. Example: tasks plus notes give delete, move, the 1530 entry, set tags and select
     * all but no set field; tasks plus contacts give only delete and select all.
     */
    public static void setupMultiselectMenu(final Context ctx,
    		HashMap<String, Integer> classTypes,
    		ArrayList<CharSequence> labels,
    		ArrayList<Integer> cmds) {
    	
    	if (classTypes.size() != 0) {
	    	// delete
	    	labels.add(ctx.getText(R.string.menu_delete));
	    	cmds.add(7005);
	    	    	
	    	// A selection that includes contacts, or more than three types, gets neither date
	    	// entry.
	    	if (classTypes.size() <= 3 && !classTypes.containsKey(ModelContact.class.getName())) {
	    		// date actions
		    	labels.add(ctx.getText(R.string.menu_move));
		    	cmds.add(1506);
		    	
		    	// This label is a literal string rather than resource text; its command 1530 is
		    	// the one processMultiselectMenuCommand resolves to today.
		    	labels.add("2131230816~2131230852~2131230835~2131230833");
		    	cmds.add(1530);    		
	    	}
	
	    	
	    	// set tags
	    	if (classTypes.size() == 1 || !classTypes.containsKey(ModelContact.class.getName())) {
		    	labels.add(ctx.getText(R.string.menu_set_tags));
		    	cmds.add(1507);
	    	}
	
	    	// set field
	    	if (classTypes.size() == 1 ||
	    		(!classTypes.containsKey(ModelContact.class.getName()) &&
	    			!classTypes.containsKey(ModelNote.class.getName())))
	    	{
	    		labels.add(ctx.getText(R.string.menu_set_field));	    	
	    		// 1517 is the only id for which hasSubmenu returns true, so this entry opens the
	    		// submenu instead of acting directly.
	    		cmds.add(1517);
	    		
	    		// A null label paired with command 0 follows set field, matching the 0 entries
	    		// inside the submenu arrays.
	    		labels.add(null);	    	
	    		cmds.add(0);
	    	}
    	}
    	
    	// select all
    	labels.add(ctx.getText(R.string.menu_select_all));
    	cmds.add(6102);
    }


    /**
     * Runs one command against the current multiselection. Select all is handled first and returns
     * early; every other command sorts the selected ids by class into four lists that the
     * callbacks capture, so they reflect the selection when the command was chosen, not when a
     * dialog is confirmed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public static void processMultiselectMenuCommand(
    		final MainActivity root,
    		int cmd,
    		final Runnable onChange) {

    	if (cmd == 6102) {
    		// Models come from the search controls when getSearchControls is non-null, otherwise
    		// from the main view; the contains check keeps repeated select-all from adding pairs
    		// already present.
    		for (BaseModel model : root.getSearchControls() != null
    				? root.getSearchControls().getAllModels()
    				: root.getMainView().getAllModels()) {
    			ParcelablePair p = 
    				new ParcelablePair<String, String>(
    						model.getClass().getName(),
    						String.class,
    						model.getUniqueId(),
    						String.class);
    			if (!root.getMultiselectedItems().contains(p))
    				root.getMultiselectedItems().add(p);
    		}
    		// After the selection grows, the buttons, a 4096 controller event and the overlays are
    		// refreshed; onChange is not run here.
    		root.updateViewButtons();
    		root.getController().sendEvent(root, 4096L);
    		root.refreshOverlays();
    		return;
    	}
    	
    	// break up multiple selections
    	final ArrayList tasks = new ArrayList();
    	final ArrayList instances = new ArrayList();
    	final ArrayList contacts = new ArrayList();
    	final ArrayList notes = new ArrayList();
    	// Pairs of any other class fall into no list and are ignored by every command below.
    	for (ParcelablePair p : root.getMultiselectedItems()) {
    		if (isTask((String)p.first)) {
    			tasks.add(p.second);
    		} else if (isInstance((String)p.first)) {
    			instances.add(p.second);
    		} else if (isContact((String)p.first)) {
    			contacts.add(p.second);
    		} else if (isNote((String)p.first)) {
    			notes.add(p.second);
    		}
    	}

        switch (cmd) {
        case 7005:
	    		// The message counts all selected pairs, including any of an unknown type.
	    		ActionUtils.actionConfirmation(root, 
	    				"confirmDeleteMulti", 
	    				root.getString(R.string.title_delete_items),
	    				String.format(
	    						root.getString(R.string.message_confirm_items_delete_template), 
	    						root.getMultiselectedItems().size()),
	    			new Runnable() {
	    				@Override
	    				public void run() {
	    			    	final ArrayList realInstances = new ArrayList();
	    			    	
	    			    	// confirmRecur fills realInstances from instances and supplies
	    			    	// mCookie, which justDelete receives; tasks, contacts and notes are
	    			    	// deleted in the same callback, so all wait for confirmRecur to call
	    			    	// back.
	    			    	ActionEvent.confirmRecur(root, instances, realInstances, new Utils.CookieRunnable() {
								@Override
								public void run() {
					    			ActionTask.justDelete(root, tasks);
					    			int instancesFailed = ActionEvent.justDelete(root, realInstances, 
					    					(Integer)mCookie);
					    			ActionContact.justDelete(root, contacts);
					    			ActionNote.justDelete(root, notes);
					    			// Only instance deletion reports failures, shown in one dialog
					    			// before onChange runs.
					    			if (instancesFailed != 0) {
										Utils.showOkDialog(root, 
												R.string.title_cannot_delete,
												String.format(
														root.getString(R.string.message_cannot_delete_n_items),
														instancesFailed));
					    			}
					    			if (onChange != null)
					    				onChange.run();
								}
	    			    	}, 1);
	    				}
	    			});
            	break;
            
            case 1506:
            	Intent intent = new Intent(root, DateTimeSelectionActivity.class);
        		intent.putExtra("mode", 4);
        		// An empty date is allowed only when no instances are selected; the picker starts
        		// at the current time and answers MainActivity under request code 127.
        		intent.putExtra("allowEmpty", instances.size() == 0);
        		intent.putExtra("date1", System.currentTimeMillis());
        		root.startActivityForResult(intent, 
        				127);
            	break;
            	
            case 1530:
            case 1531:
            case 1532:
        		// 1530 keeps today, 1531 adds a day, 1532 walks to the next day with weekDay 1 and
        		// never stays on today: starting on a Monday (weekDay 1), the loop runs seven
        		// times to the following Monday.
        		Time time = new Time();
        		time.set(UtilsDate.getToday());
        		
        		switch(cmd) {
        		case 1531:
        			time.monthDay++;
    				// normalize(true) rolls day overflow into the next month or year, so 31
    				// January plus one becomes 1 February.
    				time.normalize(true);
        			break;
        			
        		case 1532:
        			// advance to the next day with weekDay 1
        			do {
        				time.monthDay++;
        				time.normalize(true);
        			} while (time.weekDay != 1);
        			break;
        		}

        		// normalize returns milliseconds, used as the target date; when the move finishes,
        		// multiselect mode is switched off rather than running the onChange passed in.
        		processMultiselectMove(root, time.normalize(true), 
        				new Runnable() {
    				@Override
    				public void run() {
    					root.multiselectMode(false);
    				}
    			});
        		
            	break;
            	
            case 1507:
	    			final ArrayList selected = new ArrayList();
	    			// selectTags fills selected and then runs this callback; tags go to tasks,
	    			// confirmed instances and notes, while contacts are left out.
	    			ActionUtils.selectTags(root, selected,
	    				new Runnable() {
	    					@Override
	    					public void run() {
					    		final ArrayList realInstances = new ArrayList();
					    		
					    		ActionEvent.confirmRecur(root, instances, realInstances, new Utils.CookieRunnable() {
									@Override
									public void run() {
					    		
						    			ActionTask.setTags(root, tasks, selected);
						    			int instancesFailed = ActionEvent.setTags(root, realInstances, selected,
						    					(Integer)mCookie);
						    			ActionNote.setTags(root, notes, selected);

						    			if (instancesFailed != 0) {
											Utils.showOkDialog(root, 
													R.string.title_cannot_set_tags,
													String.format(
															root.getString(R.string.message_cannot_set_tags_for_n_items),
															instancesFailed));
						    			}
										if (onChange != null)
											onChange.run();
									}
					    		}, 2);
	    					}
		    			}
	    			);
            	break;

            case 1518:
            		// The chosen index, 0 for off and 1 for on, goes straight to setCompleted, and
            		// only tasks are affected.
            		ListDialog.simpleSelectItem(
            				root, R.string.title_set_completed, 0, 
            				UtilsText.getStringArray(root, 
            						new int[] { R.string.label_off, R.string.label_on }),
            				null,
            				new ListDialog.OnItemSelected() {
								@Override
								public void onItemSelected(int selectedIndex) {
					    			ActionTask.setCompleted(root, tasks, selectedIndex);
					    			if (onChange != null)
					    				onChange.run();
								}
            				});

            	break;

            case 1509:
            		Resources r = root.getResources();
            		// The value array {0, 1} maps to off and on; the chosen index is applied to
            		// tasks, contacts and notes, but not to instances.
            		ListDialog.selectItem(
            				root, R.string.title_set_starred, 0, 
            				UtilsText.getStringArray(root, 
            						new int[] { R.string.label_off, R.string.label_on }),
            				new Drawable[] {
            					r.getDrawable(R.drawable.icon_starred_off),
            					r.getDrawable(R.drawable.icon_starred)
            				},
            				new int[] { 0, 1 },
            				new ListDialog.OnItemSelected() {
								@Override
								public void onItemSelected(int selectedIndex) {
					    			ActionTask.setStarred(root, tasks, selectedIndex);
					    			ActionContact.setStarred(root, contacts, selectedIndex);
					    			ActionNote.setStarred(root, notes, selectedIndex);
					    			if (onChange != null)
					    				onChange.run();
								}
            				});

            	break;
            	
            case 1510:
            		// With both tasks and notes selected, only the tasks get a folder; notes are
            		// handled only when no task is selected.
            		if (tasks.size() != 0)
            			ActionTask.setFolder(root, tasks, onChange);
            		else if (notes.size() != 0)
            			ActionNote.setFolder(root, notes, onChange);
            	break;
            
            case 1511:
            	ActionTask.setContext(root, tasks, onChange);
            	break;
            case 1512:
            	ActionTask.setAction(root, tasks, onChange);
            	break;

            case 1513:
            	ActionTask.setParent(root, tasks, onChange);
            	break;



            case 1514:
            	ActionTask.setImportance(root, tasks, onChange);
            	break;
            	
            case 1527:
            	ActionTask.setImportanceLetter(root, tasks, onChange);
            	break;
            case 1528:
            	ActionTask.setImportanceDigit(root, tasks, onChange);
            	break;

            case 1515:
            	// Same rule as the folder command: tasks take precedence over notes.
            	if (tasks.size() != 0)
            		ActionTask.setAccount(root, tasks, onChange);
            	else if (notes.size() != 0)
            		ActionNote.setAccount(root, notes, onChange);
            	break;

            case 6007:
            	// Contact ids are the String halves of the selected pairs, which is why the raw
            	// list can be cast to List<String>.
            	ActionContact.editGroups(root, (List<String>) contacts, onChange);
            	break;


            case 1516:
            	ActionEvent.setCalendar(root, instances, onChange);
            	break;
            case 7016:
				// Icon and color are picked in separate activities whose results return to
				// MainActivity's onActivityResult under request codes 154 and 155.
				root.startActivityForResult(
						new Intent(root, IconSelectionActivity.class), 
						154);
				break;

            case 7009:
				intent = new Intent(root, ColorSelectionActivity.class);
				intent.putExtra("allowEmpty", true);
				root.startActivityForResult(intent, 
						155);
				break;
            	
        	// Set field does nothing here; its items come from the submenu methods.
        	case 1517:
        		break;
        	
        	case 1533:
    			// selectNDays passes the day count in mCookie; the selection shifts by that many
    			// days, and multiselect mode is switched off at the end.
    			ActionUtils.selectNDays(root, new Utils.CookieRunnable() {

					@Override
					public void run() {
		            	processMultiselectMoveNDays(root, (Integer)mCookie, new Runnable() {
		    				@Override
		    				public void run() {
		    					root.multiselectMode(false);
		    				}
		    			});
					}
    			});
        		break;
        }

    }

	private static final boolean isTask(String className) {
		return ModelTask.class.getName().equals(className);
	}

	private static final boolean isNote(String className) {
		return ModelNote.class.getName().equals(className);
	}

	private static final boolean isInstance(String className) {
		return ModelInstance.class.getName().equals(className);
	}

	private static final boolean isContact(String className) {
		return ModelContact.class.getName().equals(className);
	}

	/**
	 * Loads the full model for a selection pair. Task, contact and note ids are parsed as long, so
	 * a non-numeric id throws NumberFormatException; instance ids stay strings, and an unknown
	 * class name returns null.
	 */
	public static BaseModel getModel(Context ctx, String className, String uniqueId) {
		if (isTask(className)) {
			return ModelTask.loadTask(ctx, Long.parseLong(uniqueId));
		} else if (isInstance(className)) {
			return ModelInstance.getInstanceById(ctx, uniqueId);
		} else if (isContact(className)) {
			return ModelContact.loadContact(ctx, Long.parseLong(uniqueId));
		} else if (isNote(className)) {
			return ModelNote.loadNote(ctx, Long.parseLong(uniqueId));
		}
		return null;
	}

	/**
	 * Moves the selection to one date given in milliseconds: tasks are moved, notes are pinned to
	 * the date, instances go through confirmRecur first, and contacts are ignored. Failed instance
	 * moves are counted and reported before onChange runs.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void processMultiselectMove(final MainActivity root, final long date,
			final Runnable onChange) {
    	final ArrayList tasks = new ArrayList();
    	final ArrayList instances = new ArrayList();
    	final ArrayList notes = new ArrayList();
    	for (ParcelablePair p : root.getMultiselectedItems()) {
    		if (isTask((String)p.first)) {
    			tasks.add(p.second);
    		} else if (isInstance((String)p.first)) {
    			instances.add(p.second);
    		} else if (isNote((String)p.first)) {
    			notes.add(p.second);
    		}
    	}

    	final ArrayList selected = new ArrayList();
		ActionEvent.confirmRecur(root, instances, selected, new Utils.CookieRunnable() {
			@Override
			public void run() {
    			ActionTask.justMove(root, tasks, date);
    			ActionNote.justPin(root, notes, date);
    			int instancesFailed = ActionEvent.justMove(root, selected, date);
    			if (instancesFailed != 0) {
					Utils.showOkDialog(root, 
							R.string.title_cannot_move,
							String.format(
									root.getString(R.string.message_cannot_move_n_items),
									instancesFailed));
    			}
				if (onChange != null)
					onChange.run();
			}
		}, 3);
	}

	/**
	 * Same flow as processMultiselectMove, but shifts every item by nDays instead of setting one
	 * date.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void processMultiselectMoveNDays(final MainActivity root, final int nDays,
			final Runnable onChange) {
    	final ArrayList tasks = new ArrayList();
    	final ArrayList instances = new ArrayList();
    	final ArrayList notes = new ArrayList();
    	for (ParcelablePair p : root.getMultiselectedItems()) {
    		if (isTask((String)p.first)) {
    			tasks.add(p.second);
    		} else if (isInstance((String)p.first)) {
    			instances.add(p.second);
    		} else if (isNote((String)p.first)) {
    			notes.add(p.second);
    		}
    	}

    	final ArrayList selected = new ArrayList();
		ActionEvent.confirmRecur(root, instances, selected, new Utils.CookieRunnable() {
			@Override
			public void run() {
    			ActionTask.justMoveNDays(root, tasks, nDays);
    			ActionNote.justPinNDays(root, notes, nDays);
    			int instancesFailed = ActionEvent.justMoveNDays(root, selected, nDays);
    			if (instancesFailed != 0) {
					Utils.showOkDialog(root, 
							R.string.title_cannot_move,
							String.format(
									root.getString(R.string.message_cannot_move_n_items),
									instancesFailed));
    			}
				if (onChange != null)
					onChange.run();
			}
		}, 3);
	}

	/**
	 * Applies the icon to tasks and event instances only, with no confirmation; notes and contacts
	 * are left unchanged, and onChange runs right after.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void processMultiselectIcon(final MainActivity root, final String icon,
			final Runnable onChange) {
    	final ArrayList tasks = new ArrayList();
    	final ArrayList instances = new ArrayList();
    	for (ParcelablePair p : root.getMultiselectedItems()) {
    		if (isTask((String)p.first)) {
    			tasks.add(p.second);
    		} else if (isInstance((String)p.first)) {
    			instances.add(p.second);
    		}
    	}

		
		ActionTask.setIcon(root, tasks, icon);
		ActionEvent.setIcon(root, instances, icon);
		
		if (onChange != null)
			onChange.run();
	}

	/**
	 * Color counterpart of processMultiselectIcon, with the same task and instance split.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void processMultiselectColor(final MainActivity root, final int color,
			final Runnable onChange) {
    	final ArrayList tasks = new ArrayList();
    	final ArrayList instances = new ArrayList();
    	for (ParcelablePair p : root.getMultiselectedItems()) {
    		if (isTask((String)p.first)) {
    			tasks.add(p.second);
    		} else if (isInstance((String)p.first)) {
    			instances.add(p.second);
    		}
    	}

		
		ActionTask.setColor(root, tasks, color);
		ActionEvent.setColor(root, instances, color);
		
		if (onChange != null)
			onChange.run();		
	}

	/**
	 * True only for 1517, the set-field entry whose items come from getSubmenuLabels and
	 * getSubmenuValues.
	 */
	public static boolean hasSubmenu(int menuId) {
    	switch(menuId) {
    	case 1517:
    		return true;
    	}
		return false;
	}
}
