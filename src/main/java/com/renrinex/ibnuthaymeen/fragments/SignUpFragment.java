/*
 * Sign-up form that binds the email, password and confirm-password fields and two buttons, then
 * forwards each click to the host LoginActivity, which performs the account creation or the Gmail
 * sign-in.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.LoginActivity;
import com.renrinex.ibnuthaymeen.utilities.Utilities;

public class SignUpFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    EditText emailEditText;
    EditText passwordEditText;
    EditText confirmPasswordEditText;
    Button signUpButton;
    View gmailButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because rootView is already set by onCreateView.
        emailEditText = (EditText) rootView.findViewById(R.id.email_edittext);
        passwordEditText = (EditText) rootView.findViewById(R.id.password_edittext);
        confirmPasswordEditText = (EditText) rootView.findViewById(R.id.confirm_password_edittext);
        signUpButton = (Button) rootView.findViewById(R.id.signup_button);
        signUpButton.setOnClickListener(this);
        gmailButton = rootView.findViewById(R.id.gmail_button);
        gmailButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The connectivity check runs before either action, so while offline both buttons only
        // show the toast.
        if(!Utilities.checkInternetConnection(getActivity())){
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }
        switch (v.getId()) {
            case R.id.gmail_button:
                ((LoginActivity)getActivity()).signInWithGmail();
                break;
            case R.id.signup_button:
                ((LoginActivity)getActivity()).createAccount(emailEditText, passwordEditText, confirmPasswordEditText);
                break;
        }
    }
}
