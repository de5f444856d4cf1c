/*
 * Turns Retrofit's success/failure callback into two abstract hooks: a success hands only the body
 * to onSuccess and drops the raw Response, while a failure reaches onFailure.
 */
package jp.co.prirevia.manabook.api;

import jp.co.prirevia.manabook.api.error.ManabookErrorHandler;
import jp.co.prirevia.manabook.api.error.ManabookException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Responsible for calling subclass methods onFailure or onSuccess
 */
public abstract class ManabookCallback<T> implements Callback<T> {

    @Override
    public void failure(RetrofitError error) {
        // Each RetrofitError is converted before subclasses see it, so onFailure gets the app's
        // own exception type and never Retrofit's.
        ManabookException manabookError = ManabookErrorHandler.retrofitToManabook(error);
        onFailure(manabookError);
    }

    @Override
    public void success(T t, Response response) {
        onSuccess(t);
    }

    public abstract void onFailure(ManabookException exception);

    public abstract void onSuccess(T response);
}
