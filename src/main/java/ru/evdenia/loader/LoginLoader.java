/*
 * Signs a card number in against the server in three requests and reports the outcome as Message
 * objects through publishProgress. The routing request for the login returns one of two things. An
 * array holds an error, which is mapped by its code to an exception WHAT value. An object holds a
 * link, which becomes the base URL. A card type check then picks the password. When the login
 * reply has holderName, a User is built, saved to the database and published with what 0. Network
 * and data errors are published as their own WHAT values.
 */
package ru.evdenia.loader;

import android.os.Message;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import ru.evdenia.bean.ServiceObject;
import ru.evdenia.bean.User;
import ru.evdenia.bean.User.AuthType;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.EmptyPassException;
import ru.evdenia.exception.IncorrectCardNumberException;
import ru.evdenia.exception.NetworkRoutingException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.exception.UnregisteredCardException;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.UrlManager;
import ru.evdenia.utils.ParamsBuilder;

public class LoginLoader extends FragmentLoader<Message> {

    /**
     * Password used in place of the entered one when the card type is "1". It also marks the
     * branch that keeps the old user's petrol types and services.
     */
    private static final String LNR_PASSWORD = "LNRSTK";

    private String login;
    /**
     * Replaced during runInBackground for cards of type "1", so the saved user holds the fixed
     * password.
     */
    private String passwd;

    public LoginLoader(String login, String passwd) {
        this.login = login;
        this.passwd = passwd;
    }

    @Override
    public void runInBackground(boolean firstRun) {
        try {
            JsonNode route = HttpManager.INSTANCE.getDataForFindBaseUrl(UrlManager.findBaseUrl(login));
            if (route.isArray()) {
                // Only the first array element is read. Codes other than 1, 2 or 3 publish
                // nothing, so the caller gets no message.
                JsonNode errorNode = route.get(0);
                switch (errorNode.path("code").asInt()) {
                case 1:
                    publishProgress(Message.obtain(null, UnregisteredCardException.WHAT, errorNode.path("msg").asText()));
                    break;
                case 2:
                    publishProgress(Message.obtain(null, NetworkRoutingException.WHAT, errorNode.path("msg").asText()));
                    break;
                case 3:
                    publishProgress(Message.obtain(null, IncorrectCardNumberException.WHAT, errorNode.path("msg").asText()));
                    break;
                default:
                    break;
                }
            } else {
                UrlManager.setBaseUrl(route.path("link").asText());

                // Check card type
                JsonNode cardType = HttpManager.INSTANCE.getCardType(UrlManager.checkCard(login));
                // Type "1" always uses the fixed password. Type "0" with an empty password stops
                // with EmptyPassException.WHAT before any login request. A missing or other type
                // logs in with the password as entered.
                if (cardType.has("cardType") && cardType.path("cardType").asText().equals("1")) {
                    passwd = LNR_PASSWORD; // fixed password for LNR cards
                } else if (cardType.has("cardType") && cardType.path("cardType").asText().equals("0") && passwd.equals("")) {
                    publishProgress(Message.obtain(null, EmptyPassException.WHAT));
                    return;
                }

                // Check login and password
                ParamsBuilder postParams = new ParamsBuilder().add("username", login).add("password", passwd);
                JsonNode data = HttpManager.INSTANCE.getData(UrlManager.login(), true, postParams.build(), true);
                if (data.has("holderName")) {
                    User user = null;
                    if (passwd.equals(LNR_PASSWORD)) {
                        // The stored user is read before it is replaced and must exist here. Its
                        // petrol types and services are copied so they can carry over into the new
                        // user.
                        User unAuthUser = DatabaseManager.INSTANCE.getUser();
                        String unAuthPetrolTypes = null;
                        ArrayList<ServiceObject> unAuthServices = null;
                        if (unAuthUser.getPetrolTypes() != null) {
                            unAuthPetrolTypes = new String(unAuthUser.getPetrolTypes());
                        }
                        if (unAuthUser.getServices() != null) {
                            unAuthServices = new ArrayList<ServiceObject>(unAuthUser.getServices());
                        }
                        user = new User(AuthType.LNR_AUTHORIZED);
                        // The copied values are applied only when the new user has neither field
                        // set.
                        if (user.getPetrolTypes() == null && user.getServices() == null) {
                            user.setPertrolType(unAuthPetrolTypes);
                            user.setServices(unAuthServices);
                        }
                    } else {
                        user = new User(AuthType.FUEL_AUTHORIZED);
                    }

                    user.setLogin(login);
                    user.setPassword(passwd);
                    user.setEmitentName(data.path("emitentName").asText());
                    user.setHolderName(data.path("holderName").asText());
                    // Save to DB
                    DatabaseManager.INSTANCE.createOrUpdate(user, User.class);
                    publishProgress(Message.obtain(null, 0, user));
                } else {
                    // A login reply without holderName is reported like corrupted data.
                    publishProgress(Message.obtain(null, CorruptedDataException.WHAT));
                }
            }
        } catch (NoNetworkException e) {
            e.printStackTrace();
            publishProgress(Message.obtain(null, NoNetworkException.WHAT));
        } catch (CorruptedDataException e) {
            e.printStackTrace();
            publishProgress(Message.obtain(null, CorruptedDataException.WHAT));
        }
    }
}
