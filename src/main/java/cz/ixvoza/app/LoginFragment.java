package cz.ixvoza.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.gardenex.utils.Downloader;
import com.gardenex.utils.Formatters;
import com.gardenex.utils.Validators;

import cz.ixvoza.app.data.MopaApi;

/**
 * A login screen that offers login via phone number.
 */
public class LoginFragment extends BaseFragment
{

    private MopaApi mopaApi;

    /**
     * Root view of the fragment
     */
    private View fragmentView;

    // UI references.
    private TextView errorView;
    private View loginFormView;
    private View loadingView;
    private TextView phoneView;
    private TextView codeView;
    private View phoneFormView;
    private View codeFormView;

    private String msisdn;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before onCreateView; the form handlers and showPhoneForm use it.
        mopaApi = MopaApi.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        fragmentView = inflater.inflate(R.layout.fragment_login,container,false);

        errorView = (TextView) fragmentView.findViewById(R.id.loading_error);

        loginFormView = fragmentView.findViewById(R.id.login_form);
        phoneFormView = fragmentView.findViewById(R.id.phone_form);
        codeFormView = fragmentView.findViewById(R.id.code_form);
        loadingView = fragmentView.findViewById(R.id.loading_progress);

        phoneView = (TextView) fragmentView.findViewById(R.id.phone);
        codeView = (TextView) fragmentView.findViewById(R.id.code);

        // Set up the send code form.
        Button codeButton = (Button) fragmentView.findViewById(R.id.code_button);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                sendCode();
            }
        });

        // Set up the login form.
        Button loginButton = (Button) fragmentView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                sendLogin();
            }
        });

        hideError();
        // Passing reset as true pre-fills the last used number.
        showPhoneForm(true);

        return fragmentView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        // Only the first key-down of a press counts, so holding Back does not skip through forms.
        // Back in the code form returns to the phone form and keeps the typed number. Otherwise
        // false leaves Back to the host.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (codeFormView.getVisibility() == View.VISIBLE) { //pressed in code form
                showPhoneForm(false);
                handled = true;
            }
        }

        return handled;
    }


    /**
     * Attempts to send SMS code to server.
     */
    public void sendCode()
    {

        // Reset errors.
        hideError();
        phoneView.setError(null);

        // Store values at the time of the login attempt.
        String phoneNumber = phoneView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone number.
        msisdn = null;
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneView.setError(getString(R.string.error_insert_phone));
            focusView = phoneView;
            cancel = true;
        }
        else
        if (!Validators.validatePhonePersonalCz(phoneNumber)) {
            phoneView.setError(getString(R.string.error_invalid_phone));
            focusView = phoneView;
            cancel = true;
        }

        // This runs even after a validation error. A throw only replaces the error and cancels the
        // request.
        try {
            msisdn = Formatters.sanitizePhoneNumberAsMsisdn(phoneNumber, "cz");
        }
        catch (Exception e) {

            phoneView.setError(getString(R.string.error_invalid_phone));
            focusView = phoneView;
            cancel = true;
        }

        // Every path that sets cancel also sets focusView, so it is never null here.
        if (cancel) {
            // There was an error; don't attempt send code and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {
        // Phone for request is valid

            // Show a progress spinner, and send SMS code
            showLoading();

            mopaApi.loadSmsCode(msisdn, new Downloader.OnResponseListener() {

                @Override
                public boolean onReceive(String result, boolean loadedFromCache) {
                    return true;
                }

                @Override
                public void onSuccess(boolean loadedFromCache) {

                    // Passing reset as true empties the code field for the new SMS code.
                    showCodeForm(true);
                }

                @Override
                public void onError()
                {
                    showError(R.string.error_user_not_found);
                    // Passing reset as false keeps the number the user typed.
                    showPhoneForm(false);
                }
            });
        }
    }


    /**
     * Attempts to log in with the phone number and the SMS code from the form.
     * If the code is missing, the error is presented and no actual login
     * attempt is made.
     */
    public void sendLogin()
    {

        // Reset errors.
        hideError();
        codeView.setError(null);

        // Store values at the time of the login attempt.
        String sentCode = codeView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid sent code.
        if (TextUtils.isEmpty(sentCode)) {
            codeView.setError(getString(R.string.error_insert_code));
            focusView = codeView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {
        // Phone and code for login are valid

            // Hide keyboard
            InputMethodManager inputManager = (InputMethodManager)getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(codeView.getWindowToken(), 0);

            // Show a progress spinner, and attempt login.
            showLoading();

            // msisdn is the number from the sendCode that succeeded. The code form only appears
            // after that success.
            mopaApi.loadLogin(msisdn, sentCode, new Downloader.OnResponseListener() {

                @Override
                public boolean onReceive(String result, boolean loadedFromCache) {
                    return true;
                }

                // The spinner stays up. MainActivity replaces this fragment when it receives
                // API_LOGIN_OK.
                @Override
                public void onSuccess(boolean loadedFromCache) {
                }

                @Override
                public void onError()
                {
                    showError(R.string.error_wrong_code);
                    // Passing reset as false keeps the typed code for correction.
                    showCodeForm(false);
                }
            });
        }
    }

    public void hideError()
    {
        errorView.setVisibility(View.GONE);
    }

    public void showError(int messageResId)
    {
        errorView.setText(messageResId);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Setting the minimum height to 0 releases the height pinned by showLoading. With reset set,
     * the last used number is filled in without country code and with spaces removed.
     */
    public void showPhoneForm(boolean reset) {

        //hide everything opened previously and show phone form

        loginFormView.setMinimumHeight(0);
        loadingView.setVisibility(View.GONE);
        codeFormView.setVisibility(View.GONE);

        phoneFormView.setVisibility(View.VISIBLE);

        if (reset)
        {
            String msisdn = mopaApi.getLastUsedMsisdn();
            if (msisdn != null)
                phoneView.setText(Formatters.formatMsisdnWithoutCountryCode(msisdn).replace(" ", ""));
        }
    }

    public void showCodeForm(boolean reset) {

        //hide everything opened previously and show code form and focus

        loginFormView.setMinimumHeight(0);
        loadingView.setVisibility(View.GONE);
        phoneFormView.setVisibility(View.GONE);

        codeFormView.setVisibility(View.VISIBLE);

        if (reset)
            codeView.setText("");

        codeView.requestFocus();
    }


    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showLoading() {

        // Pins the form to its last measured height so hiding both forms does not collapse the
        // layout under the spinner. The height is 0 if the form was never laid out.
        int h = loginFormView.getMeasuredHeight();
        loginFormView.setMinimumHeight(h);

        phoneFormView.setVisibility(View.GONE);
        codeFormView.setVisibility(View.GONE);

        //show spinner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            // Fades the spinner in to 0.7 alpha over the system's long animation time. Older
            // versions show it at once at full opacity.
            int animTime = getResources().getInteger(android.R.integer.config_longAnimTime);

            loadingView.setAlpha(0);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.animate().setDuration(animTime).alpha(0.7f);
        }
        else
            loadingView.setVisibility(View.VISIBLE);
    }

}
