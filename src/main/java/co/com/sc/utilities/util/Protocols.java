/*
 * Enum of URI scheme prefixes, each flagged as web or not; LDAP is the only one flagged false.
 */
package co.com.sc.utilities.util;

public enum Protocols {

    HTTP("http://", true), 
    HTTPS("https://", true), 
    FTP("ftp://", true), 
    LDAP("ldap://", false), 
    FILE("file://", true);

    private String prefix;

    private boolean isWeb;

    private Protocols(String prefix, boolean isWeb){
        this.prefix = prefix;
        this.isWeb = isWeb;
    }

    public String prefix() {
        return prefix;
    }

    public boolean isWeb() {
        return isWeb;
    }

}
