/*
 * Shows a full-screen keypad gate. It picks one random four-digit key from a fixed table, shows
 * the string resource paired with that key, and asks the user to tap the key's digits. Digits
 * collect in an EditText that has no keyboard, and every fourth digit is checked: a match sets
 * isValid and dismisses, while each miss shakes the dialog, vibrates and counts toward a limit of
 * three. The close button, three misses and the host pausing all end in onDismiss, which posts a
 * ChildModeCodeEvent with isValid and the fromParentZone flag the caller set before showing.
 */
package com.mirelio.application.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mirelio.application.R;
import com.mirelio.application.events.ChildModeCodeEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.utils.App;
import com.nineoldandroids.animation.Animator;

import java.util.Random;

public class ChildModeDialog extends DialogFragment implements View.OnClickListener {

    private View containerLayout;
    private EditText editText;

    private TextView title;
    private ImageView button1;
    private ImageView button2;
    private ImageView button3;
    private ImageView button4;
    private ImageView button5;
    private ImageView button6;
    private ImageView button7;
    private ImageView button8;
    private ImageView button9;
    private ImageView deleteBtn;
    private ImageView btnClose;
    private TextView titleNumberText;
    private TextView numberText;

    private EventBus mBus;

    /**
     * Maps each numeric code to the text shown for it. The field is static, so each onCreate
     * rebuilds and replaces it, and all instances share it.
     */
    private static SparseArray<String> KEYS;
    /**
     * The code the user must type, picked in initSelectedKey from the keys of KEYS.
     */
    private int mSelectedKey;
    Vibrator mVibrator;
    /**
     * Counts wrong four-digit entries; the dialog closes when it reaches three.
     */
    private int oportunities = 0;
    /**
     * Stays false unless a correct code was entered, and is posted as-is in the dismiss event.
     */
    private boolean isValid = false;
    private boolean fromParentZone = false;

    /**
     * Must run after containerLayout is inflated and after onCreate has filled KEYS, since
     * initSelectedKey reads both; onCreateView calls it in that order.
     */
    public void initViews(){
        editText = (EditText) containerLayout.findViewById(R.id.child_mode_edit_text);

        titleNumberText = (TextView) containerLayout.findViewById(R.id.title_text_number);
        numberText = (TextView) containerLayout.findViewById(R.id.child_mode_number_text);

        button1 = (ImageView) containerLayout.findViewById(R.id.child_mode_1_button);
        button2 = (ImageView) containerLayout.findViewById(R.id.child_mode_2_button);
        button3 = (ImageView) containerLayout.findViewById(R.id.child_mode_3_button);
        button4 = (ImageView) containerLayout.findViewById(R.id.child_mode_4_button);
        button5 = (ImageView) containerLayout.findViewById(R.id.child_mode_5_button);
        button6 = (ImageView) containerLayout.findViewById(R.id.child_mode_6_button);
        button7 = (ImageView) containerLayout.findViewById(R.id.child_mode_7_button);
        button8 = (ImageView) containerLayout.findViewById(R.id.child_mode_8_button);
        button9 = (ImageView) containerLayout.findViewById(R.id.child_mode_9_button);

        btnClose = (ImageView) containerLayout.findViewById(R.id.btn_close);

        deleteBtn = (ImageView) containerLayout.findViewById(R.id.child_mode_delete_btn);

        title = (TextView) containerLayout.findViewById(R.id.child_mode_dialog_title);

        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);

        btnClose.setOnClickListener(this);

        deleteBtn.setOnClickListener(this);

        // Used in onClickButton for a 500 ms vibration on each wrong code.
        this.mVibrator  = (Vibrator)getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/CookiesNew.ttf");
        title.setTypeface(typeface);
        numberText.setTypeface(typeface);

        //Disable keyboard when selected edit text
        editText.setInputType(InputType.TYPE_NULL);

        // Picks the key only after numberText is bound, because the prompt text is written into
        // it.
        initSelectedKey();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SparseArray<String> dict = new SparseArray<>();
        // Each entry pairs a code with its own string resource, so the prompt shown and the code
        // expected always come from the same pair.
        dict.put(1966, App.get().getResources().getString(R.string.parentgate_code_1966));
        dict.put(2679, App.get().getResources().getString(R.string.parentgate_code_2679));
        dict.put(3573, App.get().getResources().getString(R.string.parentgate_code_3573));
        dict.put(4551, App.get().getResources().getString(R.string.parentgate_code_4551));
        dict.put(5167, App.get().getResources().getString(R.string.parentgate_code_5167));
        dict.put(6457, App.get().getResources().getString(R.string.parentgate_code_6457));
        dict.put(6485, App.get().getResources().getString(R.string.parentgate_code_6485));
        dict.put(7682, App.get().getResources().getString(R.string.parentgate_code_7682));
        dict.put(8363, App.get().getResources().getString(R.string.parentgate_code_8363));
        dict.put(9548, App.get().getResources().getString(R.string.parentgate_code_9548));

