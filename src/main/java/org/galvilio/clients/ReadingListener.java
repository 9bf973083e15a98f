/*
 * Callback through which a Reading is handed to the implementer.
 */
package org.galvilio.clients;

import org.galvilio.readings.Reading;

public interface ReadingListener {

	public void giveReading(Reading reading);
}
