/*
 * Runs the screen shown after a book is read: it loops one of two background tracks picked at
 * random and offers buttons to go back, answer questions, read again, see tips or open suggested
 * activities behind a child-mode code. The book and its BookDataManager arrive as intent extras in
 * onCreate, and configViews uses them to decide which buttons appear. Dialogs opened from here
 * report back through the shared EventBus, which is registered only between onResume and onPause.
 * Each button tap disables all buttons until onResume or a BackToLastPageEvent turns them back on.
 */
package com.mirelio.application.bookplayer.last.page;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirelio.application.R;
import com.mirelio.application.bookplayer.BookPlayerActivity;
import com.mirelio.application.dialogs.ChildModeDialog;
import com.mirelio.application.events.BackToLastPageEvent;
import com.mirelio.application.events.ChildModeCodeEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.SaveQuestionsForLaterEvent;
import com.mirelio.application.parent.zone.ActivitiesDialogFragment;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.BitmapUtilities;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Random;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Question;

public class LastPageActivity extends FragmentActivity implements View.OnClickListener{

	private Book book;
	private TextView bookTitle;
	private ImageView bookThumbnail;
	private TextView backToMyBooksLabel;
	private LinearLayout backToMyBooks;
	private LinearLayout questions;
	private TextView questionsLabel;
	private LinearLayout suggestedActivities;
	private TextView suggestedActivitiesLabel;
	private LinearLayout readAgain;
	private TextView readAgainLabel;
	private LinearLayout tips;
	private TextView tipsLabel;
	private MediaPlayer mediaPlayer;
	private SoundPool soundEffectsSoundPool;
	/**
	 * Sample ID returned by SoundPool.load, played when suggested activities is tapped in child
	 * mode.
	 */
	private int sound;
	/**
	 * One entry is chosen with random.nextInt(2) in onCreate, so each visit plays either track.
	 */
	private int [] backgroundMusic = {R.raw.lastpage_background_music_1, R.raw.lastpage_background_music_2 };
	/**
	 * Questions left over from an earlier question session; when set and non-empty they replace
	 * the book's full question list on the next questions tap.
	 */
	private List<Question> savedQuestions;
	private EventBus eventBus;
	private ManabookCache manabookCache;
	private BookDataManager bookDataManager;
	private Random random = new Random();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookplayer_lastpage_activity);
		
		// MediaPlayer.create prepares the player, so start can follow directly; looping keeps the
		// music going until onPause or a dialog pauses it.
		mediaPlayer = MediaPlayer.create(this, backgroundMusic[random.nextInt(backgroundMusic.length)]);
		mediaPlayer.setLooping(true);
		mediaPlayer.start();
		
		eventBus = EventBus.getInstance();
		
		// Both extras must be present or getExtras/getSerializable yields null and the later calls
		// on book and bookDataManager fail.
		book = (Book) getIntent().getExtras().getSerializable("READ_BOOK");
		bookDataManager = (BookDataManager) getIntent().getExtras().getSerializable("BOOK_INFO_SETTER");
		// Closed again in onDestroy.
		manabookCache = ManabookCache.getCache(App.get(), "kidintdb");
		
		configuringSoundPool();
		
		initViews();
		configViews();
		
		App.get().dismissLoadingDialog();
		
	}
	
	private void initViews(){
		backToMyBooks = (LinearLayout) findViewById(R.id.last_page_back_to_my_books_button);
		backToMyBooksLabel = (TextView) findViewById(R.id.last_page_back_to_my_books_button_label);
		bookTitle = (TextView) findViewById(R.id.last_page_book_title);
		bookThumbnail = (ImageView) findViewById(R.id.last_page_book_thumbnail);
		questions = (LinearLayout) findViewById(R.id.last_page_questions_button);
		questionsLabel = (TextView) findViewById(R.id.last_page_questions_button_label);
		suggestedActivities = (LinearLayout) findViewById(R.id.last_page_suggested_activites_button);
		suggestedActivitiesLabel = (TextView) findViewById(R.id.last_page_suggested_activites_button_label);
		readAgain = (LinearLayout) findViewById(R.id.last_page_read_again_button);
		readAgainLabel = (TextView) findViewById(R.id.last_page_read_again_button_label);
		tips = (LinearLayout) findViewById(R.id.last_page_tips_button);
		tipsLabel = (TextView) findViewById(R.id.last_page_tips_button_label);
	}
	
	private void configViews(){
		
		// Books in age_tier_1 have no question activity
		if(book.getCategoriesList().contains("age_tier_1")){
			questions.setVisibility(View.GONE);
			tips.setVisibility(View.GONE);
		} else if(book.getQuestionCount() <= 0){
			questions.setVisibility(View.GONE);
			tips.setVisibility(View.GONE);
		} else {
			questions.setOnClickListener(this);
			questionsLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(this));
			
			// Tips appear only when the book has questions and the data manager reports tips.
			if(!bookDataManager.doesBookHasTips()) {
				tips.setVisibility(View.GONE);
			} else {
				tips.setOnClickListener(this);
				tipsLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(this));
			}
		}
		
		bookTitle.setText(book.getName());
		bookTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(this));
		
		BitmapUtilities.setBitmapToImageViewFromResource(bookThumbnail, book, this, manabookCache);
		
		backToMyBooksLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(this));
		backToMyBooks.setOnClickListener(this);
		
		suggestedActivities.setOnClickListener(this);
		suggestedActivitiesLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(this));
		
		readAgain.setOnClickListener(this);
		readAgainLabel.setTypeface(LayoutUtils.getCookiesNewTypeface(this));
	}
	
	public void configuringSoundPool(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			final AudioAttributes audioAttributes = new AudioAttributes.Builder()
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.setUsage(AudioAttributes.USAGE_GAME).build();
			soundEffectsSoundPool = new SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(audioAttributes).build();
		} else {
			// Before Lollipop the deprecated constructor is used with the same limit of two
			// streams; the last argument is the sample-rate quality.
			soundEffectsSoundPool =  new SoundPool(2, AudioManager.STREAM_MUSIC, 1);
		}
		
		sound = soundEffectsSoundPool.load(this, R.raw.parent_sound, 1);
	}

	@Override
	public void onClick(View view) {
		FragmentManager fManager = getSupportFragmentManager();
		
		switch (view.getId()) {
		case R.id.last_page_back_to_my_books_button:
			disabledButtonsAfterClick();
			finish();
			break;
		case R.id.last_page_questions_button:
			disabledButtonsAfterClick();
			QuestionSelectorDialogFragment questionSelector;
			// Saved questions are passed with true so QuestionSelector uses them as they are
			// instead of building new rounds.
			if(savedQuestions != null && savedQuestions.size() > 0) {
				questionSelector = new QuestionSelectorDialogFragment(savedQuestions, true);
			} else {
				questionSelector = new QuestionSelectorDialogFragment(bookDataManager.getQuestions(), false);
			}
			questionSelector.show(fManager, QuestionSelectorDialogFragment.class.getSimpleName());
			// Music stays paused until the dialog posts a BackToLastPageEvent.
			mediaPlayer.pause();
			break;
		case R.id.last_page_suggested_activites_button:
			// Outside child mode this tap does nothing; in child mode the parent must pass the
			// code dialog, whose result arrives in onChildModeCodeValid.
			if(Preferences.isChildMode(this)) {
				soundEffectsSoundPool.play(sound, 0.9f, 0.9f, 1, 0, 1f);
				showChildModeDialog();
			}
			break;
		case R.id.last_page_read_again_button:
			disabledButtonsAfterClick();
			Intent i = new Intent(this, BookPlayerActivity.class);
			i.putExtra("book", book);
			startActivity(i);
			// Finishing here means the player is not stacked on top of this screen.
			finish();
			break;
		case R.id.last_page_tips_button:
			disabledButtonsAfterClick();
			TipsDialogFragment tipsDialogFragment = new TipsDialogFragment(bookDataManager.getTips());
			tipsDialogFragment.show(fManager, TipsDialogFragment.class.getSimpleName());
			mediaPlayer.pause();
			break;

		default:
			break;
		}
	}

	/**
	 * The hardware back key is ignored, so leaving goes through the back-to-my-books button.
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * Called before each navigation or dialog so a second tap cannot open another screen while the
	 * first is opening.
	 */
	public void disabledButtonsAfterClick() {
		backToMyBooks.setClickable(false);
		questions.setClickable(false);
		suggestedActivities.setClickable(false);
		readAgain.setClickable(false);
		tips.setClickable(false);
	}
	
	public void enabledButtonsAfterClick() {
		backToMyBooks.setClickable(true);
		questions.setClickable(true);
		suggestedActivities.setClickable(true);
		readAgain.setClickable(true);
		tips.setClickable(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		// soundEffectsSoundPool is always created in onCreate, so it is released without a null
		// check.
		soundEffectsSoundPool.release();
		ManabookCache.closeCache(manabookCache);
	}
	
	@Subscribe
	public void saveQuestionsForLater(SaveQuestionsForLaterEvent event) {
		if(event.getSavedQuestions().size() == 0) {
			questions.setVisibility(View.GONE);
		} else {
			savedQuestions = event.getSavedQuestions();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means events posted while the activity is
		// paused are not received.
		eventBus.register(this);
		// Re-enables buttons disabled before leaving for another activity or dialog.
		enabledButtonsAfterClick();
	}

	@Override
	public void onPause() {
		super.onPause();
		eventBus.unregister(this);
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}
	
	@Subscribe
	public void playBackgroundMusic(BackToLastPageEvent event) {
		enabledButtonsAfterClick();
		if(mediaPlayer != null) {
			mediaPlayer.setVolume(1f, 1f);
			if(!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
		}
	}
	
	/**
	 * Any dialog already shown under the same tag is dismissed first, so repeated taps leave only
	 * one code dialog on screen.
	 */
	private void showChildModeDialog(){
		String dialogTag = ChildModeDialog.class.getSimpleName();

		FragmentManager fm = getSupportFragmentManager();
		DialogFragment oldDialog = (DialogFragment) fm.findFragmentByTag(dialogTag);

		if(oldDialog != null){
			oldDialog.dismissAllowingStateLoss();
		}

		DialogFragment dialog = new ChildModeDialog();
		dialog.show(fm, dialogTag);
	}
	
	@Subscribe
	public void onChildModeCodeValid(ChildModeCodeEvent event){
		if(event.wasValid()){
			disabledButtonsAfterClick();
			// Child mode is off only while the activities dialog is built and shown, and is set
			// back on before the method returns.
			Preferences.setChildMode(this, false);
			
			Log.i("BOOKINFOSETTER", "LasPageActivity");
			BookDataManager.printList(bookDataManager.getActivities());
			
			ActivitiesDialogFragment activities = new ActivitiesDialogFragment(bookDataManager.getActivities(), ActivitiesDialogFragment.FROM_BOOKPLAYER);
			activities.show(getSupportFragmentManager(), ActivitiesDialogFragment.class.getSimpleName());
			// Music is lowered rather than paused; playBackgroundMusic restores full volume.
			mediaPlayer.setVolume(0.2f, 0.2f);
			
			Preferences.setChildMode(this, true);
		}
	}

}
