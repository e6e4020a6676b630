/*
 * Tracks upload progress as a commons-fileupload ProgressListener and renders it as JSON-like
 * text. update records the byte counts on each call but recalculates percent, rate and remaining
 * time only when bytes have advanced and at least a second has passed since the last sample. The
 * rate is the average of up to ten recent samples kept in a ring buffer, in KB per second.
 * toString formats sizes and numbers in the locale of the given Resources; the instance from
 * nullInstance has no Resources and writes a fixed body without calling the formatters.
 */
package wfr.web;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.fileupload.ProgressListener;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Resources;

public class UploadProgressBar implements ProgressListener, Serializable {

	/**
	 * Rounded completion percentage, normally 0 to 100.
	 */
	private int percent;

	/**
	 * Average upload speed in KB per second over the stored samples.
	 */
	private double rate;

	/**
	 * Estimated seconds left, derived from rate.
	 */
	private long remainTime;

	private long bytesRead;

	private long bytesTotal;

	/**
	 * Bytes per KB, used for both size formatting and rate.
	 */
	private final transient double KBYTE_IN_BYTES = 1024;

	private final transient double SECOND_IN_MILLI = 1000;

	private transient long previousTime;

	/**
	 * Byte count at the last accepted sample; the next sample measures its increase from here.
	 */
	private transient long lastBytes = 0;

	/**
	 * Ring of the last ten rate samples. A -1 marks a slot not yet written, and counter is the
	 * next slot to write, wrapping after 10.
	 */
	private final transient double[] uploadRates;

	private transient int counter;
	
	private Resources resources;

	/**
	 * True only for the instance built by the private constructor.
	 */
	private boolean nullInstance = false;

	private static final long serialVersionUID = -7303510030202677338L;

	public void update(long bytes, long size, int whichItem) {

		// A size of -1 means the total length is unknown, and the call is ignored.
		if (size == -1) {
			return;
		}

		setBytesRead(bytes);

		setBytesTotal(size);

		long bytesIn = bytes - this.lastBytes;

		if (bytesIn == 0)
			return;

		long now = System.currentTimeMillis();
		long ellapsedTime = now - this.previousTime;

		// A call less than 1000 ms after the previous sample returns without updating lastBytes,
		// so the next sample counts all bytes since then.
		if (ellapsedTime < this.SECOND_IN_MILLI) {
			return;
		}

		this.previousTime = now;
		this.lastBytes = bytes;

		calculatePercent(bytes, size);
		calculateRate(bytesIn, ellapsedTime);
		calculateRemainTime(bytes, size);
	}

	public long getBytesRead() {
		return this.bytesRead;
	}

	/**
	 * Averages the entries up to the first -1, or all ten once the ring is full. calculateRate
	 * writes a sample before calling this, so count is at least 1.
	 */
	private double measureAverageRate() {
		double average = 0;
		double count = 0;

		for (int i = 0; i < this.uploadRates.length; i++) {
			if (this.uploadRates[i] == -1) {
				break;
			}
			average += this.uploadRates[i];
			count++;
		}

		return average / count;
	}

	public static UploadProgressBar nullInstance() {
		return new UploadProgressBar();
	}
	
	public void setRate(double rate) {
		this.rate = rate;
	}

	/**
	 * Leaves resources null and the rate slots at 0. nullInstance is true when the constructor
	 * returns.
	 */
	private UploadProgressBar() {
		this.previousTime = System.currentTimeMillis();
		this.uploadRates = new double[10];
		this.nullInstance = false;
		this.percent = 0;
		this.rate = 0;
		this.remainTime = 0;
		this.bytesRead = 0;
		this.bytesTotal = 0;
		this.nullInstance = true;
	}

	/**
	 * Thresholds are strict. 1536 bytes gives 1.5 in the KB unit, exactly 1024 stays in the byte
	 * unit, and 1048576 gives 1024 in the KB unit.
	 */
	private String formatSize(double n) {

		if (n > Math.pow(this.KBYTE_IN_BYTES, 2)) {
			n = n / Math.pow(this.KBYTE_IN_BYTES, 2);
			return formatNumber(n) + a.a("");
		}
		if (n > this.KBYTE_IN_BYTES) {
			n = n / this.KBYTE_IN_BYTES;
			return formatNumber(n) + a.a("");
		}

		return formatNumber(n) + a.a("");
	}

	private String formatTotal() {
		return formatSize(getBytesTotal());
	}

