/*
 * Runs the first sign-in screen: a card number, then a password only when the result code calls
 * for one. The sign-in button hands the field texts to a LoginLoader made in onCreateLoader, and
 * onResultReceive maps the returned Message code to an error toast, the password step, or
 * navigation. After a successful login, fuel-authorized users or those with saved fuel types go to
 * the splash screen and the rest go to petrol selection; the skip link checks only the saved
 * types. The host activity must be a FirstPrefsActivity.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.evdenia.R;
import ru.evdenia.Transliterator;
import ru.evdenia.activity.FirstPrefsActivity;
import ru.evdenia.bean.User;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.EmptyPassException;
import ru.evdenia.exception.IncorrectCardNumberException;
import ru.evdenia.exception.NetworkRoutingException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.exception.UnregisteredCardException;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.fragmentloader.FragmentLoaderManager;
import ru.evdenia.loader.LoginLoader;
import ru.evdenia.textcontains.ButtonBase;

public class PageLogin extends Fragment implements TextWatcher,
		FragmentLoaderManager.Callback<Message>, View.OnClickListener {

	private EditText login, passwd;
	private TextView textCancel;
	private TextView textYourCardNumber;
	private ButtonBase authBtn;
	private FragmentLoaderManager<Message> loaderManager;
	private LinearLayout yourCardTextLayout; 
	private User user;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_login, container, false);
		user = DatabaseManager.INSTANCE.getUser();
		authBtn = (ButtonBase) root.findViewById(R.id.lp_auth);
		login = (EditText) root.findViewById(R.id.lp_login);
		passwd = (EditText) root.findViewById(R.id.lp_passwd);
		textYourCardNumber = (TextView) root.findViewById(R.id.lp_textYourCardNumber);
		textCancel = (TextView) root.findViewById(R.id.lp_textCancel);
		yourCardTextLayout = (LinearLayout) root.findViewById(R.id.lp_yourCardTextLayout);

		login.addTextChangedListener(this);
		passwd.addTextChangedListener(this);
		root.findViewById(R.id.lp_skip).setOnClickListener(this);
		loaderManager = new FragmentLoaderManager<>(this);

		// Cancel undoes the password step: the banner is hidden, both fields are cleared and the
		// login field returns, so the next attempt starts from the card number.
		textCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yourCardTextLayout.setVisibility(View.INVISIBLE);
				textYourCardNumber.setText("");
				passwd.setVisibility(View.GONE);
				passwd.setText("");
				login.setText("");
				login.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passwd.getWindowToken(), 0);
			}
		});
		authBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(authBtn.getWindowToken(), 0);
				loaderManager.run(true, FragmentLoaderManager.Flag.RUN_IF_NOT_EXIST);
				// The button stays off while the request runs; onResultReceive turns it back on
				// for every outcome.
				authBtn.setEnabled(false);
			}
		});
		// Starting state before any typing. Here and in afterTextChanged only the login text
		// counts: login "1234" with an empty password enables the button.
		authBtn.setEnabled(login.length() > 0);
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
		authBtn.setEnabled(login.getText().length() > 0);
	}

	@Override
	public void onResultReceive(Message data) {
		authBtn.setEnabled(true);
		switch (data.what) {
		case CorruptedDataException.WHAT:
			Toast.makeText(getActivity(), R.string.unauthorized, Toast.LENGTH_SHORT).show();
			break;
		case NoNetworkException.WHAT:
			Toast.makeText(getActivity(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
			break;
      case IncorrectCardNumberException.WHAT:
          // For this and the next two codes, English mode shows a bundled string; otherwise the
          // message object carried in data.obj is shown as text.
          Toast.makeText(getActivity(), Transliterator.INSTANCE.isEn() ? getString(R.string.exception_incorrect_card_number) : (String) data.obj, Toast.LENGTH_SHORT).show();
          break;
		case UnregisteredCardException.WHAT:
			Toast.makeText(getActivity(), Transliterator.INSTANCE.isEn() ? getString(R.string.exception_unregistered_card) : (String) data.obj, Toast.LENGTH_SHORT).show();
			break;
		case NetworkRoutingException.WHAT:
			Toast.makeText(getActivity(), Transliterator.INSTANCE.isEn() ? getString(R.string.exception_network_routing_error) : (String) data.obj, Toast.LENGTH_SHORT).show();
			break;
    // This code switches to the password step: the typed card number is copied into the banner,
    // the login field is hidden and the password field shown, but the login text is kept, so the
    // next request sends both.
    case EmptyPassException.WHAT:
      textYourCardNumber.setText(login.getText());
      yourCardTextLayout.setVisibility(View.VISIBLE);
      login.setVisibility(View.GONE);
      passwd.setVisibility(View.VISIBLE);
      break;
		default:
			// Any other code counts as success; the user is read again so the choice below uses
			// what is stored when the result arrives.
			user = DatabaseManager.INSTANCE.getUser();
			User.AuthType authType = user.getType();
			if(user.getPetrolTypes() == null) {
				user.setPertrolType(new String());
			}
			// The null check above keeps equals from throwing. Example: types "Аи-95" lead to
			// splash even when not fuel-authorized, while types "" with another auth type lead to
			// petrol selection.
			if(authType == User.AuthType.FUEL_AUTHORIZED || !user.getPetrolTypes().equals("")) {
				((FirstPrefsActivity)getActivity()).goToSplashActivity();
				break;
			}
			else {
				((FirstPrefsActivity)getActivity()).goToPetrolSelect();
				break;
			}
		}
	}

	@Override
	public FragmentLoader<Message> onCreateLoader(Bundle params) {
		// Reads both fields as they stand when the loader is made.
		return new LoginLoader(login.getText().toString(), passwd.getText().toString());
	}

	@Override
	public void onClick(View v) {
		// Handles the skip link only: it leaves without sending any login request and picks the
		// next screen from the user read in onCreateView.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(authBtn.getWindowToken(), 0);
		if(user.getPetrolTypes() == null) {
			user.setPertrolType(new String());
		}

		if(user.getPetrolTypes().equals("")) {
			((FirstPrefsActivity)getActivity()).goToPetrolSelect();
		} else {
			((FirstPrefsActivity)getActivity()).goToSplashActivity();
		}
	}
}
