/*
 * Carries one token string, returned by getRedirectToken exactly as passed in.
 */
package com.mirelio.application.events;

public class RedirectTokenSuccessEvent {
    private final String mToken;

    public RedirectTokenSuccessEvent(String token){
        this.mToken = token;
    }

    public String getRedirectToken() {
        return mToken;
    }
}
