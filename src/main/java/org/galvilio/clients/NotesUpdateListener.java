package org.galvilio.clients;

/**
 * Callback with no arguments, called when notes have been updated.
 */
public interface NotesUpdateListener {

	public void notesUpdated();
	
}
