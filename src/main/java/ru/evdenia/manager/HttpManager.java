/*
 * Sends HTTP requests to the app's JSON services and turns the replies into Jackson trees, then
 * maps those trees onto model classes. The getData overloads send either form-encoded or JSON
 * bodies, and petrolServices picks the route. One route goes through prepareRequest,
 * getHttpResponse and openStream on a pooled Apache HttpClient; the other goes through
 * openStreamPetrol on a plain HttpURLConnection. Both routes attach the login cookie from
 * CookieManager when there is one, and they store the first Set-Cookie reply back into it, so a
 * login call must succeed before later requests carry a session. Status 502–505 becomes
 * NoNetworkException and other failures become CorruptedDataException; getDataForFindBaseUrl and
 * getCardType also read a 400 reply as JSON.
 */
package ru.evdenia.manager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.utils.ToolBox;

/**
 * A single enum constant gives the whole process one shared ObjectMapper and one pooled client;
 * every instance method works on this one INSTANCE.
 */
public enum HttpManager {

    INSTANCE;

    //---------------------------------------------------------

    private static final int NETWORK_HTTP_TIMEOUT_MS = 30 * 1000;

    //---------------------------------------------------------

    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Built once in the constructor. Only the non-petrol route and clearCookie use it; the petrol
     * and base-URL methods open their own HttpURLConnection instead.
     */
    private DefaultHttpClient httpClient;

    //=========================================================
    //  Implementation
    //=========================================================

    HttpManager() {
        // Reply objects may carry fields the model classes lack; with this off, such fields are
        // skipped instead of failing parseObject and parseArray.
        mapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
        // Jackson annotations on model classes are ignored, so JSON is matched to Java properties
        // only by their names.
        mapper.configure(
                MapperFeature.USE_ANNOTATIONS,
                false);

        BasicHttpParams params = new BasicHttpParams();
        // Waits at most 30000 ms for a free connection from the pool before execute gives up.
        ConnManagerParams.setTimeout(params, NETWORK_HTTP_TIMEOUT_MS);
        HttpConnectionParams.setConnectionTimeout(params, NETWORK_HTTP_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, NETWORK_HTTP_TIMEOUT_MS*3);

        // The loaders call from their own threads at the same time, so connections come from a
        // thread-safe pool; the default single connection fails while another call holds it.
        SchemeRegistry schemes = new SchemeRegistry();
        // Maps each scheme to its socket factory and default port, so URLs without an explicit
        // port connect on 80 or 443.
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The pool and the client take the same params, so the timeouts above apply to both.
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
    }

    /**
     * Builds the request for the pooled route. POST is chosen only by methodPost, and a null
     * postParams gives a POST with no body. The login cookie goes in as a header named by
     * getCookieKeyIfLogin, with getCookieValueIfLogin as its value.
     */
    private static HttpUriRequest prepareRequest(
            String url,
            boolean methodPost,
            String postParams,
            String contentType)
            throws Exception {

        HttpUriRequest request;
        if (methodPost) {
            request = new HttpPost(url);
            if (postParams != null) {
                // The body is encoded as UTF-8 and labelled with the caller's content type, such
                // as form or JSON.
                StringEntity paramsEntity = new StringEntity(postParams, "UTF-8");
                paramsEntity.setContentType(contentType);
                ((HttpPost) request).setEntity(paramsEntity);
            }
        } else {
            request = new HttpGet(url);
        }
        if (CookieManager.INSTANCE.isLogin()) {
            request.addHeader(
                    CookieManager.INSTANCE.getCookieKeyIfLogin(),
                    CookieManager.INSTANCE.getCookieValueIfLogin());
        }

        return request;
    }

    /**
     * Очистка кукисов
     */
    public void clearCookie() {
        // Empties only the HttpClient's own cookie store; the session cookie held in CookieManager
        // stays as it is.
        httpClient.getCookieStore().clear();
    }

    /**
     * Загрузка JSON-данных без параметров запроса
     */
    public JsonNode getData(
            String url,
            boolean post,
            boolean petrolServices)
            throws NoNetworkException, CorruptedDataException {

        // The cast to JSONObject picks the JSON-body overload over the List one, so the call is
        // not ambiguous, and a null body means no parameters are sent.
        return getData(url, post, (JSONObject) null, petrolServices);
    }

