/*
 * Feeds updates to UploadProgressBar through its ProgressListener. Bytes read are recorded on each
 * update whose length is known, but percent, rate and remaining time are recalculated only once a
 * second has passed.
 */
package wfr.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.fileupload.ProgressListener;
import org.junit.jupiter.api.Test;

import wfr.util.Resources;

class UploadProgressBarTest {

	@Test
	void figuresAreMeasuredAtMostOncePerSecond() throws Exception {
		UploadProgressBar bar = new UploadProgressBar(Resources.getThreadResources());
		ProgressListener listener = bar;
		listener.update(100, -1, 0); // the request's length is unknown: nothing is recorded
		assertEquals(0, bar.getBytesRead());
		listener.update(256 * 1024, 1024 * 1024, 1); // within the first second: bytes only
		assertEquals(256 * 1024, bar.getBytesRead());
		assertEquals(0, bar.getPercent());
		Thread.sleep(1100);
		listener.update(512 * 1024, 1024 * 1024, 1);
		assertEquals(50, bar.getPercent());
		double rate = bar.getRate(); // KB/s of the 512 KB read since the start
		// 512 KB read over at least 1.1 seconds caps the rate at about 465 KB/s, and a rate above
		// 256 means that under two seconds passed.
		assertTrue(rate > 256 && rate <= 512 / 1.1, "rate " + rate);
		// The remaining time is the 512 KB still unread divided by the rate, rounded.
		assertEquals(Math.round(512 / rate), bar.getRemainTime());
		listener.update(768 * 1024, 1024 * 1024, 1); // the next second has not passed
		assertEquals(50, bar.getPercent());
		assertEquals(768 * 1024, bar.getBytesRead());
	}
}
