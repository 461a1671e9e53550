/*
 * Lists the service log levels and maps integer codes to them: 1 is error, 2 warning, 3 info and 4
 * debug.
 */
package com.telvatec.common.logging;

public enum ServiceLogLevel {
	disabled,
	debug,
	info,
	warning,
	error;
	
	public static ServiceLogLevel fromInteger(int level) {
		if (level == 1) {
			return ServiceLogLevel.error;
		} else if (level == 2) {
			return ServiceLogLevel.warning;
		} else if (level == 3) {
			return ServiceLogLevel.info;
		} else if (level == 4) {
			return ServiceLogLevel.debug;
		} else {
			// Zero, negative numbers and values above 4 all map to disabled.
			return ServiceLogLevel.disabled;
		}
	}
}