	public UploadProgressBar(Resources resources) {

		this.previousTime = System.currentTimeMillis();
		this.uploadRates = new double[10];
		this.nullInstance = false;

		this.percent = 0;
		this.rate = 0;
		this.remainTime = 0;
		this.bytesRead = 0;
		this.bytesTotal = 0;
		
		this.resources = resources;

		// Marks every slot unused so measureAverageRate stops at the first slot not yet written.
		for (int i = 0; i < this.uploadRates.length; i++) {
			this.uploadRates[i] = -1;
		}
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public void setRemainTime(long remainTime) {
		this.remainTime = remainTime;
	}

	public String toString() {
		StringBuilder jsonObject = new StringBuilder();

		jsonObject.append(a.a(""));
		if (this.nullInstance) {
			jsonObject.append(a.a(""));
		} else {
			jsonObject.append(a.a(""))
					.append(formatRead()).append(a.a(""));
			jsonObject.append(a.a(""))
					.append(formatTotal()).append(a.a(""));
			jsonObject.append(a.a(""))
					.append(getPercent()).append(a.a(""));
			jsonObject.append(a.a(""))
					.append(formatRemainTime()).append(a.a(""));
			jsonObject.append(a.a(""))
					.append(formatRate()).append(a.a(""));
		}

		jsonObject.append(a.a(""));
		return jsonObject.toString();
	}

	public long getRemainTime() {
		return this.remainTime;
	}

	public double getRate() {
		return this.rate;
	}

	/**
	 * Splits seconds into hours, minutes and seconds: 3725 gives 1, then 125 gives 2 minutes, then
	 * 5 seconds. Hours and minutes are written only when at least 1, seconds always.
	 */
	private String formatRemainTime() {
		long remainTime = getRemainTime();
		StringBuilder builder = new StringBuilder();

		long hh = 0;
		long mm = 0;
		long ss = 0;

		double f = remainTime;

		hh = (long) (f / (60 * 60));
		
		if (hh >= 1){
			builder.append(hh).append(a.a(""));
		}
		
		f = f % (60*60);
		
		mm = (long) (f / 60);
		
		if (mm >= 1){		
			builder.append(mm).append(a.a(""));
		}
			
		f = f%(60*60) % (60);
		
		ss = (long) f;
		
		builder.append(ss).append(a.a(""));

		return Functions.stringToJs(builder.toString());
	}

	private String formatRate() {
		return formatNumber(getRate());
	}

	public long getBytesTotal() {
		return this.bytesTotal;
	}

	private String formatRead() {

		return formatSize(getBytesRead());
	}

	public int getPercent() {
		return this.percent;
	}

	/**
	 * Builds a new formatter on each call, using the locale's symbols and grouping, at most one
	 * fraction digit and an always-shown decimal separator.
	 */
	private String formatNumber(double n) {
		Locale l = this.resources.getLocale();

		DecimalFormatSymbols ds = new DecimalFormatSymbols(l);
		DecimalFormat nf = new DecimalFormat(a.a(""));
		nf.setDecimalFormatSymbols(ds);
		nf.setGroupingUsed(true);
		nf.setMaximumFractionDigits(1);
		nf.setDecimalSeparatorAlwaysShown(true);

		return nf.format(n);
	}

	private void calculateRemainTime(long bytesRead, long bytesTotal) {
		double rate = getRate();

		// A zero rate is treated as 1 so that the division cannot yield infinity.
		if (rate == 0)
			rate = 1;

		// Remaining KB divided by KB per second gives seconds. For example, 2,048,000 bytes left
		// is 2000 KB, which at 500 KB/s gives 4.
		double remainKBytes = (bytesTotal - bytesRead) / this.KBYTE_IN_BYTES;

		long time = Math.round((remainKBytes / rate));

		setRemainTime(time);
	}

	public void setBytesRead(long bytesRead) {
		this.bytesRead = bytesRead;
	}

	public void setBytesTotal(long bytesTotal) {
		this.bytesTotal = bytesTotal;
	}

	private void calculatePercent(long bytes, long size) {
		// 100*bytes is computed as a long before the division. For example, 512 of 2048 bytes
		// gives 25.
		double fraction = (double) (100 * bytes) / (double) size;
		setPercent((int) Math.round(fraction));
	}

	/**
	 * For example, 51,200 bytes in 2000 ms is 50 KB over 2 s, or 25 KB/s. That sample is stored in
	 * the ring, and the reported rate becomes the ring average.
	 */
	private void calculateRate(long bytesIn, long ellapsedTime) {
		double ellapsedInSeconds = (ellapsedTime / this.SECOND_IN_MILLI);

		double rate = (bytesIn / this.KBYTE_IN_BYTES) / ellapsedInSeconds;

		this.uploadRates[this.counter] = rate;
		this.counter++;

		if (this.counter == 10)
			this.counter = 0;

		setRate(measureAverageRate());

	}
}
