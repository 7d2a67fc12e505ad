/*
 * Collects a problem report about a station or the app and posts it as a form to the feedback
 * address from UrlManager. The arguments can carry a station bean and a report type. The type
 * fills the subject label and decides whether the free-text "other" field is shown. Pressing Enter
 * in the comment field runs validateAndSend, which checks the three inputs and, if they pass and
 * no send is running, starts SenderFeedback. The entered contact is kept in PrefManager under
 * "feedBackEmail" on send and on back, so the field is refilled next time.
 */
package ru.evdenia.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import ru.evdenia.R;
import ru.evdenia.bean.FavoriteBean;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.manager.PrefManager;
import ru.evdenia.manager.UrlManager;

public class PageSendReport extends Fragment implements View.OnClickListener, OnBackPressHandle {

    /**
     * Subject label. Its text is sent as the report type and is compared against the "other"
     * string in SenderFeedback.
     */
    private TextView mType;
    private EditText mOtherText;
    private EditText mEmailText;
    private EditText mComment;
    /**
     * Station the report is about, read from the "AZSBean" argument. It stays null when that
     * argument is absent, so the body then has no station block and pointId is sent empty.
     */
    private FavoriteBean mBean = null;
    /**
     * Visible only while SenderFeedback runs. validateAndSend treats its GONE state as the sign
     * that no send is in progress.
     */
    private FrameLayout progressFrame;
    /**
     * Last validation toast, kept so the next one can cancel it instead of queuing behind it.
     */
    private Toast validationAlert;

    public static PageSendReport getInstance() {
        return new PageSendReport();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() returns null when no Bundle was set, so this page must be created with
        // arguments even if they hold neither key.
        if (getArguments().containsKey("AZSBean")) {
            mBean = (FavoriteBean) getArguments().getSerializable("AZSBean");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_send_report, container, false);
        mType = (TextView) root.findViewById(R.id.desription);
        mOtherText = (EditText) root.findViewById(R.id.textOther);
        mEmailText = (EditText) root.findViewById(R.id.textEmail);
        mComment = (EditText) root.findViewById(R.id.textComment);
        // The type is a view id of one of the report-type choices; setType maps it to a subject
        // label.
        if (getArguments().containsKey("type")) {
            setType(getArguments().getInt("type"));
        }
        // Prefills the contact saved by the last send or back press; it is empty on first use.
        mEmailText.setText(PrefManager.INSTANCE.getString("feedBackEmail", ""));

        progressFrame = (FrameLayout) root.findViewById(R.id.psr_progressbar);

        RelativeLayout type_report = (RelativeLayout) root.findViewById(R.id.type_error);
        // Tapping the type row opens the type picker through onClick.
        type_report.setOnClickListener(this);

        mComment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Enter and D-pad center are consumed on key-down even when the
                            // comment is empty, which then sends nothing; every other key falls
                            // through to the EditText.
                            if (!mComment.getText().toString().equals("")) {
                                validateAndSend();
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        return root;
    }

    /**
     * All three checks run even after one fails, so the toast lists every problem. Each failure
     * also marks its field with the warning drawable and requests focus, so the last failing field
     * ends up focused.
     */
    private void validateAndSend(){
        boolean isOk = true;
        StringBuilder alertBuilder = new StringBuilder();

        // The other-text field counts only while it is visible, that is for the "other" type. A
        // hidden field passes and loses any warning background.
        if (mOtherText.getVisibility()==View.VISIBLE&&mOtherText.getText().toString().length()>0){
            mOtherText.setBackgroundColor(this.getActivity().getResources().getColor(android.R.color.transparent));
        } else if (mOtherText.getVisibility()!=View.VISIBLE){
            mOtherText.setBackgroundColor(this.getActivity().getResources().getColor(android.R.color.transparent));
        } else {
            alertBuilder.append(getString(R.string.incorrect_title));
            alertBuilder.append("\n");
            mOtherText.requestFocus();
            mOtherText.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.edit_text_warning));
            isOk=false;
        }

