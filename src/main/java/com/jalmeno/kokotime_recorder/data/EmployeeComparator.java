/*
 * Orders employees for listing. In the sort mode equal to KokotimeRecorderApplication.phaseThree
 * it compares numeric row positions first, then option strings; every other mode compares options
 * only.
 */
package com.jalmeno.kokotime_recorder.data;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.Comparator;

public class EmployeeComparator implements Comparator<Employee> {

	private final int sortMode;
	
	public EmployeeComparator(int _sortMode) {
		sortMode = _sortMode;
	}
	
	/**
	 * Yields null for a blank or non-integer row position.
	 */
	private Integer parseRowPos(Employee e) {
		String value = e.getRowPos();
		Integer rv = null;
		if (!AppUtil.isBlank(value)) {
			try {
				rv = Integer.parseInt(value);
			}  catch (Throwable t) {
				//nop
			}
		}
		return rv;
	}
	
	@Override
	public int compare(Employee lhs, Employee rhs) {
		String lop = null;
		String rop = null;
		Integer li = null;
		Integer ri = null;
		
		if (KokotimeRecorderApplication.phaseThree == sortMode) {
			li = parseRowPos(lhs);
			ri = parseRowPos(rhs);
			
			// An employee without a row position sorts before one that has it.
			if (li != null ||ri != null) {
				if (li == null) 
					return -1;
				else if (ri == null) 
					return +1;
				else if (!li.equals(ri)) {
					// Subtraction gives the sign: positions 3 and 7 give -4, so 3 comes first.
					return li - ri;
				}
			}
		}
			
		// Equal or both-missing row positions fall through to the option comparison, with null
		// options first.
		lop = lhs.getOption();
		rop = rhs.getOption();
		if (lop == null && rop == null) {
			return 0;
		} else if (lop == null) {
			return -1;
		} else if (rop == null) {
			return +1;
		} else {
			return lop.compareTo(rop);
		}
		
	}
	
}
