/*
 * Binds each book activity to a list row showing its cover, title, description and a check button.
 * Tapping the check marks the activity DONE, slides the row out, and when the animation ends moves
 * the activity to the end of the list, replaces its cover, updates the cache and refreshes the
 * list. The list and cache are the same instances the dialog owns, so these changes show up there
 * too. The current child user is read once in the constructor and sent with each analytics fact.
 */
package com.mirelio.application.parent.zone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirelio.application.R;
import com.mirelio.application.bookplayer.last.page.BookDataManager;
import com.mirelio.application.models.BookActivity;
import com.mirelio.application.utils.BitmapUtilities;
import com.mirelio.application.utils.ChildResourceData;
import com.mirelio.application.utils.FlurryHelper;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;

import java.util.ArrayList;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.models.User;

/**
 * The list adapter used in the Book Activities Dialog Fragment.
 */
public class BookActivitiesAdapter extends ArrayAdapter<BookActivity> {

    /**
     * Caches the row's child views; it is stored as the row's tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {

        private ImageButton checkButton;
        private ImageView itemBookThumbnail;
        private TextView itemTitle;
        private TextView itemText;
    }

    private ArrayList<BookActivity> objects;
    private Activity originActivity;
    private Context context;
    private ManabookCache manabookCache;
    private User child;

    public BookActivitiesAdapter(Context context, int resource, ArrayList<BookActivity> objects, Activity originActivity,
                                 ManabookCache manabookCache) {
        super(context, resource, objects);

        this.originActivity = originActivity;
        this.objects = objects;
        this.context = context;
        this.manabookCache = manabookCache;
        // The child is looked up once, using the current child id from Preferences, and kept for
        // this adapter's lifetime.
        this.child = manabookCache.get(Preferences.getCurrentChildId(this.context), User.class);

        Log.i("GDC", "BookActivitiesAdapter::constructor");
        BookDataManager.printList(this.objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = originActivity.getLayoutInflater();

        final ViewHolder viewHolder;
        // If the cell's view was not created yet, we need to create it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activities_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.checkButton = (ImageButton) convertView.findViewById(R.id.activities_item_check_button);
            viewHolder.itemBookThumbnail = (ImageView) convertView.findViewById(R.id.activities_item_book_thumbnail);
            viewHolder.itemTitle = (TextView) convertView.findViewById(R.id.activities_item_title);
            viewHolder.itemText = (TextView) convertView.findViewById(R.id.activities_item_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Tablets at xhigh density or above get 9 as the resize argument, all other devices get 7.
        if( Utils.isTablet(context)
                && (context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH)) {

            LayoutUtils.resizeView(viewHolder.checkButton, LayoutUtils.getScreenDisplay(originActivity), new Point(), 9, 12);

        } else {

            LayoutUtils.resizeView(viewHolder.checkButton, LayoutUtils.getScreenDisplay(originActivity), new Point(), 7, 12);

        }

        // Status is compared through toString. Rows that are done hide the check button. A
        // recycled row that had been made non-clickable becomes clickable again below, because
        // setOnClickListener makes the view clickable.
        if(objects.get(position).getActivityStatus().toString().equals(BookActivity.Status.DONE.toString())) {
            viewHolder.checkButton.setClickable(false);
            viewHolder.checkButton.setVisibility(View.GONE);
        }else{
            viewHolder.checkButton.setVisibility(View.VISIBLE);
        }

        viewHolder.itemTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(context));


        viewHolder.itemTitle.setText(objects.get(position).getBookTitle());
        viewHolder.itemText.setText(objects.get(position).getDescription());

        viewHolder.itemBookThumbnail.setImageBitmap(objects.get(position).getBookCoverPage());

        // The final copy lets the listener start the slide-out animation on this row's view.
        final View innerConvertView = convertView;

        viewHolder.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //SET CLICKABLE TO FALSE TO AVOID FURTHER CLICKING
                viewHolder.checkButton.setClickable(false);

                try {


                    final BookActivity bookActivity = objects.get(position);

                    // The status changes at once, before the animation ends, so the object is
                    // already DONE if anything reads it in the meantime.
                    bookActivity.setActivityStatus(BookActivity.Status.DONE);


                    Animation anim = AnimationUtils.loadAnimation(originActivity,
                            android.R.anim.slide_out_right);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            //REMOVE FROM OBJECTS
                            objects.remove(position);

                            bookActivity.setBookCoverPage(BitmapUtilities.setActivityBookCoverDone(
                                    bookActivity.getBookCoverPage(), context));

                            //ADD THE NEW ONE, AFTER MARK IT AS DONE
                            objects.add(bookActivity);


                            //UPDATE IMMEDIATELY IN CACHE
                            manabookCache.update(bookActivity);

                            //NOTIFY DATA CHANGE
                            notifyDataSetChanged();
                        }
                    });
                    innerConvertView.startAnimation(anim);
                    // These calls run right after the animation starts and before onAnimationEnd
                    // removes the item, so position still points at the tapped activity.
                    FlurryHelper.sendFact(context, objects.get(position).getId(), child, 1);
                    FlurryHelper.logAnswerActivityEvent(context, objects.get(position).getBookTitle(), "Done");

                    //ADD ELEMNT OF DONE ACTIVITY TO CACHE
                    ChildResourceData.getInstance().increaseDoneActivity(context);

                }
                catch(ManabookException e) {

                    Log.e("BookActivitiesAdapter", "Failed to check some Activity, strange error: "+e.toString());
                }

                // Debug logging of the list after the tap.
                Log.i("GDC", "BookActivitiesAdapter::onClick");
                BookDataManager.printList(objects);

            }
        });

        return convertView;
    }
}
