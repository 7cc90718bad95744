/*
 * Plain holder for one saved login: user id, password and an auto-login flag.
 */
package com.cyvilia.baikexing.account;

public final class Account {
    public String userId;

    public String password;

    public boolean autoLogin;

    public Account(String id, String pw, boolean autoin) {
        userId = id;
        password = pw;
        autoLogin = autoin;
    }
}
