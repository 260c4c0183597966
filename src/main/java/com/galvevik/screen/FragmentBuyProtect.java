/*
 * Shows a screen with two tappable entries, one for cars and one for motorbikes, and each one
 * opens ActivityRegisterMerchant with a title, a page address to load and a load type.
 * onCreateView inflates the layout and sets up the toolbar, then binds through ButterKnife so that
 * taps on v_car and v_moto reach onClick. onClick picks the title and address for the tapped entry
 * and hands both to startActivityRegisterProtect, which builds and starts the intent.
 */
package com.galvevik.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galvevik.customview.ViewToolBar;

import vn.mpos.pvcombank.R;

public class FragmentBuyProtect extends BaseFragment {

    String tag = "FragmentBuyProtect";
    View v;

    ViewToolBar vToolbar;

    public FragmentBuyProtect() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_buy_protect, container, false);

        // The toolbar is built on the inflated view using the context inherited from BaseFragment,
        // so it has to come after the inflate call.
        vToolbar = new ViewToolBar(context, v);
        vToolbar.showTextTitle(getString(R.string.txt_buy_protect));
        vToolbar.showButtonBack(true);
        vToolbar.setBgColorToolbar(R.color.transparent);

        // Binding is what attaches the click listeners to v_car and v_moto; without it, taps on
        // either entry do nothing.
        ButterKnife.bind(this, v);

        return v;
    }

    @OnClick({R.id.v_car, R.id.v_moto})
    public void onClick(View v) {
        int id = v.getId();

        // Only the two bound ids reach this switch, and any other id would fall through with no
        // action.
        switch (id) {
            case R.id.v_car:
                String title = getString(R.string.txt_protect_car);
                String urlLoad = "https://protect.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-oto.htm";
                startActivityRegisterProtect(title, urlLoad);
                break;
            case R.id.v_moto:
                title = getString(R.string.txt_protect_moto);
                urlLoad = "https://protect.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-may.htm";
                startActivityRegisterProtect(title, urlLoad);
                break;
        }
    }

    /**
     * Both entries share this path and differ only in title and address, while typeLoad is 1 for
     * both. The extras go under fixed key names, so renaming a key changes what the started
     * activity receives under that name.
     */
    private void startActivityRegisterProtect(String title, String urlLoad) {

        Intent intent = new Intent(context, ActivityRegisterMerchant.class);
        intent.putExtra("title", title);
        intent.putExtra("urlLoad", urlLoad);
        intent.putExtra("typeLoad", 1);
        startActivity(intent);
    }
}
