package org.renterex.lbp;

/**
* InvalidConfigurationException - thrown when the configuration is invalid.
*
* 
*/
public class InvalidConfigurationException extends Exception
{
	/**
	 * Checked, so callers must handle or declare an invalid configuration.
	 */
	public InvalidConfigurationException()
	{
		super();
	}

	public InvalidConfigurationException(String message)
	{
		super(message);
	}


}
