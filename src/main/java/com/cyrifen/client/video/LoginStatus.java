/*
 * Holds the four login tags of one reply as final, package-visible ints that the constructor sets
 * once.
 */
package com.cyrifen.client.video;

/**
 * The login state tags of a reply, as SdkResponseParser.parseLoginStatus reads them.
 */
public class LoginStatus {
    final int result;
    final int usrPrivilege;
    final int state;
    final int isOnline;

    public LoginStatus(int result, int usrPrivilege, int state, int isOnline) {
        this.result = result;
        this.usrPrivilege = usrPrivilege;
        this.state = state;
        this.isOnline = isOnline;
    }
}