        Pattern pattern = Pattern.compile("^(\\S+)@([a-z0-9-]+)(\\.)([a-z]{2,4})(\\.?)([a-z]*)$");
        Matcher matcherEm = pattern.matcher(mEmailText.getText().toString());
        Pattern patternPh = Pattern.compile("^((8|\\+7)[\\- ]?)?(\\(?\\d{3}\\)?[\\- ]?)?[\\d\\- ]{7,10}$");
        Matcher matcherPh = patternPh.matcher(mEmailText.getText().toString());
        if (!matcherEm.matches()&&!matcherPh.matches()){
            alertBuilder.append(getString(R.string.incorrect_email));
            alertBuilder.append("\n");
            mEmailText.requestFocus();
            mEmailText.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.edit_text_warning));
            isOk=false;
        } else {
            mEmailText.setBackgroundColor(this.getActivity().getResources().getColor(android.R.color.transparent));
        }

        // The comment must be 1 to 1000 characters long; a 1001-character comment fails here.
        if (mComment.getText().toString().length()<1||mComment.getText().toString().length()>1000){
            alertBuilder.append(getString(R.string.incorrect_commentl));
            mComment.requestFocus();
            mComment.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.edit_text_warning));
            isOk=false;
        } else {
            mComment.setBackgroundColor(this.getActivity().getResources().getColor(android.R.color.transparent));
        }

        // progressFrame turns VISIBLE in onPreExecute, so a second Enter during a send does not
        // start another request.
        if (isOk&&progressFrame.getVisibility()==View.GONE){
            InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mComment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            new SenderFeedback().execute();
        } else {
            if (validationAlert!=null){
                validationAlert.cancel();
            }
            // The text joins the messages of the failed checks, separated by newlines.
            validationAlert = Toast.makeText(getActivity(), alertBuilder.toString(), Toast.LENGTH_SHORT);
            validationAlert.show();

        }
    }

    /**
     * Hides the other-text field first, so only the "other" type shows it. An unknown id leaves
     * the label unchanged but still hides the field.
     */
    public void setType(int type) {
        mOtherText.setVisibility(View.GONE);
        switch (type) {
            case R.id.incorrect_coord:
                mType.setText(getActivity().getResources().getString(R.string.incorrect_coord));
                break;
            case R.id.incorrect_adr:
                mType.setText(getActivity().getResources().getString(R.string.incorrect_ard));
                break;
            case R.id.incorrect_card:
                mType.setText(getActivity().getResources().getString(R.string.incorrect_card));
                break;
            case R.id.incorrect_service:
                mType.setText(getActivity().getResources().getString(R.string.incorrect_service));
                break;
            case R.id.incorrect_other:
                mType.setText(getActivity().getResources().getString(R.string.incorrect_other));
                mOtherText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * The picker is added over this page rather than replacing it, so this page and its typed text
     * stay underneath; no back stack entry is recorded.
     */
    @Override
    public void onClick(View v) {
        InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mComment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        getFragmentManager().beginTransaction()
                .add(R.id.pm_main_frame, PageSelectReportType.getInstance())
                .commit();
    }

    /**
     * Sends the report off the UI thread. onPreExecute shows the progress frame, and onPostExecute
     * hides it and shows the result in a dialog.
     */
    class SenderFeedback extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressFrame.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With the "other" label, the user's own text becomes the type form field, while the
            // label still goes into the body as the subject.
            String type = mType.getText().toString();

            if (type.equals(getActivity().getResources().getString(R.string.incorrect_other))) {
                type = mOtherText.getText().toString();
            }

            StringBuilder bodyBuilder = new StringBuilder();
            bodyBuilder.append(System.getProperty("line.separator")+"E-mail или телефон отправителя: ");
            bodyBuilder.append(mEmailText.getText());
            bodyBuilder.append("   \n");
            bodyBuilder.append("Номер карты пользователя: ");
            // The user's login is reported as the card number; an empty login is written as "--".
            String login = DatabaseManager.INSTANCE.getUser().getLogin();
            if (login.isEmpty()) {
                login = "--";
            }
            bodyBuilder.append(login);
            bodyBuilder.append("\nТема сообщения: ");
            bodyBuilder.append(mType.getText());
            if (mOtherText.getVisibility() == View.VISIBLE) {
                bodyBuilder.append("\nПрочее: ");
                bodyBuilder.append(mOtherText.getText());
            }
            bodyBuilder.append("\nДополнительный комментарий: ");
            bodyBuilder.append(mComment.getText());

            if (mBean != null) {
                bodyBuilder.append("\n\nДанные о станции:\nID станции: ");
                bodyBuilder.append(mBean.getId());
                bodyBuilder.append("\nЮрлицо: ");
                bodyBuilder.append(mBean.getName());
                bodyBuilder.append("\nТип станции: ");
                // Defaults to the fuel label. A gas station wins over a car wash when both flags
                // are set.
                String typeStation = getString(R.string.fuel);
                if (mBean.getGasStation()) {
                    typeStation = getString(R.string.gas_station);
                } else if (mBean.getWashing()) {
                    typeStation = getString(R.string.car_wash);
                }
                bodyBuilder.append(typeStation);
                bodyBuilder.append("\nБренд: ");
                bodyBuilder.append(mBean.getBrand());
                bodyBuilder.append("\nАдрес: ");
                bodyBuilder.append(mBean.getAddress());
                bodyBuilder.append("\nШирота: ");
                bodyBuilder.append(mBean.getLatitude());
                bodyBuilder.append("\nДолгота: ");
                bodyBuilder.append(mBean.getLongitude());
            }

            bodyBuilder.append("\n\nДанное сообщение было отправлено из приложения EvdeNia для мобильных устройств. Платформа: Android.");

            // Saved before the request, so the contact is kept even if sending fails.
            PrefManager.INSTANCE.setString("feedBackEmail", mEmailText.getText().toString());
            
            String version = "";
            // The build line is appended inside the try, so a failed package lookup only leaves it
            // out of the body.
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = pInfo.versionName;
                bodyBuilder.append("\nБилд приложения: ");
                bodyBuilder.append(version);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(UrlManager.azsFeedback());
            try {
                // Five form fields. The real contact and all details travel in "text", while
                // "email" carries a fixed note and "company" is empty.
                List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>(5);

                postParams.add(new BasicNameValuePair("type", "МЛК: "+type));
                postParams.add(new BasicNameValuePair("email", "Указан в тексте письма"));
                postParams.add(new BasicNameValuePair("company", ""));
                postParams.add(new BasicNameValuePair("pointId", mBean != null ? mBean.getId() : ""));
                postParams.add(new BasicNameValuePair("text", bodyBuilder.toString()));

                // The encoding is set to UTF-8 because the values contain Cyrillic text.
                httppost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

                // The response is not read. Any request that completes returns true, and only
                // ClientProtocolException or IOException yield false.
                httpclient.execute(httppost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            progressFrame.setVisibility(View.GONE);
            // Refills the contact from preferences, where doInBackground stored it.
            mEmailText.setText(PrefManager.INSTANCE.getString("feedBackEmail", ""));
            // The page may have been left while the report was being sent.
            if (getActivity() == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Both dialogs cannot be cancelled. After success, OK leaves the page through the
            // activity's back handling; after failure it only closes the dialog, so the user can
            // retry.
            if (result) {
                builder.setMessage(getActivity().getResources().getString(R.string.feedback_done))
                        .setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().onBackPressed();
                                dialog.cancel();
                            }
                        });
            } else {
                builder.setMessage(getActivity().getResources().getString(R.string.feedback_error))
                        .setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            }
            AlertDialog alert = builder.create();
            alert.show();

            super.onPostExecute(result);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Keeps the typed contact even when no report was sent.
        PrefManager.INSTANCE.setString("feedBackEmail", mEmailText.getText().toString());
        getFragmentManager().popBackStack();
        return false;
    }

}
