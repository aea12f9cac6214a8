/*
 * Checked error that ImageFiles.load throws when a path decodes to no image.
 */
package com.bravebex.boothcore.exceptions;

public class ExternalStorageReaderException extends Exception
{
	public ExternalStorageReaderException(String message)
	{
		super(message);
	}
}