    /**
     * Загрузка JSON-данных с параметрами в виде формы
     */
    public JsonNode getData(
            String url,
            boolean post,
            List<BasicNameValuePair> postParams,
            boolean petrolServices)
            throws NoNetworkException, CorruptedDataException {
        InputStream inputStream = null;
        try {
            String params = null;
            if (postParams != null) {
                // Joins pairs into a form body, e.g. [a=1, b="x y"] gives "a=1&b=x+y".
                params = URLEncodedUtils.format(postParams, "UTF-8");
            }
            // true sends the request over HttpURLConnection through openStreamPetrol; false sends
            // it over the pooled HttpClient through openStream.
            if (petrolServices) {
                inputStream = openStreamPetrol(url, post, params, "application/x-www-form-urlencoded");
            } else {
                inputStream = openStream(url, post, params, "application/x-www-form-urlencoded");
            }
            return mapper.readTree(inputStream);
        } catch (NoNetworkException e) {
            throw e;
        } catch (CorruptedDataException e) {
            throw e;
        } catch (Exception e) {
            throw new CorruptedDataException(e.getMessage());
        } finally {
            // Runs after readTree has consumed the body or after a failure; on the pooled route
            // the connection is freed for the next request only once its body stream is done with.
            ToolBox.quietlyClose(inputStream);
        }
    }

    /**
     * Загрузка JSON-данных с параметрами в виде JSON
     */
    public JsonNode getData(
            String url,
            boolean post,
            JSONObject postParams,
            boolean petrolServices)
            throws NoNetworkException, CorruptedDataException {
        InputStream inputStream = null;
        try {
            String params = null;
            if (postParams != null) {
                // The JSON object is sent as its string form with an application/json label, e.g.
                // {"a":1}.
                params = postParams.toString();
            }
            if (petrolServices) {
                inputStream = openStreamPetrol(url, post, params, "application/json");
            } else {
                inputStream = openStream(url, post, params, "application/json");
            }
            return mapper.readTree(inputStream);
        } catch (NoNetworkException e) {
            throw e;
        } catch (CorruptedDataException e) {
            throw e;
        } catch (Exception e) {
            throw new CorruptedDataException(e.getMessage());
        } finally {
            ToolBox.quietlyClose(inputStream);
        }
    }

    /**
     * Метод для получения истории транзакций
     *
     * @throws NoNetworkException
     * @throws CorruptedDataException
     * @throws JsonMappingException
     */
    public JsonNode getTransactionsData(String url)
            throws NoNetworkException, CorruptedDataException, JsonMappingException {
        InputStream inputStream = null;
        String params = null;
        boolean post = false;
        try {
            // Always goes over the HttpURLConnection route with no body, so this is a GET carrying
            // the login cookie when there is one.
            inputStream = openStreamPetrol(url, post, params, "application/json");
            return mapper.readTree(inputStream);
        } catch (NoNetworkException e) {
            throw e;
        } catch (CorruptedDataException e) {
            throw e;
        } catch (JsonMappingException e) {
            throw e;
        } catch (Exception e) {
            throw new CorruptedDataException(e.getMessage());
        } finally {
            ToolBox.quietlyClose(inputStream);
        }
    }

