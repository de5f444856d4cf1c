/*
 * Declares the HTTP endpoints of the Manabook client API as a Retrofit 1.x interface, so Retrofit
 * builds the implementation and each method call makes one blocking request. Results arrive
 * deserialized as Response or ListResponse of a model, or as a raw retrofit.client.Response when
 * only the status and body matter. The sign-in, registration, confirmation-resend and
 * password-reset calls send no token. Every other call takes it per call as the
 * Constants.AUTH_HEADER header, so the interface holds no session state. POST and PUT bodies are
 * form-encoded with bracketed names such as user[email].
 */
package jp.co.prirevia.manabook.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Category;
import jp.co.prirevia.manabook.api.models.ContentGroup;
import jp.co.prirevia.manabook.api.models.Device;
import jp.co.prirevia.manabook.api.models.Fact;
import jp.co.prirevia.manabook.api.models.ListResponse;
import jp.co.prirevia.manabook.api.models.ManabookDate;
import jp.co.prirevia.manabook.api.models.Payment;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.Rating;
import jp.co.prirevia.manabook.api.models.RedirectToken;
import jp.co.prirevia.manabook.api.models.Response;
import jp.co.prirevia.manabook.api.models.User;
import jp.co.prirevia.manabook.api.util.Constants;

import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Paths are relative to the endpoint the RestAdapter is given; most are pinned to API version 1,
 * while the content calls take the version as a path argument.
 */
public interface ManabookServer {

    // Users (account)

    @FormUrlEncoded
    @POST("/1/client/users/sign_in")
    Response<User> signinUser(@Field("user[login]") String username,
            @Field("user[password]") String password);

    /**
     * Signs a new user up with a coupon code; the password is sent twice, as user[password] and
     * user[password_confirmation].
     */
    @FormUrlEncoded
    @POST("/1/client/users")
    Response<User> registerUser(@Field("user[email]") String email,
            @Field("user[username]") String username,
            @Field("user[first_name]") String firstName,
            @Field("user[last_name]") String lastName,
            @Field("user[country_code]") String country,
            @Field("user[meta][preferred_locale]") String lang,
            @Field("coupon_code") String couponCode,
            @Field("user[password]") String password,
            @Field("user[password_confirmation]") String passwordConfirmation);

    /**
     * Same request as registerUser but without the coupon_code field.
     */
    @FormUrlEncoded
    @POST("/1/client/users")
    Response<User> registerUser2(@Field("user[email]") String email,
            @Field("user[username]") String username,
            @Field("user[first_name]") String firstName,
            @Field("user[last_name]") String lastName,
            @Field("user[country_code]") String country,
            @Field("user[meta][preferred_locale]") String lang,
            @Field("user[password]") String password,
            @Field("user[password_confirmation]") String passwordConfirmation);

    /**
     * Returns the raw response, since the caller only needs to know whether the mail request was
     * accepted; resetPassword below works the same way.
     */
    @FormUrlEncoded
    @POST("/1/client/users/confirmation")
    retrofit.client.Response confirmResend(@Field("user[email]") String email);

    @FormUrlEncoded
    @POST("/1/client/users/password")
    retrofit.client.Response resetPassword(@Field("user[email]") String email);

    @GET("/1/client/users/me")
    Response<User> getUserAccount(@Header(Constants.AUTH_HEADER) String authToken);

    // Children

    @GET("/1/client/children")
    ListResponse<User> getChildren(@Header(Constants.AUTH_HEADER) String authToken);

    /**
     * Creates a child profile under the signed-in account; genderCode is sent as user[gender_id].
     */
    @FormUrlEncoded
    @POST("/1/client/children")
    Response<User> createChild(@Field("user[first_name]") String firstName,
            @Field("user[last_name]") String lastName,
            @Field("user[birthday]") Date birthDay,
            @Field("user[gender_id]") int genderCode,
            @Header(Constants.AUTH_HEADER) String authToken);

    /**
     * Besides the named fields, each entry of metadata becomes its own form field under its key,
     * so callers supply fully bracketed keys; metaVersion goes out as user[meta_version].
     */
    @FormUrlEncoded
    @PUT("/1/client/children/{id}")
    Response<User> updateChild(@Path("id") String id,
            @Field("user[first_name]") String firstName,
            @Field("user[last_name]") String lastName,
            @Field("user[birthday]") Date birthDay,
            @Field("user[gender_id]") int genderCode,
            @Field("user[meta_version]") int metaVersion,
            @FieldMap Map<String, String> metadata,
            @Header(Constants.AUTH_HEADER) String authToken);

    /**
     * Deletes the child with this id; only the raw status comes back.
     */
    @DELETE("/1/client/children/{id}")
    retrofit.client.Response deleteChild(@Path("id") String childId,
            @Header(Constants.AUTH_HEADER) String authToken);

    // Contents

    @GET("/{version}/client/contents")
    ListResponse<Book> getBooks(@Path("version") String version,
            @Query("locale") String locale,
            @Header(Constants.AUTH_HEADER) String authToken);

