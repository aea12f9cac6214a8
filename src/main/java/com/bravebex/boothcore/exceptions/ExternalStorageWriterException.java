/*
 * Checked error that ImageFiles.save throws, keeping the IOException that stopped the write.
 */
package com.bravebex.boothcore.exceptions;

public class ExternalStorageWriterException extends Exception
{
	public ExternalStorageWriterException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