    public JsonNode getDataForFindBaseUrl(String url)
            throws NoNetworkException, CorruptedDataException {
        InputStream inputStream = null;
        JsonNode node = null;
        try {
            // Uses a fresh connection with no cookie and no timeouts set here, apart from the
            // pooled client and CookieManager.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            switch (connection.getResponseCode()) {
                // For a 400 the server's JSON body is on the error stream, so it is still parsed
                // and returned; every other code reads the normal stream, which throws IOException
                // for error codes.
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    inputStream = connection.getErrorStream();
                    break;
                default:
                    inputStream = connection.getInputStream();
                    break;
            }
            node = mapper.readTree(inputStream);
        } catch (IOException e) {
            throw new NoNetworkException(e.getMessage());
        } catch (Exception e) {
            throw new CorruptedDataException(e.getMessage());
        } finally {
            ToolBox.quietlyClose(inputStream);
        }
        return node;
    }

    /**
     * Same flow as getDataForFindBaseUrl: a 400 reply body is parsed as JSON from the error
     * stream, IOException becomes NoNetworkException and other errors become
     * CorruptedDataException.
     */
    public JsonNode getCardType(String url)
            throws NoNetworkException, CorruptedDataException {
        InputStream inputStream = null;
        JsonNode node = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST)
                inputStream = connection.getErrorStream();
            else
                inputStream = connection.getInputStream();

            node = mapper.readTree(inputStream);
        } catch (IOException e) {
            throw new NoNetworkException(e.getMessage());
        } catch (Exception e) {
            throw new CorruptedDataException(e.getMessage());
        } finally {
            ToolBox.quietlyClose(inputStream);
        }
        return node;
    }

    //---------------------------------------------------------

    private InputStream openStream(
            String url,
            boolean methodPost,
            String postParams,
            String contentType)
            throws CorruptedDataException, NoNetworkException {

        // Throws NoNetworkException for a failed send or a 502–505 status, and
        // CorruptedDataException for any status other than 200 or 201.
        HttpResponse httpResponse = getHttpResponse(url, methodPost, postParams, contentType);

        HttpEntity httpEntity = httpResponse.getEntity();
        if (httpEntity == null) {
            // A reply with no body, e.g. some 201 replies, cannot be parsed, so it is treated as
            // bad data.
            throw new CorruptedDataException("httpEntity == null");
        }

        InputStream result;

        try {
            // The body stream is returned open and the caller must close it.
            result = httpEntity.getContent();
        } catch (Exception e) { // IllegalStateException, IOException
            throw new NoNetworkException(e.getMessage());
        }

        // Only the first Set-Cookie header is read. With "SID=abc; Path=/", '=' is at 3 and ';' at
        // 7, giving key "SID" and value "abc".
        Header cookieHeader = httpResponse.getFirstHeader("Set-Cookie");
        if (cookieHeader != null) {
            String cookiePair = cookieHeader.getValue();
            int delimPos = cookiePair.indexOf('=');
            int endPos = cookiePair.indexOf(';');
            // A cookie without a ';', such as "SID=abc", is not stored at all.
            if ((delimPos != -1) && (endPos != -1)) {
                String key = cookiePair.substring(0, delimPos);
                String value = cookiePair.substring(delimPos + 1, endPos);

                CookieManager.INSTANCE.setCookie(key, value);
            }
        }

        return result;
    }

    /**
     * Unlike openStream, this accepts only 200. The method becomes POST only when postParams is
     * non-null, whatever methodPost says.
     */
    private InputStream openStreamPetrol(
            String url,
            boolean methodPost,
            String postParams,
            String contentType)
            throws CorruptedDataException, NoNetworkException {


        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();

            if (CookieManager.INSTANCE.isLogin()) {
                // Sent in the standard Cookie header form "key=value", e.g. "SID=abc".
                String cookieStr = CookieManager.INSTANCE.getCookieKeyIfLogin() + "=" + CookieManager.INSTANCE.getCookieValueIfLogin();
                urlConnection.setRequestProperty("Cookie", cookieStr);
            }
            if (postParams != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // The charset suffix gives e.g. "application/json;charset=UTF-8".
                urlConnection.setRequestProperty("Content-Type", contentType + ";charset=UTF-8");
                // Writing the body must come before getResponseCode, because once the request is
                // sent the output stream can no longer be used.
                OutputStream os = urlConnection.getOutputStream();
                os.write(postParams.getBytes());
            }


            urlConnection.connect();

            // Sends the request if it has not gone yet and blocks until the status line arrives.
            int statusCode = urlConnection.getResponseCode();
            // For example, 503 is reported as no network, while 404 or 201 is reported as bad
            // data.
            if (statusCode >= 502 && statusCode <= 505) {
                throw new NoNetworkException("statusCode = " + statusCode);
            }
            if (statusCode != 200) {
                throw new CorruptedDataException("statusCode = " + statusCode);
            }


            List<String> cookieList = urlConnection.getHeaderFields().get("Set-Cookie");
            if (cookieList != null) {
                // Only the first Set-Cookie value is parsed, by the same split as in openStream.
                String cookiePair = cookieList.get(0);
                int delimPos = cookiePair.indexOf('=');
                int endPos = cookiePair.indexOf(';');
                if ((delimPos != -1) && (endPos != -1)) {
                    String key = cookiePair.substring(0, delimPos);
                    String value = cookiePair.substring(delimPos + 1, endPos);

                    CookieManager.INSTANCE.setCookie(key, value);
                }
            }

            // Only reached with status 200, so the normal input stream holds the body; the caller
            // closes it.
            return urlConnection.getInputStream();

        } catch (IOException e) {
            throw new NoNetworkException(e.getMessage());
        } catch (Exception e) {
            throw new CorruptedDataException(e.getMessage());
        }
    }

    private HttpResponse getHttpResponse(
            String url,
            boolean methodPost,
            String postParams,
            String contentType)
            throws CorruptedDataException, NoNetworkException {

        HttpUriRequest request;
        try {
            // Failures while building the request, such as a malformed URL, escape as an unchecked
            // RuntimeException instead of either of the two checked types.
            request = prepareRequest(url, methodPost, postParams, contentType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        HttpResponse httpResponse;
        try {
            // Connection and protocol failures, including timeouts, all become NoNetworkException.
            httpResponse = httpClient.execute(request);
        } catch (Exception e) { // ClientProtocolException, IOException
            throw new NoNetworkException(e.getMessage());
        }

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // 502–505 map to NoNetworkException; any status other than 200 or 201 maps to
        // CorruptedDataException. Such a reply's body is read to its end first, so its pooled
        // connection is released for the next request.
        if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED && httpResponse.getEntity() != null) {
            try {
                // A failure while draining is only printed, so the status check below still runs
                // and throws.
                httpResponse.getEntity().consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if ((statusCode >= 502) && (statusCode <= 505)) {
            throw new NoNetworkException("statusCode = " + statusCode);
        }
        if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
            throw new CorruptedDataException("statusCode = " + statusCode);
        }

        return httpResponse;
    }

    //=========================================================
    //  Parsing
    //=========================================================

    public <T> List<T> parseArray(
            JsonNode node,
            Class<T> clazz)
            throws NoNetworkException, CorruptedDataException, JsonParseException, JsonMappingException, IOException {

        // Builds List<clazz> as a runtime type so the elements come out as clazz instead of plain
        // maps, e.g. a JSON array of two objects gives a two-element List<clazz>.
        JavaType type = INSTANCE.mapper.getTypeFactory()
                .constructParametricType(List.class, clazz);

        // traverse() feeds the existing tree to the mapper as tokens, so the JSON is not parsed a
        // second time from text.
        return INSTANCE.mapper.readValue(
                node.traverse(),
                type);
    }

    public <T> T parseObject(
            JsonNode node,
            Class<T> clazz)
            throws NoNetworkException, CorruptedDataException, JsonParseException, JsonMappingException, IOException {

        // Maps the tree onto clazz under the mapper settings above: unknown fields are skipped and
        // annotations are ignored.
        return INSTANCE.mapper.readValue(node.traverse(), clazz);
    }

    public <T> JsonNode convertObjectToNode(T data) {
        // Turns any bean, map or list into a JsonNode tree, e.g. to build a JSON body for getData.
        return INSTANCE.mapper.valueToTree(data);
    }

    public JsonNode addValue(JsonNode node, String field, String value) {
        // The cast requires an object node; an array or value node throws ClassCastException.
        ObjectNode objNode = (ObjectNode) INSTANCE.mapper.valueToTree(node);
        // put replaces any field already named field, so the result always holds value under that
        // name.
        objNode.put(field, value);
        return INSTANCE.mapper.valueToTree(objNode);
    }

    public JsonNode addValue(JsonNode node, String field, JsonNode value) {
        ObjectNode objNode = (ObjectNode) INSTANCE.mapper.valueToTree(node);
        objNode.put(field, value);
        return INSTANCE.mapper.valueToTree(objNode);
    }

    public JsonNode replaceValue(JsonNode node, String field, String value) {
        // The result comes from addValue on the given node, whose put overwrites the old field, so
        // the returned node holds field = value.
        ObjectNode objNode = (ObjectNode) INSTANCE.mapper.valueToTree(node);
        objNode.remove(field);
        return addValue(node, field, value);
    }

    public JsonNode replaceValue(JsonNode node, String field, JsonNode value) {
        ObjectNode objNode = (ObjectNode) INSTANCE.mapper.valueToTree(node);
        objNode.remove(field);
        return addValue(node, field, value);
    }
}
