/*
 * CDR log: rows past the size limit rotate the file to _OLD_ and start a new one with its
 * header; doBackup shifts numbered copies up by one.
 */
package com.garnera.cec.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zalvidor.channels.CDR;
import com.zalvidor.service.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The limit of 200 is small enough that five rows push the log past it, so the first test sees a
 * rotation and the second sees a rotation attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class CDRLogerTest {

	@Test
	public void rotatesPastTheLimitAndBacksUp() throws Exception {
		Device.resetCdrLog();
		Device.config(null).getParentFile().mkdirs();
		CDRLoger loger = CDRLoger.getInstance();
		loger.setLogSize(200);
		for (int i = 0; i < 5; i++)
			CDRLoger.updateLog(new CDR(CDRLoger.getUniqueCallID()));
		File dir = new File(Environment.getExternalStorageDirectory(), "ptt");
		File[] current = dir.listFiles((d, n) -> n.endsWith("_PTT_cdr.csv") && !n.contains("_OLD_"));
		File[] old = dir.listFiles((d, n) -> n.endsWith("_PTT_OLD_cdr.csv"));
		List<String> rows = Files.readAllLines(current[0].toPath());
		List<String> oldRows = Files.readAllLines(old[0].toPath());
		assertTrue(rows.get(0).startsWith("Call ID"));
		assertTrue(oldRows.get(0).startsWith("Call ID"));
		// Each file starts with one header line, so the two files hold 2 + 5 = 7 lines together,
		// and 7 - 1 = 6.
		assertEquals(6, rows.size() + oldRows.size() - 1);
		// The old file was rotated only after passing the limit; if one row is 60 characters, 200
		// / 60 = 3, so it must hold at least 4 rows.
		assertTrue(oldRows.size() - 1 > 200 / rows.get(1).length());

		String prefix = current[0].getPath().replace(".csv", "");
		loger.doBackup(prefix, ".csv");
		// After the second call the first copy has moved to number 2 and a new number 1 is made,
		// so both match the unchanged current rows and no number 3 exists.
		loger.doBackup(prefix, ".csv");
		assertEquals(rows, Files.readAllLines(new File(prefix + "1.csv").toPath()));
		assertEquals(rows, Files.readAllLines(new File(prefix + "2.csv").toPath()));
		assertTrue(!new File(prefix + "3.csv").exists());
	}

	@Test
	public void failedRotationKeepsTheRowsAndTimesAre24Hour() throws Exception {
		Device.resetCdrLog();
		Device.config(null).getParentFile().mkdirs();
		CDRLoger loger = CDRLoger.getInstance();
		loger.setLogSize(200);
		CDRLoger.updateLog(new CDR(CDRLoger.getUniqueCallID()));
		File current = new File(Environment.getExternalStorageDirectory(), "ptt").listFiles((d, n) -> n.endsWith("_PTT_cdr.csv"))[0];
		new File(current.getPath().replace("_PTT_", "_PTT_OLD_")).mkdirs(); // the copy to the old file fails
		TimeZone zone = TimeZone.getDefault();
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset makes the local hour 14: at 3 UTC it is (14 - 3 + 36) % 24 - 12 = 11 hours,
		// and at 20 UTC it is -6 hours. It always stays between -12 and 11.
		TimeZone.setDefault(new SimpleTimeZone(((14 - hour + 36) % 24 - 12) * 3600000, "afternoon"));
		try {
			for (int i = 0; i < 4; i++)
				CDRLoger.updateLog(new CDR(CDRLoger.getUniqueCallID()));
		} finally {
			// The default zone is restored even if logging throws, so later tests keep the real
			// zone.
			TimeZone.setDefault(zone);
		}
		List<String> rows = Device.cdrRows();
		// Because the rotation failed, the header and all five rows stay in one file.
		assertEquals(6, rows.size());
		// A 12-hour clock would give 02 rather than 14 for this hour.
		assertTrue(rows.get(5).split(",")[7].contains(" 14:"));
	}
}
