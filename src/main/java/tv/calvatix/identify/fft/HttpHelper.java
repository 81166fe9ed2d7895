/*
 * Singleton wrapper around one lazily created Apache HTTP client that sends GET, form POST and
 * multipart upload requests and returns response bodies as UTF-8 text. Every request attaches the
 * shared PHPSESSID cookie captured from earlier 200 responses, so calls across the app share one
 * server session. Each send makes up to three attempts, resetting the client and pausing 500 ms
 * between failures, and turns any failure into an ApiException with a numeric code. Checked
 * exceptions leave through rethrow, so callers of httpGet and httpPost can receive an ApiException
 * they never declared. parseJson turns JSON text into objects and reports parse failures by
 * uploading the bad text.
 */
package tv.calvatix.identify.fft;

import android.net.http.AndroidHttpClient;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;

public final class HttpHelper {

    /**
     * Eagerly created sole instance; the private constructor keeps other code from making more.
     */
    private static final HttpHelper instance = new HttpHelper();
    /**
     * Created on first use by getClient and dropped by resetClient after a failed attempt; both
     * guard it with this object's lock.
     */
    private HttpClient client;
    /**
     * Static, so shared by all requests; holds one cookie segment containing PHPSESSID, or the
     * empty string until a 200 response has set one.
     */
    private static String sessionCookie = "";
    private Logger logger = new Logger(true, "AppClient");

    private HttpHelper() {

    }

    public static HttpHelper getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent callers share one client instead of each creating their own; the
     * argument passed to newInstance is the user-agent string.
     */
    private synchronized HttpClient getClient() {
        if (client == null) {
            client = AndroidHttpClient.newInstance("TVAppClientV1.0");
        }
        return client;
    }


    /**
     * Detaches the client under the lock, then closes it outside the lock, so threads calling
     * getClient are not held up by the shutdown and receive a fresh client.
     */
    private void resetClient() {
        HttpClient temp;
        synchronized(this) {
            temp = client;
            client = null;
        }
        if (temp != null) {
            // AndroidHttpClient is closed with its own close method; any other client type has its
            // connection manager shut down.
            if(temp instanceof AndroidHttpClient) {
                ((AndroidHttpClient) temp).close();
            } else {
                temp.getConnectionManager().shutdown();
            }
        }

    }


    private static void addCookieHeader(AbstractHttpMessage messages,
                                        String cookies) {
        // No header is added for a null message, a null value or the initial empty value.
        if (messages != null && cookies != null && cookies != "") {
            messages.addHeader("Cookie", cookies);
        }
    }

    /**
     * Scans every Set-Cookie header, splits each on ';' and keeps the last segment that mentions
     * PHPSESSID; for example 'PHPSESSID=ab12; path=/' yields 'PHPSESSID=ab12'. A segment after the
     * first keeps its leading space. Without a match the stored cookie is left unchanged.
     */
    private static void saveSessionCookie(HttpResponse response) {
        if (response.containsHeader("Set-Cookie")) {
            Header[] sc = response.getHeaders("Set-Cookie");

            String sectionCookie = "";
            for (Header header : sc) {
                String cookie = header.getValue();
                String[] ck = cookie.split(";");

                for(String c:ck) {
                    if (c.contains("PHPSESSID")) sectionCookie = c;
                }

            }

            if (sectionCookie != null && sectionCookie != "") sessionCookie = sectionCookie;

        }
    }
    /**
     * Decodes the stream as UTF-8 line by line and appends '\n' after each line, so CRLF endings
     * become '\n' and any non-empty body ends with a newline; an empty stream gives the empty
     * string. Encoding and read failures become codes 10004 and 10003.
     */
    private static String readStream(InputStream in) throws ApiException {
        BufferedReader reader = null;
        StringBuilder data = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = "";
            while ((line = reader.readLine()) != null) {
                data.append(line);
                data.append('\n');
            }
        } catch (UnsupportedEncodingException e) {
            throw new ApiException(10004, "UnsupportedEncodingUTF-8!", e);
        } catch (IOException e) {
            throw new ApiException(10003, "IO error!", e);
        } finally {
            // Closing the reader also closes the entity stream; a close failure is only printed,
            // so it cannot replace the result or an earlier exception.
            if (reader != null) try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return data.toString();
    }

