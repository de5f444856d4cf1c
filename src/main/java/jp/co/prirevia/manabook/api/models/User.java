/*
 * Represents a user account exchanged with the server: names, email, birthday, country, gender
 * code, tokens and a free-form string metadata map. Gender is stored as an int code and converted
 * through the Gender enum, and the locale combines the metadata's preferred language with the
 * country code. getMetadata reshapes the map into "user[meta][key]" field names, getAge derives
 * whole years from the birthday, and users sort by full name.
 */
package jp.co.prirevia.manabook.api.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class User extends ManabookModel implements Comparable<User> {
    public enum Gender {
        UNDEFINED(0), MALE(1), FEMALE(2);

        /**
         * Any code other than 1 or 2, including 0, maps to UNDEFINED.
         */
        static Gender byCode(int code) {
            switch(code) {
            case 1:
                return MALE;
            case 2:
                return FEMALE;
            default:
                return UNDEFINED;
            }
        }

        private int code;
        Gender(int code) {
            this.code = code;
        }
        public int getCode() {
            return this.code;
        }
    }

    @JsonProperty(value = "username", required = true)
    private String username = "";

    @JsonProperty(value = "email", required = true)
    private String email = "";

    @JsonProperty("first_name")
    private String firstName = "";

    @JsonProperty("last_name")
    private String lastName = "";

    @JsonProperty("birthday")
    private Date birthday = new Date();

    @JsonProperty("country_code")
    private String countryCode;

    /**
     * Stored as the numeric code carried in the JSON; getGender and setGender convert through the
     * enum.
     */
    @JsonProperty("gender_id")
    private int gender = Gender.UNDEFINED.getCode();

    @JsonProperty("confirmation_token")
    private String confirmationToken = "";

    @JsonProperty("auth_token")
    private String authToken = "";

    @JsonProperty("meta")
    private Map<String,String> mMeta = new HashMap<>();

    @JsonProperty("meta_version")
    private int metaVersion = 0;

    @JsonProperty("confirmed")
    private boolean confirmed = false;

    @JsonProperty("max_children")
    private int maxChildren = 5;

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return String.format("%s %s", firstName, lastName);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getConfirmationToken() {
        return confirmationToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public Date getBirthday(){
      return birthday;
    }

    public void setBirthday(Date date) {
      birthday = date;
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean isConfirmed) {
        confirmed = isConfirmed;
    }

    public int getMaxChildren() {
        return maxChildren;
    }

    /**
     * Zero or negative values are ignored, leaving the previous limit, which starts at 5.
     */
    public void setMaxChildren(int max) {
        if (max > 0) {
            maxChildren = max;
        }
    }

    /**
     * A missing preferred_locale entry or a null country code becomes an empty string, so neither
     * Locale argument is null.
     */
    @JsonIgnore
    public Locale getLocale() {
        final String language = mMeta.get("preferred_locale");
        return new Locale(language == null ? "" : language, countryCode == null ? "" : countryCode);
    }

    @JsonIgnore
    public Gender getGender() {
        return Gender.byCode(gender);
    }

    @JsonIgnore
    public void setGender(Gender gender) {
        this.gender = gender.getCode();
    }

    public int getMetaVersion() {
        return metaVersion;
    }

    public void setMetaAttribute(String key, String value) {
        mMeta.put(key, value);
    }

    public void removeMetaAttribute(String key) {
        mMeta.remove(key);
    }

    public String getMetaAttribute(String key) {
        return mMeta.get(key);
    }

    /**
     * Builds a fresh map with each key wrapped, e.g. "preferred_locale" becomes
     * "user[meta][preferred_locale]", and returns it read-only, leaving the stored map unchanged.
     */
    @JsonIgnore
    public Map<String, String> getMetadata() {
        Map<String, String> m = new HashMap<>(mMeta.size());
        for(Map.Entry<String, String> entry: mMeta.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            m.put("user[meta][" + k + "]", v);
        }
        return Collections.unmodifiableMap(m);
    }

    /**
     * Subtracts the birth year from the current year, then takes one off if this year's birthday,
     * same month, day and time, is still ahead. Example: a year difference of 14 with the birthday
     * later this year gives 13. A null birthday gives 0.
     */
    @JsonIgnore
    public int getAge() {
        if (birthday == null) {
            return 0;
        }
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar b = new GregorianCalendar();
        GregorianCalendar bThisYear = new GregorianCalendar();

        b.setTime(birthday);
        bThisYear.setTime(birthday);
        bThisYear.set(Calendar.YEAR, now.get(Calendar.YEAR));

        int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        if (now.getTimeInMillis() < bThisYear.getTimeInMillis()) {
            --age;
        }
        return age;
    }
    
    /**
     * Orders by the "first last" text; a null name part prints as "null" through String.format.
     */
    @JsonIgnore
    @Override
    public int compareTo(User another) {
        return this.getFullName().compareTo(another.getFullName());
    }
    
    /**
     * Reports no checksum and zero size to the base model.
     */
    @Override
    public String getChecksum() {
        return null;
    }

    @Override
    public long getSize() {
        return 0;
    }
}
