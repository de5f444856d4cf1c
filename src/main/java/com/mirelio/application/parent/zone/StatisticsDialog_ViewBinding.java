/*
 * Connects a StatisticsDialog to the views of its layout. The constructor looks up each required
 * view by id in the source view, casts it to the field's type, stores it in the dialog and hooks
 * four listeners to dialog methods. Item clicks on the drawer list go to drawerClick with the
 * clicked position, and clicks on the title, the profile button and the about button go to
 * clickDismiss, clickProfileButton and clickAboutButton. unbind reverses all of this by nulling
 * every field and detaching the listeners, and it may be called only once.
 */
package com.mirelio.application.parent.zone;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class StatisticsDialog_ViewBinding implements Unbinder {
  /**
   * target is the bound dialog and is cleared by unbind; a null value marks a binding that has
   * already been released.
   */
  private StatisticsDialog target;

  /**
   * The four views that carry listeners are also kept here, apart from the dialog's fields, so
   * unbind can still remove their listeners after those fields are nulled.
   */
  private View drawerListView;

  private View titleView;

  private View profileButtonView;

  private View aboutButtonView;

  @UiThread
  public StatisticsDialog_ViewBinding(final StatisticsDialog target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an IllegalStateException that names the quoted field when the id is not
    // found under source.
    target.activityMainLinear = Utils.findRequiredViewAsType(source, R.id.main_linear, "field 'activityMainLinear'", LinearLayout.class);
    // The fields bound with findRequiredView alone are stored as plain Views, with no type check.
    target.statisticsCountProgress = Utils.findRequiredView(source, R.id.statistics_count_progress, "field 'statisticsCountProgress'");
    // The drawer list is fetched as a plain View, then cast to ListView for the field and to
    // AdapterView for the item listener.
    view = Utils.findRequiredView(source, R.id.statistics_drawer_list, "field 'mDrawerList' and method 'drawerClick'");
    target.mDrawerList = Utils.castView(view, R.id.statistics_drawer_list, "field 'mDrawerList'", ListView.class);
    drawerListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // p2 is the position of the clicked item; drawerClick receives only the position, not the
        // row view or its id.
        target.drawerClick(p2);
      }
    });
    target.profileName = Utils.findRequiredViewAsType(source, R.id.child_profile_view_name, "field 'profileName'", TextView.class);
    target.cloud1 = Utils.findRequiredView(source, R.id.statistics_cloud_1, "field 'cloud1'");
    target.cloud2 = Utils.findRequiredView(source, R.id.statistics_cloud_2, "field 'cloud2'");
    target.increaseView1 = Utils.findRequiredView(source, R.id.stats_increase1, "field 'increaseView1'");
    target.increaseView2 = Utils.findRequiredView(source, R.id.stats_increase2, "field 'increaseView2'");
    target.increaseView3 = Utils.findRequiredView(source, R.id.stats_increase3, "field 'increaseView3'");
    target.increaseView4 = Utils.findRequiredView(source, R.id.stats_increase4, "field 'increaseView4'");
    target.statsBooksOpened = Utils.findRequiredView(source, R.id.stats_books_opened, "field 'statsBooksOpened'");
    target.statsBooksCompleted = Utils.findRequiredView(source, R.id.stats_books_completed, "field 'statsBooksCompleted'");
    target.statsSpeedReading = Utils.findRequiredView(source, R.id.stats_speed_reading, "field 'statsSpeedReading'");
    target.mProfileBackground = Utils.findRequiredViewAsType(source, R.id.child_profile_bg, "field 'mProfileBackground'", ImageView.class);
    target.mProfilePicture = Utils.findRequiredViewAsType(source, R.id.child_profile_picture, "field 'mProfilePicture'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.title, "field 'mTitle' and method 'clickDismiss'");
    target.mTitle = Utils.castView(view, R.id.title, "field 'mTitle'", TextView.class);
    titleView = view;
    // The debouncing listener lets one click through and drops further clicks until it re-enables
    // itself, which guards against double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDismiss();
      }
    });
    view = Utils.findRequiredView(source, R.id.profile_button, "field 'profile_button' and method 'clickProfileButton'");
    target.profile_button = Utils.castView(view, R.id.profile_button, "field 'profile_button'", Button.class);
    profileButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickProfileButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.about_button, "field 'about_button' and method 'clickAboutButton'");
    target.about_button = Utils.castView(view, R.id.about_button, "field 'about_button'", Button.class);
    aboutButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAboutButton();
      }
    });
    // The remaining text views are looked up and cast in one step, which fails with the quoted
    // field name if the id is missing or the view is not a TextView.
    target.ProgressLastWeekTitle = Utils.findRequiredViewAsType(source, R.id.stats_fragment_title1, "field 'ProgressLastWeekTitle'", TextView.class);
    target.ProgressThisWeekTitle = Utils.findRequiredViewAsType(source, R.id.stats_fragment_title2, "field 'ProgressThisWeekTitle'", TextView.class);
    target.StatsFragmentActivitiesDoneTxt1 = Utils.findRequiredViewAsType(source, R.id.stats_fragment_activities_done_txt1, "field 'StatsFragmentActivitiesDoneTxt1'", TextView.class);
    target.statsFragmentActivitiesDoneNumber1 = Utils.findRequiredViewAsType(source, R.id.stats_fragment_activities_done_number1, "field 'statsFragmentActivitiesDoneNumber1'", TextView.class);
    target.StatsFragmentActivitiesDoneTxt2 = Utils.findRequiredViewAsType(source, R.id.stats_fragment_activities_done_txt2, "field 'StatsFragmentActivitiesDoneTxt2'", TextView.class);
    target.statsFragmentActivitiesDoneNumber2 = Utils.findRequiredViewAsType(source, R.id.stats_fragment_activities_done_number2, "field 'statsFragmentActivitiesDoneNumber2'", TextView.class);
    target.readingSummaryTitle = Utils.findRequiredViewAsType(source, R.id.reading_summary_title, "field 'readingSummaryTitle'", TextView.class);
    target.questionSummaryTitle = Utils.findRequiredViewAsType(source, R.id.question_summary_title, "field 'questionSummaryTitle'", TextView.class);
    target.multipleIntelligensTitle = Utils.findRequiredViewAsType(source, R.id.multiple_intelligens_title, "field 'multipleIntelligensTitle'", TextView.class);
    target.scrollViewMain = Utils.findRequiredViewAsType(source, R.id.scroll_view_main, "field 'scrollViewMain'", ScrollView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StatisticsDialog target = this.target;
    // Clearing target first makes a second unbind throw instead of touching fields that were
    // already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.activityMainLinear = null;
    target.statisticsCountProgress = null;
    target.mDrawerList = null;
    target.profileName = null;
    target.cloud1 = null;
    target.cloud2 = null;
    target.increaseView1 = null;
    target.increaseView2 = null;
    target.increaseView3 = null;
    target.increaseView4 = null;
    target.statsBooksOpened = null;
    target.statsBooksCompleted = null;
    target.statsSpeedReading = null;
    target.mProfileBackground = null;
    target.mProfilePicture = null;
    target.mTitle = null;
    target.profile_button = null;
    target.about_button = null;
    target.ProgressLastWeekTitle = null;
    target.ProgressThisWeekTitle = null;
    target.StatsFragmentActivitiesDoneTxt1 = null;
    target.statsFragmentActivitiesDoneNumber1 = null;
    target.StatsFragmentActivitiesDoneTxt2 = null;
    target.statsFragmentActivitiesDoneNumber2 = null;
    target.readingSummaryTitle = null;
    target.questionSummaryTitle = null;
    target.multipleIntelligensTitle = null;
    target.scrollViewMain = null;

    ((AdapterView<?>) drawerListView).setOnItemClickListener(null);
    // The listeners are removed through the views kept here, because the dialog's own fields are
    // already null at this point.
    drawerListView = null;
    titleView.setOnClickListener(null);
    titleView = null;
    profileButtonView.setOnClickListener(null);
    profileButtonView = null;
    aboutButtonView.setOnClickListener(null);
    aboutButtonView = null;
  }
}
