package net.ixsaza.pi3.sync.net.pio.model;

import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;

/**
 * A voice note: a note with voiceNote set, in the server's record type of voice notes. Its
 * recording is an attachment (type 2) of the note and syncs with the attachments.
 */
public class ModelPIOVoiceNote extends ModelPIONote {

	public ModelPIOVoiceNote() {
	}

	public ModelPIOVoiceNote(PIJSONObject json) {
		super(json);
	}

	@Override
	boolean isVoiceNote() {
		return true;
	}

	@Override
	public String getLogType() {
		return "voiceNote";
	}

	public static void syncVoiceNotes(PIOSyncEngine engine) {
		syncNotes(engine, true);
	}
}