    /**
     * Returns null without sending anything when the URI is null or not http/https; otherwise
     * returns the body of the first 200 response.
     */
    private String sendEntityForString(String uri, HttpEntity entity) {
        try {

            if (uri == null || (!uri.startsWith("http://") && !uri.startsWith("https://"))) {
                return null;
            }


            HttpPost post = new HttpPost(uri);
            addCookieHeader(post, sessionCookie);
            if (entity != null) {
                post.setEntity(entity);
            }

            // Up to three attempts; a failed attempt resets the client before retrying
            int i = 0;
            while (i <= 3) {
                long starttime = System.currentTimeMillis();
                try {
                    HttpResponse response = getClient().execute(post);

                    logger.log("HttpPost:url=" + uri + "\nretry=" + i + " time=" + (System.currentTimeMillis() - starttime) + "ms!");

                    if (response.getStatusLine().getStatusCode() == 200) {
                        saveSessionCookie(response);
                        return readStream(response.getEntity().getContent());

                    } else {
                        // Thrown inside the try, so a non-200 status is retried like a network
                        // error; after the last attempt the caller sees code 10006 with this 10008
                        // exception as its cause.
                        throw new ApiException(10008, "Http request error,error code=" + response.getStatusLine().getStatusCode());
                    }

                } catch (Exception e) {

                    // Trace: failures at i=0 and i=1 raise i to 1 and 2 and retry; a third failure
                    // raises i to 3 and throws 10006, so the method ends by returning a body or
                    // throwing.
                    if (++i >= 3) {
                        e.printStackTrace();
                        throw new ApiException(10006, "Http connect timeout!", e);
                    }


                    // On this path the logged retry number is already incremented, unlike the
                    // success log above.
                    logger.log("HttpPost:url=" + uri + "\nretry=" + i + " time=" + (System.currentTimeMillis() - starttime) + "ms!");
                    // Discarding the client drops its possibly broken connections; the next
                    // attempt's getClient builds a new one.
                    resetClient();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {

                    }
                } finally {
                    // Runs after every attempt, also after a successful return; the body has
                    // already been read into a string by then, so aborting only releases the
                    // connection. The reset leaves the request usable for the next attempt.
                    post.abort();
                    post.reset();
                }
            }
            return null;
        } catch (Throwable undeclared) {
            // Any Throwable, including a checked ApiException, leaves unwrapped through rethrow.
            throw rethrow(undeclared);
        }
    }


    
    /**
     * Builds the same multipart body as upload: one UTF-8 text part per pair, then the file under
     * 'file'. It posts through sendEntity with no callback, so a 200 response returns null; a null
     * or missing file fails with code 10001 before any request.
     */
    private <T> T sendMultipart(String apiUrl, ArrayList<BasicNameValuePair> otherParas, File file,
            ResultCallback<T> callback) {
        try {
            MultipartEntity entity = new MultipartEntity();

            if (file != null && file.exists()) {


            } else {
                throw new ApiException(10001, "file not exist!");

            }


            if(otherParas!=null && otherParas.size()>0) {
                for (BasicNameValuePair nameValuePair : otherParas) {
                    StringBody tagBody = null;
                    try {
                        tagBody = new StringBody(nameValuePair.getValue(), Charset.forName("UTF-8"));
                        entity.addPart(nameValuePair.getName(), tagBody);
                    } catch (UnsupportedEncodingException e) {
                        logger.log("UnsupportedEncoding-UTF-8!");
                        throw new ApiException(10004, "UnsupportedEncoding-UTF-8!", e);
                    }
                }
            }

            FileBody imgBody = new FileBody(file);
            entity.addPart("file", imgBody);
            return sendEntity(apiUrl, entity, null);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }


    /**
     * Same URI check and retry loop as sendEntityForString, but after a 200 the result comes from
     * the callback instead of the body; with a null callback it returns null.
     */
    private <T> T sendEntity(String uri, HttpEntity entity, ResultCallback<T> callback) {
        try {

            if (uri == null || (!uri.startsWith("http://") && !uri.startsWith("https://"))) {
                return null;
            }


            HttpPost post = new HttpPost(uri);
            addCookieHeader(post, sessionCookie);
            if (entity != null) {
                post.setEntity(entity);
            }

            // Up to three attempts; a failed attempt resets the client before retrying
            int i = 0;
            while (i <= 3) {
                long starttime = System.currentTimeMillis();
                try {
                    HttpResponse response = getClient().execute(post);

                    logger.log("HttpPost:url=" + uri + "\nretry=" + i + " time=" + (System.currentTimeMillis() - starttime) + "ms!");

                    if (response.getStatusLine().getStatusCode() == 200) {
                        saveSessionCookie(response);
                        if (callback != null) {
                            readStream(response.getEntity().getContent());
                            return callback.read();
                        }
                        return null;

                    } else {
                        throw new ApiException(10008, "Http request error,error code=" + response.getStatusLine().getStatusCode());
                    }

                } catch (Exception e) {

                    if (++i >= 3) {
                        e.printStackTrace();
                        throw new ApiException(10006, "Http connect timeout!", e);
                    }


                    logger.log("HttpPost:url=" + uri + "\nretry=" + i + " time=" + (System.currentTimeMillis() - starttime) + "ms!");
                    resetClient();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {

                    }
                } finally {
                    // Same release-and-reset step as in sendEntityForString, taken after every
                    // attempt, a successful one included.
                    post.abort();
                    post.reset();
                }
            }
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Appends each pair to the URI as name=value, URL-encoding the value as UTF-8 and leaving the
     * name as is, then sends a GET with the same retry rules as the POST paths. Returns null for a
     * null or non-http(s) URI.
     */
    public final String httpGet(String uri, ArrayList<BasicNameValuePair> paras) {
        try {

            if (uri == null || (!uri.startsWith("http://") && !uri.startsWith("https://"))) {
                return null;
            }

            String url = uri;
            if (paras != null && paras.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder(url);
                for (int i = 0; i < paras.size(); i++) {
                    stringBuilder.append('&');
                    stringBuilder.append(paras.get(i).getName());
                    stringBuilder.append('=');
                    // String.valueOf turns a null value into 'null'; URLEncoder turns spaces into
                    // '+'.
                    stringBuilder.append(URLEncoder.encode(String.valueOf(paras.get(i).getValue()), "UTF-8"));
                }
                // The first '&' added becomes '?', unless the URI has a query already.
                stringBuilder.setCharAt(uri.length(), uri.indexOf('?') < 0 ? '?' : '&');
                url = stringBuilder.toString();
            }

            HttpGet get = new HttpGet(url);
            addCookieHeader(get, sessionCookie);
            // Up to three attempts; a failed attempt resets the client before retrying
            int i = 0;
            while (i <= 3) {
                long starttime = System.currentTimeMillis();
                try {
                    HttpResponse response = getClient().execute(get);

                    logger.log("HttpGet:url=" + url + "\nretry=" + i + " time=" + (System.currentTimeMillis() - starttime) + "ms!");

                    if (response.getStatusLine().getStatusCode() == 200) {
                        saveSessionCookie(response);
                        return readStream(response.getEntity().getContent());
                    } else {
                        throw new ApiException(10008, "Http request error,error code=" + response.getStatusLine().getStatusCode());
                    }

                } catch (Exception e) {

                    if (++i >= 3) {
                        e.printStackTrace();
                        throw new ApiException(10006, "Http connect timeout!", e);
                    }

                    logger.log("HttpGet:url=" + url + "\nretry=" + i + " time=" + (System.currentTimeMillis() - starttime) + "ms!");
                    resetClient();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {

                    }
                } finally {
                    // The GET is built once outside the loop, so this release-and-reset lets the
                    // same object be executed on each attempt.
                    get.abort();
                    get.reset();
                }
            }
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }


    /**
     * Null or empty params send a POST with no body; otherwise the pairs are form-encoded as UTF-8
     * and posted through sendEntityForString, whose body string or null is returned.
     */
    public final String httpPost(String uri, ArrayList<BasicNameValuePair> params) {
        try {

            UrlEncodedFormEntity entity = null;
            if (params != null && params.size() > 0) {
                try {
                    entity = new UrlEncodedFormEntity(params, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    logger.log("UnsupportedEncoding-UTF-8!");
                    throw new ApiException(10004, "UnsupportedEncoding-UTF-8!", e);
                }
            }

            return sendEntityForString(uri, entity);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Fails with code 10001 before any request if the file is null or missing. Text parts are
     * added first, in list order, then the file part named 'file'; the body of the first 200 reply
     * is returned.
     */
    public final String upload(String apiUrl, ArrayList<BasicNameValuePair> otherParas, File file) throws ApiException {
        try {
            MultipartEntity entity = new MultipartEntity();

            if (file != null && file.exists()) {

            } else {
                throw new ApiException(10001, "file not exist!");
            }


            if(otherParas!=null && otherParas.size()>0) {
                for (BasicNameValuePair nameValuePair : otherParas) {
                    StringBody tagBody = null;
                    try {
                        tagBody = new StringBody(nameValuePair.getValue(), Charset.forName("UTF-8"));
                        entity.addPart(nameValuePair.getName(), tagBody);
                    } catch (UnsupportedEncodingException e) {
                        logger.log("UnsupportedEncoding-UTF-8!");
                        throw new ApiException(10004, "UnsupportedEncoding-UTF-8!", e);
                    }
                }
            }

            FileBody imgBody = new FileBody(file);
            entity.addPart("file", imgBody);
            return sendEntityForString(apiUrl, entity);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the parsed object, or null when parsing throws. On failure the raw text goes to
     * FileStorage.writeTextFile for jsonerr.txt in identifyDir, and if that file exists with at
     * least 20 bytes it is uploaded with the tag and target type as form fields. The upload runs
     * on the calling thread with the full retry behaviour, and any error while reporting is
     * printed and swallowed.
     */
    public static <T> T parseJson(String TAG, String jsonstr, Class<T> type) {

        T data = null;

        try {
            data = JSON.parseObject(jsonstr, type);

        } catch (Exception e) {
            try {
            	
                FileStorage.writeTextFile(FileStorage.identifyDir, "jsonerr.txt", jsonstr);

                String msg = TAG+"/"+type.toString();
            	String iflogPath = FileStorage.identifyDir + "jsonerr.txt";
            	File logFile = new File(iflogPath);
            	HttpHelper httpHelper = HttpHelper.getInstance();
            	
            	// The 20-byte floor skips the upload when the saved file is empty or very short.
            	if(logFile.exists() && logFile.length()>=20) {
            		ArrayList<BasicNameValuePair> otherParas = new ArrayList<BasicNameValuePair>(); 
            		otherParas.add(new BasicNameValuePair("phoneinfo", "JSON format error!"));
            		otherParas.add(new BasicNameValuePair("otherinfo", msg));
            		// sendMultipart throws its ApiException undeclared through rethrow, but the
            		// surrounding catch of Exception still catches it here.
            		httpHelper.sendMultipart("http://www.app.example/i_sys/applog.php", otherParas, logFile, null);            		
            	}
            	
            }catch(Exception e2) {
            	e2.printStackTrace();
            }
        }

        return data;
    }


    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write 'throw rethrow(e)' to satisfy the
        // compiler, though the method never returns.
        throw (T) thrown;
    }


    public static interface ResultCallback<T> {

        /**
         * Called only after a 200 response in sendEntity; its return value becomes that method's
         * result.
         */
        public T read();

    }

}
