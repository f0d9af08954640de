/*
 * Supplies a password as a character array when asked.
 */
package org.lorrivo.openpgp.tool;

public interface PasswordProvider
{
	char[] getPassword();
}
