/*
 * Checks the Utils helpers on fixed inputs: password hashing, patient id formatting, chart times
 * and midnights on the local clock, ratio packing and body mass index.
 */
package org.galvilio.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void hashIsTheSha256HexOfThePassword() throws Exception {
		// hash returns the digest as 64 lowercase hex characters.
		assertArrayEquals("6b86b273ff34fce19d6b804eff5a3f5747ada4eaa22f1d49c01e52ddb7875b4b".toCharArray(),
				Utils.hash("1".toCharArray()));
		assertFalse(Arrays.equals(Utils.hash("gp1".toCharArray()), Utils.hash("gp2".toCharArray())));
	}

	@Test
	public void patientIdTakesTheFirstGroupsCode() {
		ArrayList<Group> groups = new ArrayList<Group>();
		assertEquals("000042", Utils.formatPatientID(42, groups));
		groups.add(new Group("BDEC Trial", "BD"));
		groups.add(new Group("Test Group", "TG"));
		// Only the first group's code prefixes the id, which is padded to six digits.
		assertEquals("BD000042", Utils.formatPatientID(42, groups));
		assertEquals("000007", Utils.formatPatientID(7, (Group) null));
	}

	/**
	 * In London, where 1970 was on summer time all year and July is one hour ahead of GMT.
	 */
	@Test
	public void chartTimeAndMidnightsFollowTheLocalClock() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		try {
			ZoneId zone = ZoneId.of("Europe/London");
			long julyFirst = LocalDateTime.of(2024, 7, 1, 0, 0).atZone(zone).toInstant().toEpochMilli();
			long afternoon = julyFirst + (15 * 60 + 30) * 60000L;
			assertEquals(ChronoUnit.SECONDS.between(LocalDateTime.of(1, 1, 1, 0, 0), LocalDateTime.of(2024, 7, 1, 15, 30)),
					Utils.chartTime(afternoon), 0.001);
			assertEquals(julyFirst, Utils.timeAtMidnight(afternoon));
			// 00:30 local is 23:30 GMT of the day before
			assertEquals(julyFirst - 23 * 3600000L, Utils.timeAtMidnightGMT(julyFirst + 1800000L));
			// Local midnight at the start of the epoch fell one hour before epoch zero, hence
			// minus 3600000 ms.
			assertEquals(-3600000L, Utils.timeMidnightJan1());
		} finally {
			// Restores the default zone so later tests keep their own clock.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void ratiosArePackedAsThousands() {
		// The part before the colon counts thousands: 1 * 1000 + 15 = 1015.
		assertEquals(1015, Utils.encodeRatio("1:15"));
		assertEquals("1:15", Utils.decodeRatio(1015));
		assertEquals("12:0", Utils.decodeRatio(Utils.encodeRatio("12:0")));
	}

	@Test
	public void bodyMassIndexIsWeightOverHeightSquared() {
		// 64.3 / (1.59 * 1.59) = 64.3 / 2.5281 ≈ 25.43.
		assertEquals(25.43, Utils.calcBodyMassIndex(64.3, 1.59), 0.01);
	}
}
