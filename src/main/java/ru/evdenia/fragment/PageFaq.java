/*
 * Shows a swipeable FAQ of six inflated pages with a depth transition and a circle indicator.
 * Swiping past the last page asks whether to leave; answering yes presses back and sets the
 * "faqWasRead" preference to false, as the hardware back key also does. The alertDialog field
 * keeps a second dialog from opening and is cleared on cancel and in onStop. When the fragment is
 * destroyed, a FirstRunDialog is shown if the "firstRun" preference is true, which is also its
 * default.
 */
package ru.evdenia.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import ru.evdenia.R;
import ru.evdenia.adapter.FaqPagerAdapter;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.viewpager.DepthPageTransformer;
import ru.evdenia.viewpager.SwipeOutViewPager;

public class PageFaq extends Fragment {

    /**
     * Holds the dialog while it is open; while it is non-null, no new dialog is built.
     */
    private AlertDialog alertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.page_faq_act, container, false);

        // The order pages are added here is the order they are swiped through.
        List<View> pages = new ArrayList<View>();
        View page;
        page = inflater.inflate(R.layout.page_faq_01, null);
        pages.add(page);
        page = inflater.inflate(R.layout.page_faq_02_1, null);
        pages.add(page);
        page = inflater.inflate(R.layout.page_faq_02_2, null);
        pages.add(page);
        page = inflater.inflate(R.layout.page_faq_03, null);
        pages.add(page);
        page = inflater.inflate(R.layout.page_faq_04, null);
        pages.add(page);
        page = inflater.inflate(R.layout.page_faq_05, null);
        pages.add(page);

        FaqPagerAdapter pagerAdapter = new FaqPagerAdapter(pages);
        SwipeOutViewPager viewPager = (SwipeOutViewPager) root
                .findViewById(R.id.faq_viewpager);
        // True asks ViewPager to draw pages in reverse order while the transformer runs.
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        viewPager.setOnSwipeOutListener(new SwipeOutViewPager.OnSwipeOutListener() {
            public void onSwipeOutAtStart() {
            }

            public void onSwipeOutAtEnd() {

                // Only one leave-confirmation dialog can exist at a time.
                if (alertDialog == null) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Leaving happens before the preference write; both run on the
                                    // yes answer.
                                    getActivity().onBackPressed();
                                    PrefManager.INSTANCE.setBool("faqWasRead", false);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancelling fires the cancel listener, which clears
                                    // alertDialog; the yes path does not, so the field stays set
                                    // until onStop.
                                    dialog.cancel();
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            alertDialog = null;
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setMessage(getString(R.string.faq_alert))
                            .setPositiveButton(getString(R.string.alert_yes),
                                    dialogClickListener)
                            .setNegativeButton(getString(R.string.alert_no),
                                    dialogClickListener);

                    alertDialog = builder.create();
                    alertDialog.setOnCancelListener(dialogCancelListener);
                    alertDialog.show();
                }
            }
        });

        CirclePageIndicator mIndicator = (CirclePageIndicator) root
                .findViewById(R.id.faq_page_indicator);
        mIndicator.setViewPager(viewPager);

        // The root must be focusable in touch mode to receive the key events handled below.
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    PrefManager.INSTANCE.setBool("faqWasRead", false);
                }
                // Returning false leaves the back key to normal handling, so navigation still
                // happens after the preference write.
                return false;
            }
        });

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from the preference read or from showing the dialog is printed rather
            // than thrown out of onDestroy.
            if (PrefManager.INSTANCE.getBool("firstRun", true)) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                FirstRunDialog.newInstance().show(ft, "dialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the reference lets a later swipe-out build a fresh dialog.
        alertDialog = null;
    }
}
