/*
 * Shows a full-screen, frameless guide dialog whose pages are the children of a ViewFlipper, paged
 * with next and previous buttons or a horizontal fling. onCreateView reads the dialog type from
 * the arguments, sets a guide flag through DataStoreApp and binds the views. It then collects an
 * image view and two description views from every page after the first and fills them with strings
 * and with images chosen by device language. showNext and showPrevious move one page with a slide
 * animation and keep the buttons in step, hiding previous on the first page and next on the last.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galvevik.common.DataStoreApp;
import com.ixlero.core.MyProgressDialog;

import java.util.Locale;

import vn.mpos.pvcombank.R;

public class FragmentHelp extends DialogFragment {

    private View view;

    /**
     * Assigned in onAttach, and null before the dialog is attached.
     */
    Context context;
    DataStoreApp dataApp;

    String language;
    protected ViewFlipper mViewFlipperGuide;
    private ImageView[] arrImageViewCenter;
    private TextView[] arrTextViewDes_A, arrTextViewDes_B;

    /**
     * Created along with the fragment. It receives every touch from the flipper's listener and
     * reports flings to SwipeGestureDetector.
     */
    private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());
    /**
     * A fling turns the page only if the finger travels more than 120 pixels horizontally and the
     * horizontal speed is above 200 pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    @BindView(R.id.btn_next)
    protected ImageView btnNext;
    @BindView(R.id.btn_pre)
    protected ImageView btnPre;
    @BindView(R.id.tv_welcome)
    TextView tvWelcome;
    @BindView(R.id.tv_new_version)
    TextView tvNewVersion;
    @BindView(R.id.tv_faster)
    TextView tvFaster;
    @BindView(R.id.tv_stability)
    TextView tvStability;
    @BindView(R.id.tv_utilities)
    TextView tvUtilities;

    MyProgressDialog myProgressDialog;

    /**
     * Stays TYPE_PAYMENT when the fragment is created without arguments.
     */
    int typeDialog = TYPE_PAYMENT;

    public static final int TYPE_PAYMENT = 1;
    public static final int TYPE_SERVICE = 2;

    public static FragmentHelp newInstance(int typeDialog) {
        FragmentHelp fragment = new FragmentHelp();
        Bundle bundle = new Bundle();
        bundle.putInt("typeDialog", typeDialog);
        fragment.setArguments(bundle);
        return fragment;
    }

    public FragmentHelp() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless style with a translucent theme, together with the match-parent window size
        // set in onCreateDialog, makes the guide cover the whole screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window animation style is set on the dialog's window before it is shown, so it
        // applies to the dialog's appearance and dismissal.
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setLayout(width, height);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_help, container);

        Bundle bundle = getArguments();

        // A missing bundle keeps the default type, while a bundle without the key yields 0.
        if (bundle != null) {
            typeDialog = bundle.getInt("typeDialog");
        }

        dataApp = new DataStoreApp(context);
        dataApp.createShowUserGuide(true);

        language = Locale.getDefault().getLanguage();

        myProgressDialog = new MyProgressDialog(context);

        initView();

        // The arrays are sized by page count, but the loop skips page 0, so index 0 stays null and
        // initDataGuide never reads it.
        int count = mViewFlipperGuide.getChildCount();
        arrImageViewCenter = new ImageView[count];
        arrTextViewDes_A = new TextView[count];
        arrTextViewDes_B = new TextView[count];

        for (int i = 0; i < count; i++) {
            if (i != 0) {
                arrImageViewCenter[i] = mViewFlipperGuide.getChildAt(i).findViewById(R.id.iv_mobile_center);
                arrTextViewDes_A[i] = mViewFlipperGuide.getChildAt(i).findViewById(R.id.tv_des_a);
                arrTextViewDes_B[i] = mViewFlipperGuide.getChildAt(i).findViewById(R.id.tv_des_b);
            }
        }

        // initDataGuide indexes 1 through 7 directly, so the flipper needs at least eight pages,
        // or it throws ArrayIndexOutOfBoundsException.
        initDataGuide();

        return view;
    }

    private void initView() {
        ButterKnife.bind(this, view);

        // The flipper starts on its first page, so there is nothing to go back to yet.
        btnPre.setVisibility(View.GONE);

        //global touch listener to listen to swipes when the views aren't clickable
        mViewFlipperGuide.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true claims the whole touch sequence, from down to up, so the detector
                // sees the full gesture it needs to recognise a fling.
                detector.onTouchEvent(event);
                return true;
            }
        });
    }

    @OnClick({R.id.btn_next, R.id.btn_pre, R.id.btn_cancel})
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            case R.id.btn_next:
                showNext();
                break;
            case R.id.btn_pre:
                showPrevious();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    showNext();

                    return true;
                }
                // left to right swipe
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    showPrevious();

                    return true;
                }
            } catch (Exception e) {
                // Any exception while reading the events is only printed, and the fling is then
                // reported as not handled.
                e.printStackTrace();
            }
            return false;
        }
    }

    // view flipper effect
    private void showNext() {
        // Does nothing on the last page. With eight pages, index 7 is the last, so next is ignored
        // there, and a move from 6 to 7 hides the next button.
        if (mViewFlipperGuide.getDisplayedChild() != mViewFlipperGuide.getChildCount() - 1) {
            mViewFlipperGuide.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.left_in));
            mViewFlipperGuide.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.left_out));
            mViewFlipperGuide.showNext();

            if (mViewFlipperGuide.getDisplayedChild() == mViewFlipperGuide.getChildCount() - 1) {
                btnNext.setVisibility(View.GONE);
            }

            // After any forward move the current page is past index 0, so previous is always
            // shown.
            btnPre.setVisibility(View.VISIBLE);
        }
    }

    private void showPrevious() {
        // The mirror of showNext. Moving back to index 0 hides previous, and next is shown again
        // because the current page is no longer the last.
        if (mViewFlipperGuide.getDisplayedChild() != 0) {
            mViewFlipperGuide.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.right_in));
            mViewFlipperGuide.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.right_out));
            mViewFlipperGuide.showPrevious();

            if (mViewFlipperGuide.getDisplayedChild() == 0) {
                btnPre.setVisibility(View.GONE);
            }

            btnNext.setVisibility(View.VISIBLE);
        }
    }

    private void initDataGuide() {

        tvWelcome.setText(getString(R.string.txt_intro_hello));
        tvNewVersion.setText(getString(R.string.txt_intro_new_version));
        tvFaster.setText(getString(R.string.txt_intro_faster));
        tvStability.setText(getString(R.string.txt_intro_stability));
        tvUtilities.setText(getString(R.string.txt_intro_many_utilities));

        arrTextViewDes_A[1].setText(Html.fromHtml(getString(R.string.txt_intro_scene_2a)));
        arrTextViewDes_B[1].setText(Html.fromHtml(getString(R.string.txt_intro_scene_2b)));
        arrTextViewDes_A[2].setText(Html.fromHtml(getString(R.string.txt_intro_scene_3a)));
        arrTextViewDes_B[2].setText(Html.fromHtml(getString(R.string.txt_intro_scene_3b)));
        arrTextViewDes_A[3].setText(Html.fromHtml(getString(R.string.txt_intro_scene_4a)));
        arrTextViewDes_B[3].setText(Html.fromHtml(getString(R.string.txt_intro_scene_4b)));
        arrTextViewDes_A[4].setText(Html.fromHtml(getString(R.string.txt_intro_scene_5a)));
        arrTextViewDes_B[4].setText(Html.fromHtml(getString(R.string.txt_intro_scene_5b)));
        arrTextViewDes_A[5].setText(Html.fromHtml(getString(R.string.txt_intro_scene_6a)));
        arrTextViewDes_B[5].setText(Html.fromHtml(getString(R.string.txt_intro_scene_6b)));
        arrTextViewDes_A[6].setText(Html.fromHtml(getString(R.string.txt_intro_scene_7a)));
        arrTextViewDes_B[6].setText(Html.fromHtml(getString(R.string.txt_intro_scene_7b)));
        arrTextViewDes_A[7].setText(Html.fromHtml(getString(R.string.txt_intro_scene_8a)));
        arrTextViewDes_B[7].setText(Html.fromHtml(getString(R.string.txt_intro_scene_8b)));

        // Only a device language of "vi" selects the first image set, and every other language
        // gets the _en images. The texts above follow the app's normal resource localization.
        if (checkCurrentLanguageDevice().equalsIgnoreCase("vi")) {
            arrImageViewCenter[1].setImageResource(R.drawable.intro_scene_2_mobile);
            arrImageViewCenter[2].setImageResource(R.drawable.intro_scene_3_mobile);
            arrImageViewCenter[3].setImageResource(R.drawable.intro_scene_4_mobile);
            arrImageViewCenter[4].setImageResource(R.drawable.intro_scene_5_mobile);
            arrImageViewCenter[5].setImageResource(R.drawable.intro_scene_6_mobile);
            arrImageViewCenter[6].setImageResource(R.drawable.intro_scene_7_mobile);
            arrImageViewCenter[7].setImageResource(R.drawable.intro_scene_8_mobile);
        } else {
            arrImageViewCenter[1].setImageResource(R.drawable.intro_scene_2_mobile_en);
            arrImageViewCenter[2].setImageResource(R.drawable.intro_scene_3_mobile_en);
            arrImageViewCenter[3].setImageResource(R.drawable.intro_scene_4_mobile_en);
            arrImageViewCenter[4].setImageResource(R.drawable.intro_scene_5_mobile_en);
            arrImageViewCenter[5].setImageResource(R.drawable.intro_scene_6_mobile_en);
            arrImageViewCenter[6].setImageResource(R.drawable.intro_scene_7_mobile_en);
            arrImageViewCenter[7].setImageResource(R.drawable.intro_scene_8_mobile_en);
        }
    }

    /**
     * Reads the default locale on each call, rather than using the language field stored in
     * onCreateView.
     */
    private String checkCurrentLanguageDevice() {
        return Locale.getDefault().getLanguage();
    }
}
