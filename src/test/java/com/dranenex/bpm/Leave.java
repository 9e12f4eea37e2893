package com.dranenex.bpm;

import com.dranenex.bpm.model.BPMBussData;

/**
 * A business class that definitions in ScriptTest name; top level, so that its name loads by
 * Class.forName and compiles in a script alike.
 */
public class Leave extends BPMBussData {
	public int getDays() {
		// String.valueOf accepts a stored string or a number. A value that is not numeric throws
		// NumberFormatException.
		return Integer.parseInt(String.valueOf(get("days")));
	}
}
