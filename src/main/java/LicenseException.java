/**
 * Checked exception, optionally carrying a message such as a property name.
 */
public final class LicenseException extends java.lang.Exception{
	public LicenseException(){super();}
	public LicenseException(String s){super(s);}
}
