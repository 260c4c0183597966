/*
 * Collects a handwritten signature for a payment and hands it to the caller as a Base64 PNG.
 * newInstance rejects a null DataPay and stores it in the arguments. onCreateView reads the card
 * label, amount, PAN and holder name from it, and initView shows them with the title and any color
 * overrides. Touching the signature view sets isSignature, and Clear resets it. Continue checks
 * that flag before rendering the view to a bitmap, scaling it to 400x200, compressing and encoding
 * it, and passing it to callback.sendSignature. The title and color setters must be called before
 * the view is created, because initView reads them.
 */
package com.ps.mpos.lib.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.model.DataPay;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.Utils;

import java.io.ByteArrayOutputStream;

/**
 * dialog signature utilize 1 view to sign & show information
 */
public class DialogSignature extends DialogFragment {
    String tag = "DialogSignature";
    Context context;
    protected SignatureView signature;

    ItfHandlerActionSignature callback;
    protected TextView tvAmount, tvAppLabelPan, tvHolderName, tvTitle;
    protected View vInfo;
    String applicationLabel, amountPay, pan, holderName;
    DataPay dataPay;
    /**
     * Set true by any touch on the signature view and false by Clear; attemptSendSignature only
     * proceeds when it is true.
     */
    public boolean isSignature;

    public DialogSignature() {
    }

    /**
     * These are handed to getResources().getColor, so they are color resource ids; 0, the default,
     * keeps the layout's own color because only values above 0 are applied.
     */
    private int TITLE_BG_COLOR = 0;
    private int TITLE_TEXT_COLOR = 0;
    private int INFO_BG_COLOR = 0;
    private int INFO_TEXT_COLOR = 0;
    private int CONTINUE_BG_ICON = 0;

    public void setTITLE_BG_COLOR(int TITLE_BG_COLOR) {
        this.TITLE_BG_COLOR = TITLE_BG_COLOR;
    }

    public void setTITLE_TEXT_COLOR(int TITLE_TEXT_COLOR) {
        this.TITLE_TEXT_COLOR = TITLE_TEXT_COLOR;
    }

    public void setINFO_BG_COLOR(int INFO_BG_COLOR) {
        this.INFO_BG_COLOR = INFO_BG_COLOR;
    }

    public void setINFO_TEXT_COLOR(int INFO_TEXT_COLOR) {
        this.INFO_TEXT_COLOR = INFO_TEXT_COLOR;
    }

    public void setCONTINUE_BG_ICON(int CONTINUE_BG_ICON) {
        this.CONTINUE_BG_ICON = CONTINUE_BG_ICON;
    }

    /**
     * When left empty, initView shows the shop name from PrefLibTV instead.
     */
    String title = "";

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Fails fast on null; the DataPay is stored under "mp.it.DATA_PAY_MP", the key onCreateView
     * reads.
     */
    public static DialogSignature newInstance(DataPay dataPay)
            throws NullPointerException {
        if (dataPay == null)
            throw new NullPointerException("DataPay must not null");

        Bundle args = new Bundle();
        args.putSerializable("mp.it.DATA_PAY_MP", dataPay);

        DialogSignature f = new DialogSignature();
        f.setArguments(args);

        return f;
    }

    public void setCallback(ItfHandlerActionSignature callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_FRAME;
        int theme = android.R.style.Theme_Translucent;
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts from the default dialog with the theme from onCreate, then removes the title and
        // stretches the window to fill the screen.
        Dialog d = super.onCreateDialog(savedInstanceState);

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_signature, container);

