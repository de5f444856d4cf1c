/*
 * Translates a stored child profile picture name, written as package:drawable/name, into the name
 * of a matching drawable for another screen. Each of the three methods is its own exact-match
 * switch over the same 23 input names: seven male pictures, seven female pictures and nine animal
 * pictures. The first method returns a statistics image. The second returns an on or off menu
 * image chosen by a flag. The third returns a menu image. No state is kept, so the methods can be
 * called in any order, and each method falls back to its own fixed default for unknown names.
 */
package com.mirelio.application.utils;

/**
 * Has no fields, so one instance can serve any number of lookups, and a new instance gives the
 * same results as a reused one.
 */
public class ChildProfileAvatar {

    /**
     * Maps a picture name to its statistics image: male n gives img_boy_profile_statistics_n and
     * female n gives img_girl_profile_statistics_n. The animals, in the order monkey, dolphin,
     * mouse, pig, bear, squirrel, chicken, elephant, lion, give img_animal_profile_statistics_1
     * through 9. For example, ic_profile_pig becomes img_animal_profile_statistics_4.
     */
    public String getCorrectProfilePicture(String profilePicture) {
        // Every branch, default included, assigns this variable, so Java's definite-assignment
        // check passes and the return always has a value.
        String avatar;

        // A switch on a String compares with equals, so matching is exact and case-sensitive. A
        // null argument throws NullPointerException before any case is tried. A different package
        // prefix or a trailing space falls through to the default.
        switch (profilePicture) {
            case "com.mirelio.application:drawable/ic_profile_male_1":
                avatar = "com.mirelio.application:drawable/img_boy_profile_statistics_1";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_2":
                avatar = "com.mirelio.application:drawable/img_boy_profile_statistics_2";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_3":
                avatar = "com.mirelio.application:drawable/img_boy_profile_statistics_3";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_4":
                avatar = "com.mirelio.application:drawable/img_boy_profile_statistics_4";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_5":
                avatar = "com.mirelio.application:drawable/img_boy_profile_statistics_5";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_6":
                avatar = "com.mirelio.application:drawable/img_boy_profile_statistics_6";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_7":
                avatar = "com.mirelio.application:drawable/img_boy_profile_statistics_7";
                break;
            // Female cases use the same numbers as the male ones and only swap boy for girl in the
            // output, so female 7 gives girl image 7.
            case "com.mirelio.application:drawable/ic_profile_female_1":
                avatar = "com.mirelio.application:drawable/img_girl_profile_statistics_1";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_2":
                avatar = "com.mirelio.application:drawable/img_girl_profile_statistics_2";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_3":
                avatar = "com.mirelio.application:drawable/img_girl_profile_statistics_3";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_4":
                avatar = "com.mirelio.application:drawable/img_girl_profile_statistics_4";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_5":
                avatar = "com.mirelio.application:drawable/img_girl_profile_statistics_5";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_6":
                avatar = "com.mirelio.application:drawable/img_girl_profile_statistics_6";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_7":
                avatar = "com.mirelio.application:drawable/img_girl_profile_statistics_7";
                break;
            // The animal inputs are named by animal but the outputs are numbered, so the order of
            // these nine cases decides which number each animal gets. The other two methods use
            // this same order, so changing it here alone would pair images of different numbers
            // with one animal across the methods.
            case "com.mirelio.application:drawable/ic_profile_monkey":
                avatar = "com.mirelio.application:drawable/img_animal_profile_statistics_1";
                break;
            case "com.mirelio.application:drawable/ic_profile_dolphin":
                avatar = "com.mirelio.application:drawable/img_animal_profile_statistics_2";
                break;
            case "com.mirelio.application:drawable/ic_profile_mouse":
                avatar = "com.mirelio.application:drawable/img_animal_profile_statistics_3";
                break;
            case "com.mirelio.application:drawable/ic_profile_pig":
                avatar = "com.mirelio.application:drawable/img_animal_profile_statistics_4";
                break;
            case "com.mirelio.application:drawable/ic_profile_bear":
                avatar = "com.mirelio.application:drawable/img_animal_profile_statistics_5";
                break;
            case "com.mirelio.application:drawable/ic_profile_squirrel":
                avatar = "com.mirelio.application:drawable/img_animal_profile_statistics_6";
                break;
            case "com.mirelio.application:drawable/ic_profile_chicken":
                avatar = "com.mirelio.application:drawable/img_animal_profile_statistics_7";
                break;
            case "com.mirelio.application:drawable/ic_profile_elephant":
                avatar = "com.mirelio.application:drawable/img_animal_profile_statistics_8";
                break;
            case "com.mirelio.application:drawable/ic_profile_lion":
                avatar = "com.mirelio.application:drawable/img_animal_profile_statistics_9";
                break;
            // Unmatched names give the first boy statistics image, so the result is never null.
            // Callers cannot tell an unknown input from ic_profile_male_1 by the result alone.
            default:
                avatar = "com.mirelio.application:drawable/img_boy_profile_statistics_1";
                break;

        }

        return avatar;

    }

