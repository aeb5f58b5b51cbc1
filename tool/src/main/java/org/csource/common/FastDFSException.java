/*
 * Checked exception that carries an optional message, built either with a message or with none.
 */
package org.csource.common;

/**
 * fastdfs 异常信息
 *
 */
public class FastDFSException extends Exception {
	private static final long serialVersionUID = 8182265175351799887L;

	public FastDFSException(String msg) {
		super(msg);
	}
	
	public FastDFSException() {
		super();
	}
}
