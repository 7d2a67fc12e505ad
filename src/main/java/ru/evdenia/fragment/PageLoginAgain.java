/*
 * Runs a repeat sign-in form in which card number and password are both required. Tapping the
 * button hands the two texts to a LoginLoader from onCreateLoader and disables the button.
 * onResultReceive shows a toast and re-enables the button for each known error code, and for any
 * other code reports completion to the registered OnDoneListener. The owner can clear the form
 * with erase.
 */
package ru.evdenia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.evdenia.R;
import ru.evdenia.Transliterator;
import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.IncorrectCardNumberException;
import ru.evdenia.exception.NetworkRoutingException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.exception.UnregisteredCardException;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.loader.LoginLoader;

public class PageLoginAgain extends Fragment implements TextWatcher,
		FragmentLoaderManager.Callback<Message> {

	private EditText login, passwd;
	private Button authBtn;
	private OnDoneListener mDoneListener;
	private FragmentLoaderManager<Message> loaderManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_login_again, container, false);
		authBtn = (Button) root.findViewById(R.id.lpa_auth);
		login = (EditText) root.findViewById(R.id.lpa_login);
		passwd = (EditText) root.findViewById(R.id.lpa_passwd);
		login.addTextChangedListener(this);
		passwd.addTextChangedListener(this);
		loaderManager = new FragmentLoaderManager<Message>(this);
		authBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(authBtn.getWindowToken(), 0);
				loaderManager.run(true, FragmentLoaderManager.Flag.RUN_IF_NOT_EXIST);
				// The button stays disabled until a result arrives; only the error branches in
				// onResultReceive turn it back on.
				authBtn.setEnabled(false);
			}
		});
		return root;
	}

	@Override
	public void onDestroyView() {
		authBtn = null;
		login = null;
		passwd = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		loaderManager.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		loaderManager.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		loaderManager.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Enabled only when both fields hold text: login "1234" with an empty password leaves it
		// off.
		authBtn.setEnabled(login.getText().length() > 0 && passwd.getText().length() > 0);
	}

  @Override
  public void onResultReceive(Message data) {
    switch (data.what) {
      case CorruptedDataException.WHAT:
        Toast.makeText(getActivity(), R.string.unauthorized, Toast.LENGTH_SHORT).show();
        authBtn.setEnabled(true);
        break;
      case NoNetworkException.WHAT:
        Toast.makeText(getActivity(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
        authBtn.setEnabled(true);
        break;
      case IncorrectCardNumberException.WHAT:
        authBtn.setEnabled(true);
        // In English mode a bundled string is shown; otherwise the message object in data.obj is
        // shown as text. The next two codes work the same way.
        Toast.makeText(getActivity(), Transliterator.INSTANCE.isEn() ? getString(R.string.exception_incorrect_card_number) : (String) data.obj, Toast.LENGTH_SHORT).show();
        break;
      case UnregisteredCardException.WHAT:
        authBtn.setEnabled(true);
        Toast.makeText(getActivity(), Transliterator.INSTANCE.isEn() ? getString(R.string.exception_unregistered_card) : (String) data.obj, Toast.LENGTH_SHORT).show();
        break;
      case NetworkRoutingException.WHAT:
        authBtn.setEnabled(true);
        Toast.makeText(getActivity(), Transliterator.INSTANCE.isEn() ? getString(R.string.exception_network_routing_error) : (String) data.obj, Toast.LENGTH_SHORT).show();
        break;
      // Success leaves the button disabled; with no listener set, nothing further happens.
      default:
        if(mDoneListener != null)
          mDoneListener.onDone();
        break;
    }
  }

	@Override
	public FragmentLoader<Message> onCreateLoader(Bundle params) {
		// Reads both fields as they stand when the loader is made.
		return new LoginLoader(login.getText().toString(), passwd.getText().toString());
	}
	
	/**
	 * Only one listener is kept; setting another replaces it, and null stops completion reports.
	 */
	public void setOnDoneListener(OnDoneListener l){
		mDoneListener = l;		
	}
	
	/**
	 * Called on a successful sign-in; it carries no data about the login.
	 */
	public interface OnDoneListener{
		public void onDone();
	}

	/**
	 * Clearing the fields runs afterTextChanged, which disables the button again. Call only while
	 * the view exists, since onDestroyView sets the fields to null.
	 */
	public void erase() {
		login.setText("");
		passwd.setText("");
	}
}