    /**
     * Takes the same 23 inputs as the statistics lookup, but each case picks between two images.
     * When which is true it returns the menu_on variant, and when false the menu_off variant, with
     * the same number in both. For example, ic_profile_female_3 with which false gives
     * img_girl_menu_off_statistics_3.
     */
    public String getCorrectMenuProfilePicture(String profilePicture, boolean which) {
        String avatar;

        // A null name throws NullPointerException here too, because the string switch calls
        // methods on its argument.
        switch (profilePicture) {
            case "com.mirelio.application:drawable/ic_profile_male_1":
                // Both variants sit in one case and share the same index, so the on and off images
                // of a profile stay paired and the flag only chooses between them.
                avatar = (which) ? "com.mirelio.application:drawable/img_boy_menu_on_statistics_1" :
                        "com.mirelio.application:drawable/img_boy_menu_off_statistics_1";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_2":
                avatar = (which) ? "com.mirelio.application:drawable/img_boy_menu_on_statistics_2" :
                        "com.mirelio.application:drawable/img_boy_menu_off_statistics_2";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_3":
                avatar = (which) ? "com.mirelio.application:drawable/img_boy_menu_on_statistics_3" :
                        "com.mirelio.application:drawable/img_boy_menu_off_statistics_3";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_4":
                avatar = (which) ? "com.mirelio.application:drawable/img_boy_menu_on_statistics_4" :
                        "com.mirelio.application:drawable/img_boy_menu_off_statistics_4";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_5":
                avatar = (which) ? "com.mirelio.application:drawable/img_boy_menu_on_statistics_5" :
                        "com.mirelio.application:drawable/img_boy_menu_off_statistics_5";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_6":
                avatar = (which) ? "com.mirelio.application:drawable/img_boy_menu_on_statistics_6" :
                        "com.mirelio.application:drawable/img_boy_menu_off_statistics_6";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_7":
                avatar = (which) ? "com.mirelio.application:drawable/img_boy_menu_on_statistics_7" :
                        "com.mirelio.application:drawable/img_boy_menu_off_statistics_7";
                break;
            // As in the statistics lookup, female cases reuse the male numbering with girl in
            // place of boy.
            case "com.mirelio.application:drawable/ic_profile_female_1":
                avatar = (which) ? "com.mirelio.application:drawable/img_girl_menu_on_statistics_1" :
                        "com.mirelio.application:drawable/img_girl_menu_off_statistics_1";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_2":
                avatar = (which) ? "com.mirelio.application:drawable/img_girl_menu_on_statistics_2" :
                        "com.mirelio.application:drawable/img_girl_menu_off_statistics_2";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_3":
                avatar = (which) ? "com.mirelio.application:drawable/img_girl_menu_on_statistics_3" :
                        "com.mirelio.application:drawable/img_girl_menu_off_statistics_3";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_4":
                avatar = (which) ? "com.mirelio.application:drawable/img_girl_menu_on_statistics_4" :
                        "com.mirelio.application:drawable/img_girl_menu_off_statistics_4";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_5":
                avatar = (which) ? "com.mirelio.application:drawable/img_girl_menu_on_statistics_5" :
                        "com.mirelio.application:drawable/img_girl_menu_off_statistics_5";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_6":
                avatar = (which) ? "com.mirelio.application:drawable/img_girl_menu_on_statistics_6" :
                        "com.mirelio.application:drawable/img_girl_menu_off_statistics_6";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_7":
                avatar = (which) ? "com.mirelio.application:drawable/img_girl_menu_on_statistics_7" :
                        "com.mirelio.application:drawable/img_girl_menu_off_statistics_7";
                break;
            // The animal cases follow the same monkey-to-lion order as the other methods, so
            // monkey is 1 and lion is 9 in both the on and off series.
            case "com.mirelio.application:drawable/ic_profile_monkey":
                avatar = (which) ? "com.mirelio.application:drawable/img_animal_menu_on_statistics_1" :
                        "com.mirelio.application:drawable/img_animal_menu_off_statistics_1";
                break;
            case "com.mirelio.application:drawable/ic_profile_dolphin":
                avatar = (which) ? "com.mirelio.application:drawable/img_animal_menu_on_statistics_2" :
                        "com.mirelio.application:drawable/img_animal_menu_off_statistics_2";
                break;
            case "com.mirelio.application:drawable/ic_profile_mouse":
                avatar = (which) ? "com.mirelio.application:drawable/img_animal_menu_on_statistics_3" :
                        "com.mirelio.application:drawable/img_animal_menu_off_statistics_3";
                break;
            case "com.mirelio.application:drawable/ic_profile_pig":
                avatar = (which) ? "com.mirelio.application:drawable/img_animal_menu_on_statistics_4" :
                        "com.mirelio.application:drawable/img_animal_menu_off_statistics_4";
                break;
            case "com.mirelio.application:drawable/ic_profile_bear":
                avatar = (which) ? "com.mirelio.application:drawable/img_animal_menu_on_statistics_5" :
                        "com.mirelio.application:drawable/img_animal_menu_off_statistics_5";
                break;
            case "com.mirelio.application:drawable/ic_profile_squirrel":
                avatar = (which) ? "com.mirelio.application:drawable/img_animal_menu_on_statistics_6" :
                        "com.mirelio.application:drawable/img_animal_menu_off_statistics_6";
                break;
            case "com.mirelio.application:drawable/ic_profile_chicken":
                avatar = (which) ? "com.mirelio.application:drawable/img_animal_menu_on_statistics_7" :
                        "com.mirelio.application:drawable/img_animal_menu_off_statistics_7";
                break;
            case "com.mirelio.application:drawable/ic_profile_elephant":
                avatar = (which) ? "com.mirelio.application:drawable/img_animal_menu_on_statistics_8" :
                        "com.mirelio.application:drawable/img_animal_menu_off_statistics_8";
                break;
            case "com.mirelio.application:drawable/ic_profile_lion":
                avatar = (which) ? "com.mirelio.application:drawable/img_animal_menu_on_statistics_9" :
                        "com.mirelio.application:drawable/img_animal_menu_off_statistics_9";
                break;
            // The default ignores which. An unknown name always gives the off image of animal 9,
            // the same string that ic_profile_lion gives when which is false. The statistics
            // lookup falls back to boy image 1 instead.
            default:
                avatar = "com.mirelio.application:drawable/img_animal_menu_off_statistics_9";
                break;

        }

        return avatar;
    }

