package com.zenlavex.example;

import android.app.Activity;
import android.os.Bundle;

import com.zenlavex.library.IAP;
import com.zenlavex.wrapper.CreativeWrapper;

/** The example host app's Activity: hands itself to CreativeWrapper and IAP, and forwards its lifecycle. */
public class HostActivity extends Activity {
    /** Intent extra: the public key for a verified set-up. */
    public static final String EXTRA_PUBLIC_KEY = "public_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CreativeWrapper.init(this);
        if (getIntent().hasExtra(EXTRA_PUBLIC_KEY)) IAP.init(this, getIntent().getStringExtra(EXTRA_PUBLIC_KEY));
        else IAP.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IAP.onResume();
    }

    @Override
    protected void onDestroy() {
        IAP.onDestroy();
        super.onDestroy();
    }
}