        KEYS = dict;

        // The bus is used to post the result in onDismiss.
        mBus = EventBus.getInstance();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot close it, so every exit goes through paths that
        // post a result in onDismiss.
        setCancelable(false);

        // The empty FrameLayout only holds the place; the view returned by onCreateView becomes
        // the dialog content.
        FrameLayout container = new FrameLayout(getActivity());
        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        // Keeps the soft keyboard hidden; together with TYPE_NULL, digits can come only from the
        // on-screen buttons.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A transparent, match-parent, fullscreen window lets the inflated layout cover the whole
        // screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        containerLayout = inflater.inflate(R.layout.child_mode_dialog, container, false);

        initViews();

        // Plays a one-second bounce-in entrance on the freshly inflated layout.
        YoYo.with(Techniques.BounceInDown)
                .duration(1000)
                .playOn(containerLayout);

        return containerLayout;
    }

    @Override
    public void onClick(View view) {
        // Digit buttons return right after appending. Delete and close break out of the switch to
        // the trailing step that trims one character, and any other id returns.
        switch (view.getId()){
            case R.id.child_mode_1_button:
                onClickButton("1");
                return;
            case R.id.child_mode_2_button:
                onClickButton("2");
                return;
            case R.id.child_mode_3_button:
                onClickButton("3");
                return;
            case R.id.child_mode_4_button:
                onClickButton("4");
                return;
            case R.id.child_mode_5_button:
                onClickButton("5");
                return;
            case R.id.child_mode_6_button:
                onClickButton("6");
                return;
            case R.id.child_mode_7_button:
                onClickButton("7");
                return;
            case R.id.child_mode_8_button:
                onClickButton("8");
                return;
            case R.id.child_mode_9_button:
                onClickButton("9");
                return;
            case R.id.child_mode_delete_btn:
                break;
            case R.id.btn_close:
                // Dismiss waits for the 500 ms fade-out to finish so the animation is seen; the
                // other listener callbacks do nothing.
                YoYo.with(Techniques.FadeOutDown)
                        .duration(500)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                dismiss();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .playOn(containerLayout);
                break;
            default:
                return;
        }
        // There is nothing to trim when the field is empty.
        if(editText.length() == 0){
            return;
        }
        // Drops the last digit, so "357" becomes "35".
        editText.setText(editText.getText().subSequence(0, editText.length()-1));
    }

    private void onClickButton(String value){
        // Each press appends one digit and the field is cleared when it reaches four, so it never
        // holds more than four characters.
        editText.setText(editText.getText() + value);

        if(editText.getText().length() >= 4){
            // Only digits 1 to 9 are ever appended, so the text parses. For example, pressing 3,
            // 5, 7, 3 gives 3573, which is then compared with mSelectedKey.
            int current = Integer.parseInt(editText.getText().toString());
            // The field is cleared before the check, so a wrong entry leaves it empty for the next
            // try.
            editText.setText("");

            if(current == mSelectedKey){
                isValid = true;
                dismiss();
            }else{
                // The counter is never reset, so misses add up across tries; after the third wrong
                // entry the dialog closes with isValid still false.
                oportunities++;
                animateDialog();
                mVibrator.vibrate(500);
                if(oportunities == 3){
                    dismiss();
                }
            }
        }
        // setText moves the cursor to the start; this puts it back after the last digit.
        editText.setSelection(editText.getText().length());
    }

    /**
     * Plays the shake animation resource on the whole layout as feedback for a wrong code.
     */
    private synchronized void animateDialog(){
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        containerLayout.startAnimation(shake);
    }

    private void initSelectedKey(){
        Random r = new Random();
        // Takes the key at a random index into the table. SparseArray keeps its keys sorted, so
        // index 2 gives 3573.
        mSelectedKey = KEYS.keyAt(r.nextInt(KEYS.size()));

        // Shows the resource text paired with the chosen key, not the digits themselves.
        numberText.setText(KEYS.get(mSelectedKey));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mBus.post(new ChildModeCodeEvent(isValid, fromParentZone));
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no dialog, showsDialog is turned off before the base class runs, so the base class
        // treats this as a plain fragment and does not attach the layout to a dialog.
        if (getDialog() == null)
            setShowsDialog(false);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Must be called before the dialog closes, because the value is read only when the result
     * event is posted.
     */
    public void setFromParentZone(boolean fromParentZone) {
        this.fromParentZone = fromParentZone;
    }
}
