/*
 * The constants' declaration order fixes their ordinals, from MINUTE at 0 to WEEKDAY at 4.
 */
package wfr.com;

public enum FlowJobPrecision {
	MINUTE, HOUR, DAY, MONTH, WEEKDAY
}
