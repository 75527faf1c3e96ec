// Stand-in for the installer's common module: thrown where an operation is switched off.
package com.ibm.cic.common.core.utils;

public class UnsupportedOperationException extends java.lang.UnsupportedOperationException {

	private static final long serialVersionUID = 1L;

	public UnsupportedOperationException() {
		super("The operation is not supported"); //$NON-NLS-1$
	}
}
