package com.selletra.mcu.core.http.req;

/** Request body of POST /api/v1/ndconfig; with iv, password is AES-encrypted hex. */
public class ConfigureContent {
    public String account;
    public String password;
    public String iv;
    public Config[] configs;
}
