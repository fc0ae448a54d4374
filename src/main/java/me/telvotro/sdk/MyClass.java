/*
 * Builds the SDK client, asks its user API for the current user, waits for the answer and prints
 * either the user or the stack trace of any exception.
 */
package me.telvotro.sdk;

import me.telvotro.sdk.api.UserApi;
import me.telvotro.sdk.entity.UserEntity;

public class MyClass {

    public static void main(String[] args) {
        System.out.println("Hello World!");

        final String accessToken = null;
        final TelvotroSdk telvotroSdk = new TelvotroSdk(accessToken, null);
        final UserApi userApi = telvotroSdk.getUserApi();
        try {
            // blockingGet waits on the calling thread until the result arrives, so a failure
            // surfaces here as an exception caught below.
            final UserEntity user = userApi.currentUser().blockingGet();
            System.out.println(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
