/*
 * Holds the parsed arguments and reports errors on standard error, handing an exit status to the
 * subclass's setStatus.
 */
package org.lorrivo.openpgp.tool;

public abstract class PGPTool
	implements ErrorHandler
{
	protected Arguments arguments;

	PGPTool(String[] args)
	{
		this.arguments = new Arguments(this, args);
	}

	public void error(String message)
	{
		System.err.println(message);
		setStatus(1);
	}

	/**
	 * Adds the exception message and, in debug mode, its stack trace.
	 */
	public void error(String message, Exception e)
	{
		System.err.println(message + ": " + e.getMessage());
		if (arguments != null && arguments.isDebugMode()) {
			e.printStackTrace(System.err);
		}
		setStatus(1);
	}

	public void error(String message, int status)
	{
		System.err.println(message);
		setStatus(status);
	}

	protected abstract void setStatus(int status);
}
