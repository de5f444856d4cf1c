/*
 * Holds one fact record exchanged with the server: a dated entry about a factable item, with six
 * counters, a total, text, category lists and answer, content and user ids. Jackson fills
 * instances through the private no-arg constructor and the annotated fields. Code creates new ones
 * through the nested Builder, whose build() passes every collected value to the validating private
 * constructor. getId replaces the base id with a key derived from the factable id and date, and
 * ManabookModel.equals compares through getId(), so equality between Facts follows that derived
 * key.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.prirevia.manabook.api.util.Constants;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Fact extends ManabookModel {

    @JsonProperty(required = true, value = "factable_type")
    private String factableType = null;

    @JsonProperty(required = true, value = "fact_date")
    private Date factDate;

    @JsonProperty(required = true, value = "factable_id")
    private String factableId;

    @JsonProperty("text_field")
    private String text = "";

    @JsonProperty("auth_token")
    private String authToken = null;

    /**
     * Starts as the shared Constants.EMPTY_STRING_ARRAY list when the key is absent from the JSON;
     * the builder path replaces it with its own list.
     */
    @JsonProperty("fact_categories")
    private List<String> factCategories = Constants.EMPTY_STRING_ARRAY;

    @JsonProperty("question_categories")
    private List<String> questionCategories = Constants.EMPTY_STRING_ARRAY;

    @JsonProperty("selectable_type")
    private String selectableType = null;

    @JsonProperty("counter_0")
    private int counter0;

    @JsonProperty("counter_1")
    private int counter1;

    @JsonProperty("counter_2")
    private int counter2;

    @JsonProperty("counter_3")
    private int counter3;

    @JsonProperty("counter_4")
    private int counter4;

    @JsonProperty("counter_5")
    private int counter5;

    /**
     * Set only from the "total" key during deserialization; no setter or builder method writes it,
     * so built instances report 0.
     */
    @JsonProperty("total")
    private int total;

    @JsonProperty("selectable_id")
    private String selectableId;

    @JsonProperty("answer")
    private int answer;

    @JsonProperty("content_id")
    private int contentId;

    @JsonProperty("user_id")
    private int userId;

    private Fact() {
        //for jackson
    }

    /**
     * Every Builder value arrives here. The checks run in a fixed order (date, both category
     * lists, then id, type and token), so the first missing value decides which exception is
     * thrown. TextUtils.isEmpty treats both null and empty strings as missing for id, type and
     * token, while text, the selectable fields and all int values are accepted as given.
     */
    private Fact(int c0,
                 int c1,
                 int c2,
                 int c3,
                 int c4,
                 int c5,
                 @NonNull Date date,
                 @Nullable String type,
                 @Nullable String id,
                 @Nullable String msg,
                 @Nullable String token,
                 @Nullable List<String> categories,
                 @Nullable String stype,
                 @Nullable String sid,
                 @Nullable List<String> qcategories,
                 int ans,
                 int cid,
                 int uid) {

        // A Builder whose factDate was never called still holds a null date, so build() fails here
        // before any other check.
        if (date == null) {
            throw new NullPointerException("document object is not set");
        }

        if (categories == null) {
            throw new NullPointerException("fact categories list is null");
        }

        if (qcategories == null) {
            throw new NullPointerException("question categories list is null");
        }

        // Both null and empty ids fail here with IllegalArgumentException rather than
        // NullPointerException.
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("factable Id must be valid");
        }

        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("factable Type must be valid");
        }

        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Authorization Token must be valid");
        }


        // Lists are assigned by reference, not copied, so later changes to a list handed to the
        // Builder show through this Fact.
        counter0 = c0;
        counter1 = c1;
        counter2 = c2;
        counter3 = c3;
        counter4 = c4;
        counter5 = c5;
        factDate = date;
        factableType = type;
        factableId = id;
        // msg is not checked, so a Builder without a text() call leaves text null, overwriting the
        // field's empty-string default.
        text = msg;
        authToken = token;
        factCategories = categories;
        selectableType = stype;
        selectableId = sid;
        questionCategories = qcategories;
        answer = ans;
        contentId = cid;
        userId = uid;
    }

    /**
     * Joins the factable id with the date's epoch milliseconds; for example, id "42" and a date
     * 1500 ms after the epoch give "421500". A null factDate makes this throw
     * NullPointerException.
     */
    @NonNull
    public String getId() {
        return getFactableId() + getFactDate().getTime();
    }

    public int getCounter0() {
        return counter0;
    }

    public void setCounter0(int c0) {
        this.counter0 = c0;
    }

    public int getCounter1() {
        return counter1;
    }

    public void setCounter1(int cnt1) {
        this.counter1 = cnt1;
    }

    public int getCounter2() {
        return counter2;
    }

    public void setCounter2(int cnt2) {
        this.counter2 = cnt2;
    }

    public int getCounter3() {
        return counter3;
    }

    public void setCounter3(int cnt3) {
        this.counter3 = cnt3;
    }

    public int getCounter4() {
        return counter4;
    }

    public void setCounter4(int cnt4) {
        this.counter4 = cnt4;
    }

    public int getCounter5() {
        return counter5;
    }

    public void setCounter5(int cnt5) {
        this.counter5 = cnt5;
    }

    @NonNull
    public Date getFactDate() {
        return factDate;
    }

    public void setFactDate(Date date) {
        this.factDate = date;
    }

    public String getFactableType() {
        return factableType;
    }

    public void setFactableType(String type) {
        factableType = type;
    }

    public String getFactableId() {
        return factableId;
    }

    public void setFactableId(String id) {
        factableId = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String str) {
        text = str;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String token) {
        authToken = token;
    }

    /**
     * Returns a read-only view, so callers cannot add or remove categories through it, but changes
     * to the underlying list still show.
     */
    public List<String> getFactCategories() {
        return Collections.unmodifiableList(factCategories);
    }

    public String getSelectableType() {
        return selectableType;
    }

    public String getSelectableId() {
        return selectableId;
    }

    /**
     * Returns the stored list itself, so changes made by callers alter this Fact's question
     * categories.
     */
    public List<String> getQuestionCategories() {
        return questionCategories;
    }

    public int getAnswer() {
        return answer;
    }

    public int getContentId() {
        return contentId;
    }

    public int getUserId() {
        return userId;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Each setter stores one value and returns model(), which is this same Builder, so calls chain
     * in any order before build(). build() reads the current values without resetting them, so two
     * build() calls on one Builder yield Facts that share the same category lists.
     */
    public static class Builder {

        private String type;
        private String id;
        private Date date;
        private int c0, c1, c2, c3, c4, c5;
        private String msg;
        private String token;
        private List<String> categories;
        private List<String> qcategories;
        private String stype;
        private String sid;
        private int ans;
        private int cid;
        private int uid;

        /**
         * Both category lists start as fresh empty lists, so build() passes the null checks
         * without any category calls. id, type, token and date start null, so factableId,
         * factableType, authToken and factDate must all be set before build().
         */
        public Builder() {
            type = null;
            token = null;
            categories = new ArrayList<>();
            qcategories = new ArrayList<>();
            stype = null;
        }

        /**
         * Counters are plain ints with no range check; counter1 through counter5 behave the same
         * way.
         */
        public Builder counter0(int cnt) {
            c0 = cnt;
            return model();
        }

        public Builder counter1(int cnt) {
            c1 = cnt;
            return model();
        }

        public Builder counter2(int cnt) {
            c2 = cnt;
            return model();
        }

        public Builder counter3(int cnt) {
            c3 = cnt;
            return model();
        }

        public Builder counter4(int cnt) {
            c4 = cnt;
            return model();
        }

        public Builder counter5(int cnt) {
            c5 = cnt;
            return model();
        }

        public Builder factDate(Date date) {
            this.date = date;
            return model();
        }

        public Builder factableType(String str) {
            type = str;
            return model();
        }

        public Builder factableId(String str) {
            id = str;
            return model();
        }

        public Builder text(String str) {
            msg = str;
            return model();
        }

        public Builder authToken(String str) {
            token = str;
            return model();
        }

        /**
         * Passing null here makes build() throw NullPointerException; the list is kept by
         * reference.
         */
        public Builder factCategories(List<String> list) {
            this.categories = list;
            return model();
        }

        public Builder questionCategories(List<String> list) {
            this.qcategories = list;
            return model();
        }

        public Builder selectableType(String str) {
            stype = str;
            return model();
        }

        public Builder selectableId(String str) {
            sid = str;
            return model();
        }

        public Builder answer(int value) {
            ans = value;
            return model();
        }

        public Builder contentId(int value) {
            cid = value;
            return model();
        }

        public Builder userId(int value) {
            uid = value;
            return model();
        }

        public Fact build() {
            return new Fact(c0, c1, c2, c3, c4, c5, date, type, id, msg, token, categories, stype, sid, qcategories, ans, cid, uid);
        }

        public Builder model() {
            return this;
        }
    }
}
