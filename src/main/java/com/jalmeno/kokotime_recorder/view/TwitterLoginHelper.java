package com.jalmeno.kokotime_recorder.view;

import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;

import twitter.TwitterClient;

/**
 * Runs the Twitter sign-in with the token panel shown and hands the access token pair back.
 */
public class TwitterLoginHelper {

    public interface TokenCallback {
        void onTokens(String token, String tokenSecret);
    }

    private TwitterClient.Authorization authorization = null;

    public void startLogin(final TokenCallback callback) {
        final View tokenPanel = MainActivity.getInstance().findViewById(R.id.TwitterTokenSetting);
        tokenPanel.setVisibility(View.VISIBLE);
        authorization = TwitterClient.authorize(new TwitterClient.AuthCallback() {
            @Override
            public void onAuthorized(String token, String tokenSecret) {
                authorization = null;
                tokenPanel.setVisibility(View.GONE);
                callback.onTokens(token, tokenSecret);
            }
        });
    }

    public void cancel() {
        if (authorization != null) {
            authorization.cancel();
            authorization = null;
        }
    }
}
