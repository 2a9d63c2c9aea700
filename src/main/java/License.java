/*
 * The licence LicenseChecker holds once one has been granted. Nothing grants one here, so
 * LicenseChecker's license stays null and a stored "valid" status alone does not skip the check.
 */
public final class License {
}
