package com.mirelio.application.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mirelio.application.R;

/**
 * The in-book question card: a frame coloured by the question's multiple intelligence (top and
 * bottom colour bars with their icons, side bars and stars), a flipper with the question content
 * and the congratulations image, and the flag, continue and skip buttons.
 */
public class QuestionView extends RelativeLayout {

    @BindView(R.id.question_dialog_content_flipper) ViewFlipper mContentFlipper;
    @BindView(R.id.question_dialog_ok_button) ImageView mContinueImgView;
    @BindView(R.id.question_dialog_congrats_image) ImageView mCongratsImg;
    @BindView(R.id.question_dialog_flag_image_view) ImageView flagClose;
    @BindView(R.id.question_dialog_top_color_bar) View topBarView;
    @BindView(R.id.question_dialog_bottom_color_bar) View bottomBarView;
    @BindView(R.id.question_dialog_int_top_icon) ImageView topIconImg;
    @BindView(R.id.question_dialog_int_bottom_icon) ImageView bottomIconImg;
    @BindView(R.id.question_dialog_skip_imgView) ImageView mSkipImg;
    @BindView(R.id.question_dialog_left_bar) View leftBar;
    @BindView(R.id.question_dialog_right_bar) View rightBar;
    @BindView(R.id.question_dialog_star_left) View leftStar;
    @BindView(R.id.question_dialog_star_right) View rightStar;
    @BindView(R.id.question_dialog_mi_dialog_frame) RelativeLayout questionTopLayout;

    public QuestionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.question_view, this, true);
        ButterKnife.bind(this);
    }
}
