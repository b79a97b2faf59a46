/*
 * Login screen that forwards every click to the host LoginActivity: email and password sign-in,
 * showing sign-up, Gmail sign-in, and the forgotten-password dialog. onActivityCreated finds the
 * views, underlines the link-like texts and sets this fragment as their shared click listener.
 * Each click checks the internet connection first and shows a toast instead of acting when
 * offline.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.LoginActivity;
import com.renrinex.ibnuthaymeen.utilities.Utilities;

public class LoginFragment extends Fragment implements View.OnClickListener{

    private View rootView;
    EditText emailEditText;
    EditText passwordEditText;
    Button signinButton;
    ViewGroup showSignUp;
    View gmailButton;
    TextView forgetPasswordTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        emailEditText = (EditText) rootView.findViewById(R.id.email_edittext);
        passwordEditText = (EditText) rootView.findViewById(R.id.password_edittext);
        signinButton = rootView.findViewById(R.id.sigin_button);
        // All four clickable views share this fragment as their listener; onClick tells them apart
        // by view id.
        signinButton.setOnClickListener(this);
        // The group is clickable as a whole; its first two children must be TextViews, because
        // they are cast and underlined.
        showSignUp = rootView.findViewById(R.id.show_sign_up);
        showSignUp.setOnClickListener(this);
        ((TextView) showSignUp.getChildAt(0)).setPaintFlags(
                ((TextView) showSignUp.getChildAt(0)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ((TextView) showSignUp.getChildAt(1)).setPaintFlags(
                ((TextView) showSignUp.getChildAt(1)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        gmailButton = rootView.findViewById(R.id.gmail_button);
        gmailButton.setOnClickListener(this);
        forgetPasswordTextView = (TextView) rootView.findViewById(R.id.forget_password_textview);
        forgetPasswordTextView.setOnClickListener(this);
        forgetPasswordTextView.setPaintFlags(forgetPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onClick(View v) {
        // The connection is checked before any action, so even opening sign-up or the password
        // dialog needs to be online.
        if(!Utilities.checkInternetConnection(getActivity())){
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }else {
            // The host is cast to LoginActivity in each case, so this fragment only works inside
            // that activity; ids not listed do nothing.
            switch (v.getId()) {
                case R.id.sigin_button:
                    ((LoginActivity) getActivity()).signIn(emailEditText, passwordEditText);
                    break;
                case R.id.show_sign_up:
                    ((LoginActivity) getActivity()).showSignUp();
                    break;
                case R.id.gmail_button:
                    ((LoginActivity) getActivity()).signInWithGmail();
                    break;
                case R.id.forget_password_textview:
                    ((LoginActivity) getActivity()).showForgetPasswordDialog();
                    break;
            }
        }
    }
}
