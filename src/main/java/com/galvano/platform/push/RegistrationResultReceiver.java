package com.galvano.platform.push;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries a registration result (the code and the bundle with registration_id) from the
 * registration service, or the ADM registration broadcast, back to the receiver set on it.
 */
public class RegistrationResultReceiver extends ResultReceiver {
    /** The intent extra under which the registration service finds this receiver. */
    public static final String TAG = "[RegistrationResultReceiver] ";

    public interface IRegistrationReceiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private IRegistrationReceiver _receiver;

    /**
     * onReceiveResult runs through this handler; with null it runs on no fixed thread.
     */
    public RegistrationResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(IRegistrationReceiver receiver) {
        _receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A result that arrives before setReceiver, or after it is cleared, is lost.
        if (_receiver != null) {
            _receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
