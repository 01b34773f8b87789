/*
 * Shows a swipeable image tutorial picked by the launching intent's "TUTORIAL_LIST_NUMBER" extra.
 * onCreate runs loadTutorialList first, so imageIds and tutorialBaseIndex are set before
 * setupViews sizes the dot indicator, the gallery and the footer from them. setupViews decodes
 * every image on a worker thread, then sends message 1 to a handler, and only that handler
 * attaches the pager adapter, so the adapter never sees an unfilled imageViews. The arrow buttons
 * step the pager and the gallery together. onDestroy recycles the decoded bitmaps.
 */
package com.melrerex.svs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import analytics.AnalyticsTracker;

import app.common.AnalyticsHub;
import app.common.AppConstants;
import app.common.BitmapUtil;

import com.melrerex.svs.utils.TutorialGallery;
import com.melrerex.svs.views.FooterView;
import com.melrerex.svs.views.PageIndicatorView;

public class TutorialActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private PageIndicatorView selector;
    private TextView closeText;
    private TutorialGallery gallery;
    /**
     * Filled by the worker thread in setupViews; stays null until that thread runs, which
     * onDestroy allows for.
     */
    private int[] imageIds;
    private ImageView[] imageViews;

    /**
     * One-based position in allImageIds of the first image shown, used only as the analytics
     * value.
     */
    private int tutorialBaseIndex = 0;

    private int allImageIds[] = {
            R.drawable.tut_about_1,
            R.drawable.tut_about_2,
            R.drawable.tut_about_3,
            R.drawable.tut_about_lps,
            R.drawable.tut_about_phase,
            R.drawable.tut_about_pol,
            R.drawable.tut_about_peq1,
            R.drawable.tut_about_peq2,
            R.drawable.tut_about_rgc,
            R.drawable.tut_about_pt
    };

    /**
     * Picks the image subset and its base index from the intent extra. A missing extra gives -1,
     * and any value outside 0 to 6 also falls to the last branch, which shows all ten images.
     * Example: listId 4 takes allImageIds[6] and [7], so the base index is 7.
     */
    private void loadTutorialList(){
        final Intent intent = getIntent();
        final int listId = intent.getIntExtra("TUTORIAL_LIST_NUMBER", -1);

        if (listId == 0){ //volume tutorial
            imageIds = new int[] { allImageIds[0], allImageIds[1], allImageIds[2] };
            tutorialBaseIndex = 1;
        } else if (listId == 1){  //low pass filter tutorial
            imageIds = new int[] { allImageIds[3] };
            tutorialBaseIndex = 4;
        } else if (listId == 2){    //phase tutorial
            imageIds = new int[] { allImageIds[4] };
            tutorialBaseIndex = 5;
        } else if (listId == 3){    //polarity tutorial
            imageIds = new int[] { allImageIds[5] };
            tutorialBaseIndex = 6;
        } else if (listId == 4){     //parametric eq tutorial
            imageIds = new int[] { allImageIds[6], allImageIds[7] };
            tutorialBaseIndex = 7;
        } else if (listId == 5){    //room gain compensation tutorial
            imageIds = new int[] { allImageIds[8] };
            tutorialBaseIndex = 9;
        } else if (listId == 6){    //port tuning tutorial
            imageIds = new int[] { allImageIds[9] };
            tutorialBaseIndex = 10;
        } else {
            // Shares the field array itself rather than a copy, so imageIds must not be written
            // to.
            imageIds = allImageIds;
            tutorialBaseIndex = 1;
        }

        AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.helpLabel, "", (long)tutorialBaseIndex);
    }

    private void setupViews(){
        // Created here on the main thread, so the worker's message is handled on the main looper,
        // where the pager may be touched.
        handler = new PagerSetupHandler();

        viewPager = (ViewPager)findViewById(R.id.viewPager);

        gallery = (TutorialGallery)findViewById(R.id.gallery_images);
        gallery.setGalleryShowLength(imageIds.length);


        ImageView prevArrow = (ImageView)findViewById(R.id.tut_prev_arrow);
        ImageView nextArrow = (ImageView)findViewById(R.id.tut_next_arrow);

        //dots
        RelativeLayout selectPicLy = (RelativeLayout)findViewById(R.id.selete_pic_view);
        // Starts the dots on page 0 with one dot for each selected image.
        selector = new PageIndicatorView(getBaseContext(), 0, imageIds.length, selectPicLy);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.dialog_item_margin));
        selectPicLy.addView(selector, params);


        prevArrow.setOnClickListener(this);
        nextArrow.setOnClickListener(this);

        closeText = (TextView)findViewById(R.id.gallery_text_close);
        // The close target is made square at a fifth of the screen width.
        closeText.setWidth((int)(AnalyticsTracker.getScreenWidth() / 5));
        closeText.setHeight((int)(AnalyticsTracker.getScreenWidth() / 5));
        final float TUT_RATIO = 1.7770833f;
        // On screens taller than width times TUT_RATIO, half of the extra height is added to the
        // close target. Example: width 1080 and height 2400 give 1080 × 1.7770833 ≈ 1919.25, so
        // (2400 − 1919.25) / 2 + 216 ≈ 456.4, truncated to 456.
        if (AnalyticsTracker.getScreenHeight() > AnalyticsTracker.getScreenWidth() * TUT_RATIO) {
            int newHeight = (int) ((AnalyticsTracker.getScreenHeight() - AnalyticsTracker.getScreenWidth() * TUT_RATIO) / 2 + AnalyticsTracker.getScreenWidth() / 5);
            closeText.setHeight(newHeight);
        }
        closeText.setOnClickListener(this);


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                imageViews = new ImageView[imageIds.length];
                for (int i =0; i < imageViews.length; i++){
                    ImageView temp = new ImageView(TutorialActivity.this);
                    imageViews[i] = temp;
                    Bitmap tempBitmap = BitmapUtil.loadBitmap(getBaseContext(), imageIds[i]);
                    Drawable tempDrawable = BitmapUtil.toDrawable(tempBitmap, getBaseContext());
                    imageViews[i].setImageDrawable(tempDrawable);
                }

                // what = 1 is the only code PagerSetupHandler acts on; it triggers setupPager once
                // all views hold their images.
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        });
        thread.start();

        LinearLayout footerImages = (LinearLayout)findViewById(R.id.tutorial_footer_images);
        // With a single image there is nothing to step through, so the footer is hidden.
        if (imageIds.length < 2){
            footerImages.setVisibility(View.GONE);
        }
    }

    /**
     * Frees the bitmap behind a view's drawable. Null views, non-bitmap drawables and bitmaps that
     * are already recycled are skipped, so calling it twice is harmless.
     */
    public static void recycleImage(ImageView view)
    {
        if(view == null) return;
        Drawable drawable = view.getDrawable();

        if(drawable != null && (drawable instanceof BitmapDrawable))
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getDrawable();
            Bitmap bitmap = bitmapDrawable.getBitmap();

            if (bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
    }

    /**
     * Runs only from the handler, after imageViews is complete.
     */
    private void setupPager(){
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                selector.setCurrentPage(position);

                // Logs the one-based position of the page within allImageIds. Example: list 4 on
                // its second page logs 7 + 1 = 8.
                AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.helpLabel, "", (long)(tutorialBaseIndex + position));
            }
        });

        viewPager.setCurrentItem(0);
    }

    /**
     * Hands out the views prebuilt in setupViews instead of inflating them, so each page view
     * exists once.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Matches because instantiateItem returns the view itself as the page key.
            return (arg0 == arg1);
        }
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(imageViews[position % imageViews.length], 0);
            // The count is imageIds.length and imageViews has the same length, so the modulo
            // leaves the position unchanged.
            return imageViews[position % imageViews.length] ;
        }
        @Override
        public void destroyItem(View container, int arg1, Object arg2) {
            ((ViewPager)container).removeView(imageViews[arg1 % imageIds.length]);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gallery_text_close:
                // The footer is shown again only when menu item 0 is selected.
                int selectedId = MenuManager.getInstance().getSelectedId();
                if (selectedId == 0) {
                    FooterView.instance.showFooter();
                }
                finish();
                break;
            case R.id.tut_next_arrow:
                // Both moves are bounded at the last index, so repeated taps on the last page do
                // nothing. The gallery is checked on its own, so it keeps step even if it drifts
                // from the pager.
                if (viewPager.getCurrentItem() < imageIds.length - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                if (gallery.getSelectedItemPosition() < imageIds.length - 1){
                    gallery.setSelection(gallery.getSelectedItemPosition() + 1);
                }
                break;
            case R.id.tut_prev_arrow:
                if (viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
                if (gallery.getSelectedItemPosition() > 0){
                    gallery.setSelection(gallery.getSelectedItemPosition() - 1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_tutorial_show);

        // Must come before setupViews, which reads imageIds.
        loadTutorialList();

        setupViews();
    }

    class PagerSetupHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1){
                setupPager();
            }
        }
    }

    PagerSetupHandler handler;

    @Override
    protected void onDestroy() {
        // The null test covers a destroy that happens before the worker thread has built the
        // array.
        for( int i=0;imageViews != null && i<imageViews.length;i++){
            recycleImage(imageViews[i]);
        }
        AnalyticsTracker.logScreenView(AnalyticsHub.instance.getScreenName());

        super.onDestroy();
    }
}
