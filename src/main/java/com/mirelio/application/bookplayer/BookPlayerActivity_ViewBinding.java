/*
 * Connects a BookPlayerActivity to its layout. The constructor looks up each required view by
 * resource id inside the source view, casts it to the field's type and stores it on the activity.
 * Five of those views also get click listeners that call the matching activity methods. The
 * one-argument constructor searches the window's decor view, so it has to run after the activity
 * has set its content view. unbind reverses all of this, nulling every field and detaching the
 * listeners, and it may run only once per binding.
 */
package com.mirelio.application.bookplayer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirelio.application.R;

import fi.harism.curl.CurlView;

/**
 * Holds the activity until unbind, and through it every bound view.
 */
public class BookPlayerActivity_ViewBinding implements Unbinder {
  private BookPlayerActivity target;

  /**
   * These five fields keep the views that got click listeners, so unbind can still reach them
   * after the activity's own fields have been cleared.
   */
  private View view2131296844;

  private View view2131296846;

  private View view2131296837;

  private View view2131296843;

  private View view2131296435;

  @UiThread
  public BookPlayerActivity_ViewBinding(BookPlayerActivity target) {
    // The decor view is the root of the whole window, so each lookup covers every view the
    // activity has inflated.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BookPlayerActivity_ViewBinding(final BookPlayerActivity target, View source) {
    this.target = target;

    // Scratch reference for each view that needs both a field and a listener: it is found once,
    // cast for the field, stored, then given its listener.
    View view;
    // findRequiredViewAsType throws when the id is not in the hierarchy or the view is of another
    // class; the quoted text names the field in that error.
    target.mainFlipper = Utils.findRequiredViewAsType(source, R.id.book_player_flipper, "field 'mainFlipper'", ViewAnimator.class);
    target.autoPlayCheck = Utils.findRequiredViewAsType(source, R.id.book_player_menu_autoplay_check, "field 'autoPlayCheck'", Switch.class);
    target.musicCheck = Utils.findRequiredViewAsType(source, R.id.book_player_menu_bgm_check, "field 'musicCheck'", Switch.class);
    target.musicVolumeBar = Utils.findRequiredViewAsType(source, R.id.book_player_menu_bgm_seek_bar, "field 'musicVolumeBar'", SeekBar.class);
    target.narrationCheck = Utils.findRequiredViewAsType(source, R.id.book_player_menu_voice_check, "field 'narrationCheck'", Switch.class);
    target.narrationVolumeBar = Utils.findRequiredViewAsType(source, R.id.book_player_menu_voice_seek_bar, "field 'narrationVolumeBar'", SeekBar.class);
    target.subtitlesCheck = Utils.findRequiredViewAsType(source, R.id.book_player_menu_story_check, "field 'subtitlesCheck'", Switch.class);
    // The description names both the field and the handler method, so an error about a missing
    // view reports both uses.
    view = Utils.findRequiredView(source, R.id.menu_original_voice, "field 'originalVoiceButton' and method 'originalVoiceClicked'");
    target.originalVoiceButton = Utils.castView(view, R.id.menu_original_voice, "field 'originalVoiceButton'", TextView.class);
    view2131296844 = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has handled the
    // current one, so a quick double tap calls originalVoiceClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.originalVoiceClicked();
      }
    });
    // Same pattern as the original voice button: field, stored view, debounced listener calling
    // recordedVoiceClicked.
    view = Utils.findRequiredView(source, R.id.menu_recorded_voice, "field 'recordedVoiceButton' and method 'recordedVoiceClicked'");
    target.recordedVoiceButton = Utils.castView(view, R.id.menu_recorded_voice, "field 'recordedVoiceButton'", TextView.class);
    view2131296846 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.recordedVoiceClicked();
      }
    });
    // The capital and no-capital buttons are bound the same way, each with its own handler.
    view = Utils.findRequiredView(source, R.id.menu_capital_letter, "field 'capitalLetterButton' and method 'capitalLetterClicked'");
    target.capitalLetterButton = Utils.castView(view, R.id.menu_capital_letter, "field 'capitalLetterButton'", TextView.class);
    view2131296837 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.capitalLetterClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_no_capital_letter, "field 'noCapitalLetterButton' and method 'noCapitalLetterClicked'");
    target.noCapitalLetterButton = Utils.castView(view, R.id.menu_no_capital_letter, "field 'noCapitalLetterButton'", TextView.class);
    view2131296843 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.noCapitalLetterClicked();
      }
    });
    target.voiceTitle = Utils.findRequiredViewAsType(source, R.id.voice_title, "field 'voiceTitle'", TextView.class);
    target.recordTitle = Utils.findRequiredViewAsType(source, R.id.record_title, "field 'recordTitle'", TextView.class);
    target.volumeTitle = Utils.findRequiredViewAsType(source, R.id.volume_title, "field 'volumeTitle'", TextView.class);
    target.musicTitle = Utils.findRequiredViewAsType(source, R.id.music_title, "field 'musicTitle'", TextView.class);
    target.musicVolumeTitle = Utils.findRequiredViewAsType(source, R.id.music_volume_title, "field 'musicVolumeTitle'", TextView.class);
    target.musicSubtitlesTitle = Utils.findRequiredViewAsType(source, R.id.music_subtitles_title, "field 'musicSubtitlesTitle'", TextView.class);
    target.autoPlayTitle = Utils.findRequiredViewAsType(source, R.id.auto_play_title, "field 'autoPlayTitle'", TextView.class);
    target.menuControlsContainer = Utils.findRequiredViewAsType(source, R.id.menu_controls_container, "field 'menuControlsContainer'", LinearLayout.class);
    // Bound with findRequiredView and no class check, so these fields are typed only as View.
    target.bookPlayerRootView = Utils.findRequiredView(source, R.id.book_viewer_root, "field 'bookPlayerRootView'");
    target.bookPlayerCurlView = Utils.findRequiredViewAsType(source, R.id.book_viewer_curl, "field 'bookPlayerCurlView'", CurlView.class);
    target.bookPlayerShowMenuButton = Utils.findRequiredView(source, R.id.book_viewer_show_preferences, "field 'bookPlayerShowMenuButton'");
    target.bookPlayerMenuContainerView = Utils.findRequiredView(source, R.id.book_viewer_menu, "field 'bookPlayerMenuContainerView'");
    target.bookPlayerSubtitlesContainer = Utils.findRequiredViewAsType(source, R.id.book_viewer_subtitle, "field 'bookPlayerSubtitlesContainer'", TextView.class);
    target.playPauseButton = Utils.findRequiredViewAsType(source, R.id.pause_button, "field 'playPauseButton'", ImageButton.class);
    target.pauseClouds = Utils.findRequiredViewAsType(source, R.id.bookplayer_pause_clouds, "field 'pauseClouds'", ImageView.class);
    // The back button is bound last and calls bookshelfClick through the same debounced listener.
    view = Utils.findRequiredView(source, R.id.book_viewer_show_bookshelf, "field 'backToLibrary' and method 'bookshelfClick'");
    target.backToLibrary = Utils.castView(view, R.id.book_viewer_show_bookshelf, "field 'backToLibrary'", ImageButton.class);
    view2131296435 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.bookshelfClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is copied to a local and the field nulled before any clearing, so a second unbind
    // call fails at once with IllegalStateException.
    BookPlayerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to the views, so none of them is used
    // after unbind.
    target.mainFlipper = null;
    target.autoPlayCheck = null;
    target.musicCheck = null;
    target.musicVolumeBar = null;
    target.narrationCheck = null;
    target.narrationVolumeBar = null;
    target.subtitlesCheck = null;
    target.originalVoiceButton = null;
    target.recordedVoiceButton = null;
    target.capitalLetterButton = null;
    target.noCapitalLetterButton = null;
    target.voiceTitle = null;
    target.recordTitle = null;
    target.volumeTitle = null;
    target.musicTitle = null;
    target.musicVolumeTitle = null;
    target.musicSubtitlesTitle = null;
    target.autoPlayTitle = null;
    target.menuControlsContainer = null;
    target.bookPlayerRootView = null;
    target.bookPlayerCurlView = null;
    target.bookPlayerShowMenuButton = null;
    target.bookPlayerMenuContainerView = null;
    target.bookPlayerSubtitlesContainer = null;
    target.playPauseButton = null;
    target.pauseClouds = null;
    target.backToLibrary = null;

    // The anonymous listeners capture target, so removing them from the views releases the
    // activity; each stored view is then nulled too.
    view2131296844.setOnClickListener(null);
    view2131296844 = null;
    view2131296846.setOnClickListener(null);
    view2131296846 = null;
    view2131296837.setOnClickListener(null);
    view2131296837 = null;
    view2131296843.setOnClickListener(null);
    view2131296843 = null;
    view2131296435.setOnClickListener(null);
    view2131296435 = null;
  }
}