    /**
     * Maps each picture to an img_menu image: male n gives img_menu_male_n and female n gives
     * img_menu_female_n. The nine animals give img_menu_mirelio_1 through 9, in the same order as
     * the other two methods; for example, ic_profile_bear becomes img_menu_mirelio_5.
     */
    public String getCorrectMenuProfilePictureFromMenu(String profilePicture) {
        String avatar;

        switch (profilePicture) {
            // There is no flag here, so a picture has a single menu image in this method, unlike
            // the on and off pair above.
            case "com.mirelio.application:drawable/ic_profile_male_1":
                avatar = "com.mirelio.application:drawable/img_menu_male_1";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_2":
                avatar = "com.mirelio.application:drawable/img_menu_male_2";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_3":
                avatar = "com.mirelio.application:drawable/img_menu_male_3";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_4":
                avatar = "com.mirelio.application:drawable/img_menu_male_4";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_5":
                avatar = "com.mirelio.application:drawable/img_menu_male_5";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_6":
                avatar = "com.mirelio.application:drawable/img_menu_male_6";
                break;
            case "com.mirelio.application:drawable/ic_profile_male_7":
                avatar = "com.mirelio.application:drawable/img_menu_male_7";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_1":
                avatar = "com.mirelio.application:drawable/img_menu_female_1";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_2":
                avatar = "com.mirelio.application:drawable/img_menu_female_2";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_3":
                avatar = "com.mirelio.application:drawable/img_menu_female_3";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_4":
                avatar = "com.mirelio.application:drawable/img_menu_female_4";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_5":
                avatar = "com.mirelio.application:drawable/img_menu_female_5";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_6":
                avatar = "com.mirelio.application:drawable/img_menu_female_6";
                break;
            case "com.mirelio.application:drawable/ic_profile_female_7":
                avatar = "com.mirelio.application:drawable/img_menu_female_7";
                break;
            // Animal pictures map to the mirelio series here, so the output name no longer
            // contains the animal word. The number is the only link back to the input.
            case "com.mirelio.application:drawable/ic_profile_monkey":
                avatar = "com.mirelio.application:drawable/img_menu_mirelio_1";
                break;
            case "com.mirelio.application:drawable/ic_profile_dolphin":
                avatar = "com.mirelio.application:drawable/img_menu_mirelio_2";
                break;
            case "com.mirelio.application:drawable/ic_profile_mouse":
                avatar = "com.mirelio.application:drawable/img_menu_mirelio_3";
                break;
            case "com.mirelio.application:drawable/ic_profile_pig":
                avatar = "com.mirelio.application:drawable/img_menu_mirelio_4";
                break;
            case "com.mirelio.application:drawable/ic_profile_bear":
                avatar = "com.mirelio.application:drawable/img_menu_mirelio_5";
                break;
            case "com.mirelio.application:drawable/ic_profile_squirrel":
                avatar = "com.mirelio.application:drawable/img_menu_mirelio_6";
                break;
            case "com.mirelio.application:drawable/ic_profile_chicken":
                avatar = "com.mirelio.application:drawable/img_menu_mirelio_7";
                break;
            case "com.mirelio.application:drawable/ic_profile_elephant":
                avatar = "com.mirelio.application:drawable/img_menu_mirelio_8";
                break;
            case "com.mirelio.application:drawable/ic_profile_lion":
                avatar = "com.mirelio.application:drawable/img_menu_mirelio_9";
                break;
            // Unknown names fall back to male menu image 1, which follows the statistics default's
            // choice of the first boy image rather than the lion used by the two-state lookup.
            default:
                avatar = "com.mirelio.application:drawable/img_menu_male_1";
                break;

        }

        return avatar;

    }
}