    /**
     * The version argument fills the first path segment, and locale selects the language of the
     * returned book.
     */
    @GET("/{version}/client/contents/{id}")
    Response<Book> getBook(@Path("version") String version,
            @Path("id") String bookId,
            @Query("locale") String locale,
            @Header(Constants.AUTH_HEADER) String authToken);

    /**
     * Lists the questions of one content item in the given locale.
     */
    @GET("/{version}/client/contents/{id}/questions")
    ListResponse<Question> getQuestions(@Path("version") String version,
            @Path("id") String bookId,
            @Query("locale") String locale,
            @Header(Constants.AUTH_HEADER) String authToken);

    @GET("/{version}/client/content_groups")
    ListResponse<ContentGroup> getContentGroup(@Path("version") String version,
            @Query("locale") String locale,
            @Header(Constants.AUTH_HEADER) String authToken);

    /**
     * Categories are filtered on the server by the type query value.
     */
    @GET("/1/client/categories")
    ListResponse<Category> getCategoriesByType(@Query("type") String type,
            @Header(Constants.AUTH_HEADER) String authToken);

    /**
     * PUT on the content's rating resource, so one call both creates and replaces the user's
     * rating.
     */
    @FormUrlEncoded
    @PUT("/1/client/contents/{id}/rating")
    Response<Rating> upsertRating(@Path("id") String contentId,
            @Field("rating[score]") int score,
            @Field("rating[comment]") String comment,
            @Header(Constants.AUTH_HEADER) String authToken);

    // Facts

    @FormUrlEncoded
    @POST("/1/client/facts")
    Response<Fact> createFact(@Field("fact[counter_0]") int counter0,
            @Field("fact[counter_1]") int counter1,
            @Field("fact[counter_2]") int counter2,
            @Field("fact[counter_3]") int counter3,
            @Field("fact[counter_4]") int counter4,
            @Field("fact[counter_5]") int counter5,
            @Field("fact[fact_date]") ManabookDate factDate,
            @Field("fact[factable_id]") String factableId,
            @Field("fact[factable_type]") String factableType,
            @Field("fact[fact_categories][]") List<String> factCategories,
            @Field("fact[selectable_id]") String selectableId,
            @Field("fact[selectable_type]") String selectableType,
            @Field("fact[text_field]") String text,
            @Header(Constants.AUTH_HEADER) String authToken);

    /**
     * Each list becomes a repeated name[] query parameter, and each ManabookDate is sent as its
     * toString, an ISO-8601 UTC timestamp.
     */
    @GET("/1/client/facts/questions")
    ListResponse<Fact> getQuestionFactList(@Query("from") ManabookDate from,
            @Query("to") ManabookDate to,
            @Query("user_ids[]") List<String> userIds,
            @Query("content_ids[]") List<String> contentIds,
            @Query("page_ids[]") List<String> pageIds,
            @Query("fact_categories[]") List<String> factCategories,
            @Query("question_categories[]") List<String> questionCategories,
            @Query("content_categories[]") List<String> contentCategories,
            @Query("group_by[]") List<String> groupBy,
            @Header(Constants.AUTH_HEADER) String authToken);

    /**
     * Same filters as getQuestionFactList minus question_categories, on the contents facts path.
     */
    @GET("/1/client/facts/contents")
    ListResponse<Fact> getContentFactList(@Query("from") ManabookDate from,
            @Query("to") ManabookDate to,
            @Query("user_ids[]") List<String> userIds,
            @Query("content_ids[]") List<String> contentIds,
            @Query("page_ids[]") List<String> pageIds,
            @Query("fact_categories[]") List<String> factCategories,
            @Query("content_categories[]") List<String> contentCategories,
            @Query("group_by[]") List<String> groupBy,
            @Header(Constants.AUTH_HEADER) String authToken);

    // Payments

    @GET("/1/client/payments")
    ListResponse<Payment> payments(@Header(Constants.AUTH_HEADER) String authToken);

    /**
     * Records a store purchase; the receipt text travels in the receipt field and its signature
     * alongside.
     */
    @FormUrlEncoded
    @POST("/1/client/payments")
    Response<Payment> payment(@Field("payment_type") String paymentType,
            @Field("receipt") String response,
            @Field("signature") String signature,
            @Header(Constants.AUTH_HEADER) String authToken);

    // Misc

    @GET("/1/client/redirect_token")
    Response<RedirectToken> redirectToken(@Header(Constants.AUTH_HEADER) String authToken);

    /**
     * Registers this device's push token and locale for the signed-in user.
     */
    @FormUrlEncoded
    @POST("/1/client/devices")
    Response<Device> subscribeDevice(@Field("device[uuid]") String uuid,
            @Field("device[token]") String gcmToken,
            @Field("device[locale]") String locale,
            @Header(Constants.AUTH_HEADER) String authToken);
}
