/*
 * Runs an intro slideshow whose slides come from an injected PageProvider, or from an empty
 * fallback when none is injected. The pager adapter reads the page count and fragments from that
 * provider, a tab strip serves as the page indicator, and one button either moves to the next page
 * or, on the last page, finishes the intro. Selecting a page updates the button text, the toolbar
 * title and the page index that is kept across recreation. Finishing stores a completion flag,
 * starts the app services and opens NavActivity.
 */
package de.valrovik.lib.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import de.valrovik.lib.R;
import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.PageProvider;

public class IntroActivity extends BaseActivity {



    /**
     * Reads everything from the outer pages field, so pages must be non-null before the adapter is
     * attached.
     */
    class SlideAdapter extends FragmentStateAdapter {



        public SlideAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return pages.getFragment(position);

        }

        @Override
        public int getItemCount() {
            return pages.getCount();
        }
    }

    /**
     * A count of zero gives the pager no pages at all.
     */
    class FallbackPages implements PageProvider {


        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public int getTitle(int position) {
            return -1;
        }

        @Override
        public Fragment getFragment(int position) {
            return new Fragment();
        }
    }


    private Button nextButton;
    /**
     * Index of the selected page, restored from the "page" key in onCreate and written back in
     * onSaveInstanceState.
     */
    private int currentPage;

    private SlideAdapter pagerAdapter;

    @Nullable
    PageProvider pages;
    private ViewPager2 pager;

    /**
     * Stores value for Intro was completed.<br>
     * Changing package name or clearing app data invalidates this.
     */
    private void finishIntro() {
        getSharedPreferences(getPackageName(), MODE_PRIVATE)
                .edit()
                .putBoolean(getString(R.string.keyIntroDone), true)
                .apply();

        // The services are started first, and the database is opened before settings are applied
        // and the database is synced.
        AppServices services = getAppServices();
        services.startServices();
        services.getDatabase().open();
        services.getSettings().apply();
        services.getDatabase().sync();

        // Finishing before starting NavActivity keeps the intro out of the back stack.
        finish();
        startActivity(new Intent(this, NavActivity.class));
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Injection has to run before the null check below, because it is what fills pages.
        ComponentRegistry.getAppHandler().injectIntroActivity(this);

        if(pages == null){
            //fallback if not injected
            pages = new FallbackPages();
        }

        if(savedInstanceState != null){
            this.currentPage = savedInstanceState.getInt("page");
        }

        setContentView(R.layout.activity_intro);
        setSupportActionBar(findViewById(R.id.toolbar));

        int titleRes = pages.getTitle(0);
        // Only a positive resource id sets the title; the fallback's -1 leaves the toolbar's
        // default title.
        if(titleRes > 0){
            getSupportActionBar().setTitle(titleRes);
        }

        this.pager = findViewById(R.id.pagerIntroSlider);
        this.nextButton = findViewById(R.id.button);
        TabLayout tabIndicator = findViewById(R.id.tabs);

        pagerAdapter = new SlideAdapter(this);
        pager.setAdapter(pagerAdapter);

        // tabs stay empty, they only serve as page indicator
        new TabLayoutMediator(tabIndicator, pager, (tab, position) -> {}).attach();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //If not the last page yet...
                if(pager.getCurrentItem() < pagerAdapter.getItemCount()-1){
                    // With 3 pages, a tap on index 1 moves to index 2, and a tap on index 2
                    // (count-1) finishes the intro. With 0 pages, 0 < -1 is false, so the first
                    // tap finishes.
                    pager.setCurrentItem(pager.getCurrentItem()+1);
                }
                else{
                    finishIntro();
                }
            }
        });

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                //change button text
                if(position == pagerAdapter.getItemCount() -1){
                    // The last page shows OK instead of next, which matches the button finishing
                    // there.
                    nextButton.setText(android.R.string.ok);
                }
                else{
                    nextButton.setText(R.string.next);
                }

                int titleRes = pages.getTitle(position);
                getSupportActionBar().setTitle(titleRes);
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
        // The callback is registered before this jump, so moving to the restored page updates the
        // button, the title and currentPage.
        pager.setCurrentItem(currentPage);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only the page index, under the same key that onCreate reads back.
        outState.putInt("page", currentPage);
    }
}