        Bundle bundle = getArguments();
        // initView runs only when arguments exist; otherwise no texts or listeners are set. A null
        // DataPay in the bundle leaves the four text fields null.
        if (bundle != null) {
            dataPay = (DataPay) bundle.getSerializable("mp.it.DATA_PAY_MP");

            if (dataPay != null) {
                applicationLabel = dataPay.getLabel();
                amountPay = dataPay.getAmount();
                pan = dataPay.getPan();
                holderName = dataPay.getName();
            }

            initView(view);
        }
        return view;
    }

    void initView(View viewRoot) {
        // screen main
        signature = viewRoot.findViewById(R.id.signatureView1);

        vInfo = viewRoot.findViewById(R.id.v_info);
        tvTitle = viewRoot.findViewById(R.id.tv_title);
        tvTitle.setText(TextUtils.isEmpty(title) ? PrefLibTV.getShopName(context) : title);


        tvAmount = viewRoot.findViewById(R.id.amount);
        tvHolderName = viewRoot.findViewById(R.id.tv_holder_name);
        tvAppLabelPan = viewRoot.findViewById(R.id.tv_applicationlabel_pan);

        // Must follow the findViewById calls above, since it styles tvTitle, vInfo and the three
        // info text views.
        initViewCustomStyle();


        // The amount is formatted by Utils.zenMoney and given a fixed " VND" suffix.
        tvAmount.setText(Utils.zenMoney(amountPay) + " VND");
        tvAppLabelPan.setText(applicationLabel + "\n" + pan);
        tvHolderName.setText(holderName);

        // Returning false lets the event continue to the SignatureView's own touch handling, so
        // drawing still works while the flag is set.
        signature.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSignature = true;
                return false;
            }
        });

        viewRoot.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature.clearSig();
                isSignature = false;
            }
        });

        viewRoot.findViewById(R.id.v_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSendSignature();
            }
        });

    }

    public void initViewCustomStyle() {

        // set background title view
        if (TITLE_BG_COLOR > 0) {
            tvTitle.setBackgroundColor(getResources().getColor(TITLE_BG_COLOR));
        }

        // set text color title view
        if (TITLE_TEXT_COLOR > 0) {
            tvTitle.setTextColor(getResources().getColor(TITLE_TEXT_COLOR));
        }

        // set background info view
        if (INFO_BG_COLOR > 0) {
            vInfo.setBackgroundColor(getResources().getColor(INFO_BG_COLOR));
        }

        // set text color info view
        if (INFO_TEXT_COLOR > 0) {
            tvAmount.setTextColor(getResources().getColor(INFO_TEXT_COLOR));
            tvAppLabelPan.setTextColor(getResources().getColor(INFO_TEXT_COLOR));
            tvHolderName.setTextColor(getResources().getColor(INFO_TEXT_COLOR));
        }
    }

    void attemptSendSignature() {

        // With nothing drawn since the last Clear, only a toast is shown and the callback is not
        // called.
        if (isSignature) {
            processImageSign(1);
        } else {
            Toast.makeText(context, this.getString(R.string.PAYMENT_VERIFY_SIGNATURE_MSG), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * typeSign is passed to the callback unchanged; the only caller here passes 1.
     */
    private void processImageSign(int typeSign) {
        // If any step below throws, the error is logged and the callback still receives this
        // initial value.
        String encodedImage = "";
        appendLog("- Process Image signature");
        try {
            Utils.LOGI(tag, "size img:w=" + signature.getWidth() + " h=" + signature.getHeight());
            // The bitmap matches the view's current size; a zero width or height makes
            // createBitmap throw, which the catch handles.
            Bitmap bitmap = Bitmap.createBitmap(signature.getWidth(),
                    signature.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            signature.draw(canvas);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Utils.LOGI(tag, "before resize:w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
            // The output is always 400x200 whatever the view's shape. A 1080x540 view keeps its
            // 2:1 ratio, while a 1080x800 view is squeezed vertically.
            bitmap = Bitmap.createScaledBitmap(bitmap, 400, 200, true);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            Utils.LOGI(tag, "after resize:w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            Utils.LOGI(tag, "size byte image:" + byteArray.length);
            // Base64.DEFAULT inserts line breaks in the output, so the string is about four thirds
            // of the byte length plus newlines.
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
            Utils.LOGI(tag, "size encodedImage:" + encodedImage.length());
        } catch (Exception e) {
            appendLog(" **error signature:" + e.getMessage());
            e.printStackTrace();
        }

        if (callback != null) {
            callback.sendSignature(encodedImage, typeSign);
        }

    }

    /**
     * Logging goes only through the callback; with no callback set, messages are dropped.
     */
    void appendLog(String log) {
        if (callback != null) {
            callback.appendLog(log);
        }
    }

    public interface ItfHandlerActionSignature {
        public void sendSignature(String encodedImage, int type);

        public void appendLog(String txtLog);
    }
}
