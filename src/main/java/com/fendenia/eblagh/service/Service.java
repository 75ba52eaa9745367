/*
 * Serves as the app's single gateway to the remote notice web API and to the local SQLite store of
 * notices. Network methods build a session cookie from the current account's token, run a Retrofit
 * call synchronously and wrap the outcome in a TaskResult. Calls that need a login go through
 * executeWithAuthRetry, which refreshes the token once on 401, 403 or 503 and reissues the call,
 * while an OkHttp interceptor swaps the refused cookie for the fresh one. Database methods use
 * ORMLite DAOs over three tables, mostly scoped to the current account's nationality code, and
 * post EventBus events when rows are cleared, removed or cached. Login runs in two steps: login
 * returns a session id, which requestOtpPassword and loginOtp then send back as a cookie.
 */
package com.fendenia.eblagh.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendenia.app.FendeniaApplication;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.AuthToken;
import com.fendenia.eblagh.account.SyncAdapter;
import com.fendenia.eblagh.account.UserInfo;
import com.fendenia.eblagh.app.Folders;
import com.fendenia.eblagh.app.update.UpdateInfo;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.util.Log;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.util.GraphicUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily created process-wide singleton. The synchronized methods share one lock, so the notice
 * writes and list reads that use it never interleave with each other; the network methods take no
 * lock.
 */
public class Service {
    public static final String FORGET_PASSWORD_URL = "http://eblagh.adliran.ir/Login/Authenticate?layoutName=OfficesLoginLayout#/changePassword";
    public static final String SIGN_UP_URL = "http://sana.adliran.ir/Signup";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Service instance;
    private Context context;
    /**
     * Opens the database file described in DataBaseHelper; every DAO below is obtained from it.
     */
    private OrmLiteSqliteOpenHelper dbHelper;
    /**
     * Retrofit proxy built once in the constructor, so the base URL it uses is fixed for this
     * instance.
     */
    private WebApi webApi;
    /**
     * Private preferences file; the only key read here is "service_url", which overrides the
     * default base URL.
     */
    private SharedPreferences preferences;
    /**
     * Shared by all instances and by static callers; built on first use in getGson.
     */
    private static Gson gson;
    /**
     * Returned by getTopFirstViewTime when no matching row or no value exists, in the same
     * slash-date, dash, hour-minute text form as the stored FirstViewDateTime values.
     */
    private static String minDateTime = "1200/01/01-00:00";
    /**
     * Returned by getLastFirstViewTime in the same cases, so an empty table yields this upper
     * bound rather than null.
     */
    private static String maxDateTime = "1500/01/01-00:00";
    // The cookie of a session that a refreshed token replaced; a retried call still carries it.
    private volatile String staleSessionCookie;

    /**
     * Synchronized so that two threads racing on the first call cannot build two instances, each
     * with its own database helper and HTTP client. It uses the application context, so the
     * singleton holds no activity.
     */
    public static synchronized Service getInstance() {
        if (instance == null) {
            instance = new Service(FendeniaApplication.getContext());
        }
        return instance;
    }

    /**
     * The preferences must be loaded before Retrofit is built, because the base URL is read from
     * them; changing "service_url" later has no effect on this instance.
     */
    private Service(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("service_preferences", Context.MODE_PRIVATE);
        dbHelper = new DataBaseHelper(context);

        Log.i("Service", "init service");

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // Only a request whose Cookie header equals the stale value exactly is
                        // rewritten, and the new value is read from the current token at send
                        // time. Because staleSessionCookie is set by executeWithAuthRetry and
                        // never reset, any later request still carrying that same old cookie is
                        // rewritten too.
                        if (staleSessionCookie != null && staleSessionCookie.equals(request.header("Cookie")))
                            request = request.newBuilder().header("Cookie", getSessionCookie()).build();
                        return chain.proceed(request);
                    }
                })
                .readTimeout(30L, TimeUnit.SECONDS)
                .connectTimeout(20L, TimeUnit.SECONDS).build();

        Retrofit retrofit = new Retrofit.Builder().client(client)
                .baseUrl(preferences.getString("service_url", "http://eblagh1.adliran.ir"))
                .addConverterFactory(GsonConverterFactory.create(getGson())).build();

        // Each WebApi method returns a Call that the methods below run with execute, so they block
        // the calling thread and must not run on the UI thread.
        webApi = retrofit.create(WebApi.class);
    }

    /**
     * The date format applies to every Date field parsed from or written to JSON. The DataChange
     * adapter is registered here, so any code that uses another Gson instance would not share this
     * encoding of DataChange.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
            builder.registerTypeAdapter(DataChange.class, new DataChange.JsonTypeAdapter());
            gson = builder.create();
        }
        return gson;
    }

    /**
     * Empties both notice tables for every account, but leaves the ENoticeCache table alone.
     * DATA_CLEARED is posted only when both clears succeed; if the first clear throws, the second
     * is skipped and no event is sent.
     */
    public synchronized void clearData() {
        try {
            TableUtils.clearTable(dbHelper.getConnectionSource(), NewENotice.class);
            TableUtils.clearTable(dbHelper.getConnectionSource(), ENotice.class);
            EventBus.getDefault().post(GeneralEvent.DATA_CLEARED);

            Log.i("Service", "data cleared");
        } catch (SQLException e) {
            Log.e("Service", "clearing data was failed", e);
        }
    }

    /**
     * Per-account variant. The boolean results are ignored, so a failure on one table does not
     * stop the other from being cleared, and the cache table is not touched.
     */
    public synchronized void clearData(String nationalityCode) {
        clearNewENoticeData(nationalityCode);
        clearNoticeData(nationalityCode);
    }

    /**
     * Returns true once the delete statement runs, even when no row matched. Any exception,
     * including a null code, is swallowed and reported as false.
     */
    public synchronized boolean clearNewENoticeData(String nationalityCode) {
        boolean result = false;
        try {
            Dao<NewENotice, Integer> dao = dbHelper.getDao(NewENotice.class);
            DeleteBuilder<NewENotice, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("NationalityCode", nationalityCode);
            deleteBuilder.delete();
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Same as clearNewENoticeData, but for the ENotice table.
     */
    public synchronized boolean clearNoticeData(String nationalityCode) {
        boolean result = false;
        try {
            Dao<ENotice, Integer> dao = dbHelper.getDao(ENotice.class);
            DeleteBuilder<ENotice, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("NationalityCode", nationalityCode);
            deleteBuilder.delete();
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * First step of login. It sends the device platform, SDK level and screen size; for example, a
     * 1080 by 1920 display is sent as "1080 * 1920". On success, the TaskResult carries the
     * session id taken from Set-Cookie as its result, and the body's result text as its message.
     */
    public TaskResult<String> login(String userName, String legalId, String password) {
        try {

            Point point = UIUtils.getDisplaySize(context);
            String deviceDimension = point.x + " * " + point.y;
            WebApi.UserDeviceInfo userDeviceInfo = new WebApi.UserDeviceInfo("Android", Build
                    .VERSION.SDK_INT, deviceDimension, "MobileApplication");
            Call<WebApi.WebResult<String>> call = webApi.login(new WebApi.LoginParam(userName,
                    legalId, password, userDeviceInfo));
            Response<WebApi.WebResult<String>> response = call.execute();

            Log.i("Service", userName);

            if (response.isSuccessful()) {
                Log.i("Service", "web api call is successful: " +
                        call.request().method());

                // Becomes "" when the server set no session cookie; that empty id later makes
                // buildSessionCookie send no cookie at all.
                String sessionId = extractSessionId(response.headers());
                return TaskResult.fromResult(sessionId).setMessage(response.body().getResult
                        ());
            }

            Log.e("Service", "web api call failed: " +
                    call.request().method());

            // The message comes from the error body when it can be parsed, otherwise from a
            // localized text chosen by the status code.
            return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Scans every Set-Cookie header and uses the first one that contains the session cookie name,
     * returning the value of the first cookie parsed from that header. Returns "" when no header
     * matches or parsing throws.
     */
    private String extractSessionId(Headers headers) {
        try {
            List<String> cookies = headers.values("Set-Cookie");
            for (String cookie : cookies) {
                if (cookie.contains("ASP.NET_SessionId")) {
                    List<HttpCookie> parsedCookies = HttpCookie.parse(cookie);
                    return parsedCookies.get(0).getValue();
                }
            }
        } catch (Exception ignored) {

        }
        return "";
    }

    /**
     * Second login step. It must run after login, because it sends login's session id as the
     * cookie. On success, it parses the user, tries to fetch and cache the profile picture, and
     * returns the user with the session id from this response's Set-Cookie.
     */
    public TaskResult<Pair<UserInfo, String>> loginOtp(String userName, String legalId, String password,
                                                       String otpPassword, String sessionId) {
        try {
            String sessionCookie = buildSessionCookie(sessionId, null);
            Call<WebApi.WebResult<String>> call = webApi.otpLogin(sessionCookie, new WebApi.OtpParam(userName, legalId, password, otpPassword));
            Response<WebApi.WebResult<String>> response = call.execute();

            if (response.isSuccessful()) {
                Log.i("Service", "web api call is successful: " + call.request().method());

                String newSessionId = extractSessionId(response.headers());

                // The body's result field is itself JSON text, so it is parsed a second time into
                // UserInfo. A null body throws here and is turned into fromException.
                UserInfo userInfo = getGson().fromJson(response.body().getResult(), UserInfo.class);

                TaskResult<Bitmap> picture = getPersonPicture(sessionId, newSessionId);
                // A failed picture fetch does not fail the login; the user is still returned, just
                // with no cached image.
                if (picture.isSuccessful()) {
                    // The picture is saved under the cache folder, with the bare nationality code
                    // as the file name and no extension.
                    String filePath = Folders.getCacheDir(context).getAbsolutePath() + File.separator + userInfo.getNationalityCode();
                    GraphicUtil.saveImage(picture.getResult(), filePath);
                }

                return TaskResult.fromResult(new Pair<>(userInfo, newSessionId));
            }

            Log.e("Service", "web api call failed: " +
                    call.request().method());

            return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Sends the same session cookie as loginOtp, so it also depends on a prior login. On success,
     * the body's result text is returned as is.
     */
    public TaskResult<String> requestOtpPassword(String userName, String legalId, String password, String sessionId) {
        try {
            String sessionCookie = buildSessionCookie(sessionId, null);
            Call<WebApi.WebResult<String>> call = webApi.requestOtpPassword(sessionCookie, new WebApi.LoginParam
                    (userName, legalId, password));
            Response<WebApi.WebResult<String>> response = call.execute();

            Log.i("Service", userName);

            if (response.isSuccessful()) {
                Log.i("Service", "web api call is successful: " +
                        call.request().method());
                return TaskResult.fromResult(response.body().getResult());
            }

            Log.e("Service", "web api call failed: " +
                    call.request().method());

            return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * The response body is Base64 text of the image. A body that decodes to no image still yields
     * a successful TaskResult whose result is a null Bitmap.
     */
    public TaskResult<Bitmap> getPersonPicture(String sessionId, String portal) {
        try {
            String sessionCookie = buildSessionCookie(sessionId, portal);
            Call<ResponseBody> call = webApi.getPersonPicture(sessionCookie);
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {

                Log.i("Service", "web api call is successful: " + call.request().method());

                Bitmap image = getBitmapFromString(response.body().string());
                return TaskResult.fromResult(image);
            }

            Log.e("Service", "web api call failed: " + call.request().method());

            return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Inserts or updates every given notice inside one ORMLite batch, stamping each with
     * changeSetNo and ADD or UPDATE so that getNewENotices(changeSetNo, change) can find them
     * later. Only rows newly created are returned. For example, if three notices arrive and only
     * id 7 already exists, id 7 is updated and the other two are returned. A null list returns an
     * empty list.
     */
    public synchronized List<NewENotice> updateNewENotices(final List<NewENotice> noticeList, final long changeSetNo) {
        Log.i("Service", "update new notice list");
        final List<NewENotice> addedNotice = new ArrayList<>();
        try {
            final Dao<NewENotice, Integer> noticeDao = dbHelper.getDao(NewENotice.class);

            Callable<Boolean> callable = new Callable<Boolean>() {
                public Boolean call() throws Exception {

                    if (noticeList == null)
                        return false;

                    for (NewENotice notice : noticeList) {
                        // Existence is decided by primary key only, not by nationality code, so a
                        // notice already stored under another account is updated in place.
                        if (noticeDao.idExists(notice.getId())) {
                            notice.setChange(changeSetNo, DataChange.UPDATE);
                            noticeDao.update(notice);
                        } else {
                            notice.setChange(changeSetNo, DataChange.ADD);
                            if (noticeDao.create(notice) > 0) {
                                addedNotice.add(notice);
                            }
                        }
                    }
                    return true;
                }
            };

            noticeDao.callBatchTasks(callable);
        } catch (Exception e) {
            e.printStackTrace();
            // the batch is rolled back, so nothing was added
            addedNotice.clear();
        }
        return addedNotice;
    }

    /**
     * Same upsert as updateNewENotices, but for the ENotice table, with the same null-list and
     * failure behavior.
     */
    public synchronized List<ENotice> updateENotices(final List<ENotice> noticeList, final long changeSetNo) {
        Log.i("Service", "update notice list");
        final List<ENotice> addedNotice = new ArrayList<>();
        try {
            final Dao<ENotice, Integer> noticeDao = dbHelper.getDao(ENotice.class);

            Callable<Boolean> callable = new Callable<Boolean>() {
                public Boolean call() throws Exception {

                    if (noticeList == null)
                        return false;

                    for (ENotice notice : noticeList) {
                        if (noticeDao.idExists(notice.getId())) {
                            notice.setChange(changeSetNo, DataChange.UPDATE);
                            noticeDao.update(notice);
                        } else {
                            notice.setChange(changeSetNo, DataChange.ADD);
                            if (noticeDao.create(notice) > 0) {
                                addedNotice.add(notice);
                            }
                        }
                    }
                    return true;
                }
            };

            noticeDao.callBatchTasks(callable);
        } catch (Exception e) {
            e.printStackTrace();
            // the batch is rolled back, so nothing was added
            addedNotice.clear();
        }
        return addedNotice;
    }

    /**
     * Runs the call and, only when it fails with 401, 403 or 503 and the token refresh reports
     * success, executes one clone of it; there is never a second retry. Whatever the final
     * response is, it is returned, so callers must still check isSuccessful. The log lines name
     * the method of the original request.
     */
    private <T> Response<T> executeWithAuthRetry(Call<T> call) throws Exception {
        Response<T> response;
        response = call.execute();

        if (!response.isSuccessful()) {

            // A 503 is grouped with the auth codes here, so a server outage also triggers a token
            // refresh and, if it persists, the same invalidation as an auth failure.
            if ((response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN
                    || response.code() == HttpURLConnection.HTTP_UNAVAILABLE) && Accounts.getInstance
                    ().refreshAuthToken()) {
                Log.e("Service", "refresh token on web api call: " +
                        call.request().method());

                // a call can only be executed once, so retry with a copy, which the interceptor
                // sends with the refreshed session's cookie in place of the refused one
                staleSessionCookie = call.request().header("Cookie");
                response = call.clone().execute();
            }

            if (response.isSuccessful()) {
                Log.i("Service", "web api call is successful: " +
                        call.request().method());
            } else {
                Log.e("Service", "web api call failed: " +
                        call.request().method());
            }

            // Runs only on the failure path and checks the final response. For example, a 401
            // followed by a successful retry does nothing here, while a retry that returns 403
            // invalidates the token.
            handleAuthFailure(response);
        }

        return response;
    }

    /**
     * For 401, 403 or 503 it drops the cached token and posts AuthenticationFailEvent for
     * listeners to react to; any other code, such as 404 or 500, leaves the account untouched.
     */
    private void handleAuthFailure(Response response) {
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN
                || response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
            Accounts.getInstance().invalidateAuthToken();

            EventBus.getDefault().post(new AuthenticationFailEvent());
        }
    }

    /**
     * Tries the error body as ErrorResponse and uses its result, then as WebResult and uses its
     * message. If both attempts throw, a localized message is chosen for 401, 404 or 503, and any
     * other code gives "".
     */
    private String parseErrorMessage(Response response) throws IOException {
        String message = "";
        // the body can be read only once, so both formats are tried on the same text
        String errorBody = null;

        try {
            // If errorBody() is null, this throws before errorBody is set; Gson then returns null
            // for the null text, getMessage throws, and control reaches the status-code switch.
            errorBody = response.errorBody().string();
            WebApi.ErrorResponse error = getGson().fromJson(errorBody, WebApi.ErrorResponse.class);
            message = error.getResult();
        } catch (Exception e) {

            try {
                WebApi.WebResult webResult = getGson().fromJson(errorBody, WebApi.WebResult.class);
                message = webResult.getMessage();
            } catch (Exception ee) {
                // For example, a 500 whose body is not JSON matches no case and returns the
                // initial "".
                switch (response.code()) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        message = context.getString(R.string.message_http_unauthorized);
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        message = context.getString(R.string.message_http_not_found);
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        message = context.getString(R.string.message_http_unavailable);
                        break;
                }
            }
        }
        return message;
    }

    /**
     * Lists the current account's new notices. If no account can be read, the filter uses "", so
     * only rows stored with an empty code match. Any failure returns an immutable empty list.
     */
    public synchronized List<NewENotice> getNewENotices() {
        List<NewENotice> noticeList;
        try {
            Dao<NewENotice, Integer> noticeDao = dbHelper.getDao(NewENotice.class);

            QueryBuilder<NewENotice, Integer> queryBuilder = noticeDao.queryBuilder();
            Where<NewENotice, Integer> where = queryBuilder.where();
            where.eq("NationalityCode", getCurrentNationalityCode());
            noticeList = queryBuilder.query();
        } catch (Exception ignore) {
            noticeList = Collections.emptyList();
        }
        return noticeList;
    }

    /**
     * Narrows the list to the rows stamped by one updateNewENotices batch with the given change
     * kind, for example the ADD rows of change set 5.
     */
    public synchronized List<NewENotice> getNewENotices(long changeSetNo, DataChange change) {
        List<NewENotice> noticeList;
        try {
            Dao<NewENotice, Integer> noticeDao = dbHelper.getDao(NewENotice.class);

            QueryBuilder<NewENotice, Integer> queryBuilder = noticeDao.queryBuilder();
            Where<NewENotice, Integer> where = queryBuilder.where();
            where.eq("NationalityCode", getCurrentNationalityCode()).and().eq("ChangeSet", changeSetNo).and().eq("Change", change);
            noticeList = queryBuilder.query();
        } catch (Exception ignore) {
            noticeList = Collections.emptyList();
        }
        return noticeList;
    }

    /**
     * Unlike the list readers, this is not synchronized. Any failure yields 0, which callers
     * cannot tell apart from a real zero.
     */
    public int getNewENoticesCount() {
        int newNoticeCount = 0;
        try {
            Dao<NewENotice, Integer> noticeDao = dbHelper.getDao(NewENotice.class);

            QueryBuilder<NewENotice, Integer> queryBuilder = noticeDao.queryBuilder();
            Where<NewENotice, Integer> where = queryBuilder.where();
            where.eq("NationalityCode", getCurrentNationalityCode());
            newNoticeCount = (int) queryBuilder.countOf();
        } catch (Exception ignore) {
        }
        return newNoticeCount;
    }

    /**
     * Fetches one page from the server with the current session cookie, going through the auth
     * retry. The whole ListResult body is returned; nothing is stored locally.
     */
    public TaskResult<ListResult<NewENotice>> loadNewENotices(int pageNo, int pageSize) {
        try {
            String sessionCookie = getSessionCookie();
            Call<ListResult<NewENotice>> call = webApi.getNewENotice(sessionCookie, new WebApi
                    .ENoticePageParam(pageNo, pageSize));
            Response<ListResult<NewENotice>> response = executeWithAuthRetry(call);
            if (response.isSuccessful()) {
                return TaskResult.fromResult(response.body());
            }
            return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Returns the current account's notices with the most recent FirstViewDateTime first; failures
     * give an immutable empty list.
     */
    public List<ENotice> getENotices() {
        List<ENotice> noticeList;
        try {
            Dao<ENotice, Integer> noticeDao = dbHelper.getDao(ENotice.class);

            QueryBuilder<ENotice, Integer> queryBuilder = noticeDao.queryBuilder();
            queryBuilder.orderBy("FirstViewDateTime", false);
            Where<ENotice, Integer> where = queryBuilder.where();
            where.eq("NationalityCode", getCurrentNationalityCode());
            noticeList = queryBuilder.query();
        } catch (Exception ignore) {
            noticeList = Collections.emptyList();
        }
        return noticeList;
    }

    /**
     * Same ordering and failure behavior as getENotices, restricted to one change set and change
     * kind.
     */
    public List<ENotice> getENotices(long changeSetNo, DataChange change) {
        List<ENotice> noticeList;
        try {
            Dao<ENotice, Integer> noticeDao = dbHelper.getDao(ENotice.class);

            QueryBuilder<ENotice, Integer> queryBuilder = noticeDao.queryBuilder();
            queryBuilder.orderBy("FirstViewDateTime", false);
            Where<ENotice, Integer> where = queryBuilder.where();
            where.eq("NationalityCode", getCurrentNationalityCode()).and().eq("ChangeSet", changeSetNo).and().eq("Change", change);
            noticeList = queryBuilder.query();
        } catch (Exception ignore) {
            noticeList = Collections.emptyList();
        }
        return noticeList;
    }

    /**
     * Reads the newest FirstViewDateTime for the current account through a raw MAX query. An
     * aggregate over no rows still returns one row holding null, which is why the null check falls
     * back to minDateTime. Errors fall back the same way.
     */
    public String getTopFirstViewTime() {
        String datetime;
        try {
            Dao<ENotice, Integer> dao = dbHelper.getDao(ENotice.class);

            QueryBuilder<ENotice, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.selectRaw("MAX(FirstViewDateTime)");
            Where<ENotice, Integer> where = queryBuilder.where();
            where.eq("NationalityCode", getCurrentNationalityCode());

            GenericRawResults<String[]> rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
            String[] results = rawResults.getFirstResult();
            datetime = results[0];
            if (datetime != null)
                return datetime;

        } catch (Exception ignore) {
        }

        return minDateTime;
    }

    /**
     * Mirror of getTopFirstViewTime using MIN, falling back to maxDateTime. Here the nationality
     * code is bound through a SelectArg placeholder, whose value is supplied as the queryRaw
     * argument.
     */
    public String getLastFirstViewTime() {
        String datetime;
        try {
            Dao<ENotice, Integer> dao = dbHelper.getDao(ENotice.class);

            QueryBuilder<ENotice, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.selectRaw("MIN(FirstViewDateTime)");
            queryBuilder.where().eq("NationalityCode", new SelectArg());

            GenericRawResults<String[]> rawResults = dao.queryRaw(queryBuilder.prepareStatementString(), getCurrentNationalityCode());
            String[] results = rawResults.getFirstResult();
            datetime = results[0];
            if (datetime != null)
                return datetime;

        } catch (Exception ignore) {
        }

        return maxDateTime;
    }

    /**
     * Searches the server by document number with page 1 and size 1, so only the first match is
     * considered. No match gives a successful TaskResult holding null rather than an error.
     */
    public TaskResult<ENotice> getENotice(String documentNo) {
        try {
            String sessionCookie = getSessionCookie();
            WebApi.ENoticePageParam noticePageParam = new WebApi.ENoticePageParam
                    (1, 1);
            WebApi.SearchCriteria criteria = new WebApi.SearchCriteria();
            criteria.withDocNo(documentNo);
            noticePageParam.setSearchCriteria(criteria);
            Call<ListResult<ENotice>> call = webApi.getAllENotice(sessionCookie,
                    noticePageParam);
            Response<ListResult<ENotice>> response = executeWithAuthRetry(call);

            if (response.isSuccessful()) {
                if (response.body().getResult().size() >= 1)
                    return TaskResult.fromResult(response.body().getResult().get
                            (0));
                else
                    return TaskResult.fromResult(null);
            }
            return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Criteria are sent only when at least one bound is given, and isNotEmpty skips both null and
     * "". For example, a start of "x" with an end of "" sends only the from-bound, and two empty
     * bounds send no criteria at all.
     */
    public TaskResult<ListResult<ENotice>> loadENotices(int pageNo, int pageSize, String filterStart, String filterEnd) {
        try {
            String sessionCookie = getSessionCookie();

            WebApi.ENoticePageParam noticePageParam = new WebApi.ENoticePageParam(pageNo, pageSize);
            WebApi.SearchCriteria criteria = null;
            if (StringUtils.isNotEmpty(filterStart)) {
                if (criteria == null)
                    criteria = new WebApi.SearchCriteria();
                criteria.withFirstViewDateFrom(filterStart);
            }
            if (StringUtils.isNotEmpty(filterEnd)) {
                if (criteria == null)
                    criteria = new WebApi.SearchCriteria();
                criteria.withFirstViewDateTo(filterEnd);
            }
            if (criteria != null)
                noticePageParam.setSearchCriteria(criteria);

            Call<ListResult<ENotice>> call = webApi.getAllENotice(sessionCookie,
                    noticePageParam);
            Response<ListResult<ENotice>> response = executeWithAuthRetry(call);

            if (response.isSuccessful())
                return TaskResult.fromResult(response.body());
            return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Uses the local file if it already exists, so a stale file is never refreshed. Otherwise, the
     * response is Base64 text, which is first written to the target path, read back, deleted, and
     * replaced by the decoded bytes. If decoding throws, the file has already been deleted, so the
     * next call downloads it again.
     */
    public TaskResult<File> downloadDocument(NewENotice notice, String documentId) {
        try {
            File file = new File(notice.getDownloadPath(context));

            if (file.exists()) {
                // file is already downloaded
                return TaskResult.fromResult(file);
            }

            String sessionCookie = getSessionCookie();
            WebApi.DownloadDocumentParam documentParam = new WebApi.DownloadDocumentParam
                    (documentId, notice.getSignedData(), notice.getId());
            Call<ResponseBody> call = webApi.downloadDocument
                    (sessionCookie, documentParam);
            Response<ResponseBody> response = executeWithAuthRetry(call);
            if (response.isSuccessful()) {
                FileUtils.copyInputStreamToFile(response.body().byteStream(), file);
                String encodedContent = FileUtils.readFileToString(file);
                FileUtils.deleteQuietly(file);
                FileUtils.writeByteArrayToFile(file, Base64.decode(encodedContent, Base64.DEFAULT));

                return TaskResult.fromResult(file);
            } else
                return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Same caching and Base64 handling as downloadDocument. The request carries the whole
     * attachment serialized to JSON with the shared Gson.
     */
    public TaskResult<File> downloadAttachment(Attachment attachment) {
        try {

            File file = new File(attachment.getDownloadPath(context));

            if (file.exists()) {
                // file is already downloaded
                return TaskResult.fromResult(file);
            }

            String sessionCookie = getSessionCookie();

            WebApi.DownloadAttachmentParam attachmentParam = new
                    WebApi.DownloadAttachmentParam(getGson().toJson(attachment));

            Call<ResponseBody> call = webApi.downloadAttachment(sessionCookie, attachmentParam);
            Response<ResponseBody> response = executeWithAuthRetry(call);

            if (response.isSuccessful()) {
                FileUtils.copyInputStreamToFile(response.body().byteStream(), file);
                String encodedContent = FileUtils.readFileToString(file);
                FileUtils.deleteQuietly(file);
                FileUtils.writeByteArrayToFile(file, Base64.decode(encodedContent, Base64.DEFAULT));

                return TaskResult.fromResult(file);
            } else
                return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Deletes the current account's row with this notice id. The REMOVE event is posted even when
     * no row matched, but not when the delete throws; exceptions are swallowed.
     */
    public void removeNewENotice(NewENotice notice) {
        try {

            Dao<NewENotice, Integer> dao = dbHelper.getDao(NewENotice.class);

            DeleteBuilder<NewENotice, Integer> deleteBuilder = dao.deleteBuilder();
            Where<NewENotice, Integer> where = deleteBuilder.where();
            where.eq("NationalityCode", getCurrentNationalityCode()).and().eq("ObjectId", notice.getId());
            deleteBuilder.delete();
            EventBus.getDefault().post(new ENoticeChangeEvent(notice, DataChange.REMOVE));
        } catch (Exception ex) {

        }
    }

    /**
     * Reports to the server that the notice was seen. On success, it deletes the local new-notice
     * row, posts its removal event and requests an ENotice sync before returning the body text. On
     * failure, the raw error body text becomes the message, without parseErrorMessage.
     */
    public TaskResult<String> notifyENoticeVisited(NewENotice notice) {
        try {
            String sessionCookie = getSessionCookie();
            WebApi.NotifyENoticeVisitParam noticeVisitParam = new WebApi.NotifyENoticeVisitParam(notice.getId(), notice.getDocId(), notice.getSignedData());
            Call<ResponseBody> call = webApi.notifyENoticeVisited(sessionCookie, noticeVisitParam);
            Response<ResponseBody> response = executeWithAuthRetry(call);
            if (response.isSuccessful()) {
                removeNewENotice(notice);
                Accounts.getInstance().requestSync(SyncAdapter.SYNC_ENOTICE);
                return TaskResult.fromResult(response.body().string());
            } else {
                return TaskResult.fromErrorMessage(response.errorBody().string());
            }

        } catch (Exception ex) {
            return TaskResult.fromException(ex);
        }
    }

    /**
     * Asks the server for the new-notice count of the given code, which need not be the current
     * account's. No session cookie is passed to this call.
     */
    public TaskResult<Integer> getNewENoticeCount(String nationalityCode) {
        try {
            WebApi.NationalityCodeParam codeParam = new WebApi.NationalityCodeParam(nationalityCode);
            Call<WebApi.NewNoticeCountResponse> call = webApi.getNewENoticeCount(codeParam);
            Response<WebApi.NewNoticeCountResponse> response = executeWithAuthRetry(call);
            if (response.isSuccessful()) {
                return TaskResult.fromResult(response.body().getNoticeCount());
            }
            return TaskResult.fromErrorMessage(response.errorBody().string());
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Counts cache rows of one list type for the current account; SQL errors are logged and give
     * 0.
     */
    public int getCachedENoticeCount(ENoticeCache.CacheType cacheType) {
        int count = 0;
        try {
            Dao<ENoticeCache, Integer> dao = dbHelper.getDao(ENoticeCache.class);

            QueryBuilder<ENoticeCache, Integer> queryBuilder = dao.queryBuilder();
            Where<ENoticeCache, Integer> where = queryBuilder.where();
            where.eq("NationalityCode", getCurrentNationalityCode()).and().eq("ListType", cacheType);
            count = (int) queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * The rows are ENoticeCache objects, returned as a list of ENotice subtypes, most recently
     * cached first. An SQL error gives an immutable empty list.
     */
    public List<? extends ENotice> getCachedENotice(ENoticeCache.CacheType cacheType) {
        List<? extends ENotice> noticeCacheList;
        try {
            Dao<ENoticeCache, Integer> dao = dbHelper.getDao(ENoticeCache.class);

            QueryBuilder<ENoticeCache, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy("CacheTime", false);
            Where<ENoticeCache, Integer> where = queryBuilder.where();
            where.eq("NationalityCode", getCurrentNationalityCode()).and().eq("ListType", cacheType);
            noticeCacheList = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            noticeCacheList = Collections.emptyList();
        }
        return noticeCacheList;
    }

    /**
     * Each call inserts a new cache row for the notice and list type. The ADD event is posted only
     * when the insert reports at least one created row.
     */
    public void cacheENotice(ENotice notice, ENoticeCache.CacheType cacheType) {
        try {
            Dao<ENoticeCache, Integer> dao = dbHelper.getDao(ENoticeCache.class);

            int added = dao.create(new ENoticeCache(notice, cacheType));

            if (added > 0) {
                EventBus.getDefault().post(new ENoticeCacheEvent(notice, cacheType, DataChange.ADD));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by notice id and list type for every account, without the nationality filter. It
     * returns true and posts a per-notice REMOVE event only when at least one row went.
     */
    public boolean removeFromCache(ENotice notice, ENoticeCache.CacheType cacheType) {
        try {
            Dao<ENoticeCache, Integer> cacheDao = dbHelper.getDao(ENoticeCache.class);

            DeleteBuilder<ENoticeCache, Integer> deleteBuilder = cacheDao.deleteBuilder();

            Where<ENoticeCache, Integer> where = deleteBuilder.where();
            where.eq("ObjectId", notice.getId()).and().eq("ListType", cacheType);
            int deleted = deleteBuilder.delete();
            if (deleted > 0) {
                EventBus.getDefault().post(new ENoticeCacheEvent(notice, cacheType, DataChange.REMOVE));

                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Collects the ids into one IN clause and deletes them in a single statement. Listeners get
     * one list-level ENoticeCacheListUpdate instead of a per-notice event; the deleted row count
     * is returned, or 0 on SQL error.
     */
    public int removeFromCache(List<ENotice> notices, ENoticeCache.CacheType cacheType) {
        try {
            List<Integer> ids = new ArrayList<>(notices.size());
            for (ENotice notice : notices) {
                ids.add(notice.getId());
            }

            Dao<ENoticeCache, Integer> cacheDao = dbHelper.getDao(ENoticeCache.class);

            DeleteBuilder<ENoticeCache, Integer> deleteBuilder = cacheDao.deleteBuilder();

            Where<ENoticeCache, Integer> where = deleteBuilder.where();
            where.in("ObjectId", ids).and().eq("ListType", cacheType);
            int deleted = deleteBuilder.delete();
            if (deleted > 0) {
                EventBus.getDefault().post(new ENoticeCacheListUpdate(cacheType));
            }

            return deleted;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Removes one list type for the current account only, posting the list-level event when any
     * row was deleted.
     */
    public int clearCache(ENoticeCache.CacheType cacheType) {
        try {
            Dao<ENoticeCache, Integer> cacheDao = dbHelper.getDao(ENoticeCache.class);

            DeleteBuilder<ENoticeCache, Integer> deleteBuilder = cacheDao.deleteBuilder();

            Where<ENoticeCache, Integer> where = deleteBuilder.where();
            where.eq("NationalityCode", getCurrentNationalityCode()).and().eq("ListType", cacheType);
            int deleted = deleteBuilder.delete();
            if (deleted > 0) {
                EventBus.getDefault().post(new ENoticeCacheListUpdate(cacheType));
            }

            return deleted;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Targets every cache row whose ObjectId equals the notice id, across all list types and
     * accounts. SQL errors are only logged.
     */
    public void updateCachedENotice(ENotice notice) {
        try {
            Dao<ENoticeCache, Integer> dao = dbHelper.getDao(ENoticeCache.class);

            UpdateBuilder<ENoticeCache, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("ObjectId", notice.getId());
            updateBuilder.updateColumnValue("ObjectId", notice);
            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks by notice id and list type without filtering by account; SQL errors report false.
     */
    public boolean isENoticeCached(int noticeId, ENoticeCache.CacheType cacheType) {
        try {
            Dao<ENoticeCache, Integer> dao = dbHelper.getDao(ENoticeCache.class);

            QueryBuilder<ENoticeCache, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("ListType", cacheType).and().eq("ObjectId", noticeId);

            return queryBuilder.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Server-side lookup by document number and issue date, through the auth retry; the page body
     * is returned unchanged.
     */
    public TaskResult<ListResult<NewENotice>> browseENoticeByDocNo(String documentNo, String issueDate) {
        try {
            String sessionCookie = getSessionCookie();
            Call<ListResult<NewENotice>> call = webApi.browseENoticeByDocNo(sessionCookie, new WebApi.BrowseENoticeByDocNoParam(documentNo, issueDate));
            Response<ListResult<NewENotice>> response = executeWithAuthRetry(call);
            if (response.isSuccessful())
                return TaskResult.fromResult(response.body());
            return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Server-side lookup by dossier number, sub-row and numeric password, with the same retry and
     * result handling as browseENoticeByDocNo.
     */
    public TaskResult<ListResult<NewENotice>> browseENoticeByDossierNo(String dossierNo, int subRow, int password) {
        try {
            String sessionCookie = getSessionCookie();
            Call<ListResult<NewENotice>> call = webApi.browseENoticeByDossierNo(sessionCookie, new WebApi.BrowseENoticeByDossierNoParam(dossierNo, subRow, password));
            Response<ListResult<NewENotice>> response = executeWithAuthRetry(call);
            if (response.isSuccessful())
                return TaskResult.fromResult(response.body());
            return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Sends the installed versionCode. Since it also goes through executeWithAuthRetry, a 401, 403
     * or 503 here can refresh or invalidate the login token too.
     */
    public TaskResult<UpdateInfo> checkUpdate() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Call<UpdateInfo> call = webApi.checkUpdate(new WebApi.AppVersionParam(pInfo.versionCode));
            Response<UpdateInfo> response = executeWithAuthRetry(call);
            if (response.isSuccessful())
                return TaskResult.fromResult(response.body());
            return TaskResult.fromErrorMessage(parseErrorMessage(response));
        } catch (Exception e) {
            return TaskResult.fromException(e);
        }
    }

    /**
     * Returns "" when no current account exists or its info cannot be read; every account-scoped
     * query then filters on that empty code.
     */
    private String getCurrentNationalityCode() {
        String nationalityCode = "";
        try {
            UserInfo userInfo = Accounts.getInstance().getAccountInfo(Accounts.getInstance().getCurrentAccount());
            nationalityCode = userInfo.getNationalityCode();
        } catch (Exception e) {

        }
        return nationalityCode;
    }

    /**
     * Builds the Cookie header value. For example, ("abc", "p1") gives
     * "ASP.NET_SessionId=abc;Portal=p1;HttpOnly", ("abc", null) gives
     * "ASP.NET_SessionId=abc;HttpOnly", and an empty or null session id gives "" whatever the
     * portal value is.
     */
    private static String buildSessionCookie(String sessionId, String portalCookieValue) {
        String sessionCookie = "";
        if (StringUtils.isNotEmpty(sessionId)) {
            sessionCookie = "ASP.NET_SessionId=" + sessionId;
            if (StringUtils.isNotEmpty(portalCookieValue))
                sessionCookie = sessionCookie + ";Portal=" + portalCookieValue;

            sessionCookie = sessionCookie + ";HttpOnly";
        }
        return sessionCookie;
    }

    /**
     * Reads the token already held by the account layer, without refreshing it. A missing token
     * gives "". The interceptor also calls this at send time, which is how a retried request picks
     * up a refreshed session.
     */
    private static String getSessionCookie() {
        String sessionCookie = "";
        AuthToken authToken = Accounts.getInstance().peekAuthToken(null);
        if (authToken != null) {
            sessionCookie = buildSessionCookie(authToken.getSessionId(), authToken.getPortal());
        }
        return sessionCookie;
    }

    /**
     * Decodes Base64 text into an image. Invalid Base64 is caught, and data that is not an image
     * makes BitmapFactory return null, so either case yields null rather than an exception.
     */
    public static Bitmap getBitmapFromString(String stringPicture) {
        Bitmap bitmap = null;
        try {
            byte[] decodedBytes = Base64.decode(stringPicture, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Posted by clearData(), which takes no arguments, once both notice tables have been emptied.
     */
    public enum GeneralEvent {
        DATA_CLEARED
    }

    /**
     * Posted by handleAuthFailure. It carries no data, and as an inner class it holds a reference
     * to the Service instance.
     */
    public class AuthenticationFailEvent {

    }

    /**
     * List-level cache event posted by the bulk removeFromCache and by clearCache when rows were
     * deleted; it names only the list type.
     */
    public static class ENoticeCacheListUpdate {

        private ENoticeCache.CacheType cacheType;

        public ENoticeCacheListUpdate(ENoticeCache.CacheType cacheType) {

            this.cacheType = cacheType;
        }

        public ENoticeCache.CacheType getCacheType() {
            return cacheType;
        }
    }

    /**
     * Per-notice cache event posted by cacheENotice with ADD and by the single-notice
     * removeFromCache with REMOVE.
     */
    public static class ENoticeCacheEvent {
        private ENotice notice;
        private ENoticeCache.CacheType cacheType;
        private DataChange change;

        public ENoticeCacheEvent(ENotice notice, ENoticeCache.CacheType cacheType, DataChange change) {
            this.notice = notice;
            this.cacheType = cacheType;
            this.change = change;
        }

        public ENotice getENotice() {
            return notice;
        }

        public ENoticeCache.CacheType getListType() {
            return cacheType;
        }

        public DataChange getChange() {
            return change;
        }
    }

    /**
     * Posted by removeNewENotice with REMOVE after a new notice is deleted locally.
     */
    public static class ENoticeChangeEvent {
        private NewENotice notice;
        private DataChange change;

        public ENoticeChangeEvent(NewENotice notice, DataChange change) {
            this.notice = notice;
            this.change = change;
        }

        public NewENotice getENotice() {
            return notice;
        }

        public DataChange getChange() {
            return change;
        }
    }

    /**
     * Keeps the database at the data folder's "data/eblagh.db" with schema version 2; the version
     * change drives the onUpgrade branch below.
     */
    public static class DataBaseHelper extends OrmLiteSqliteOpenHelper {

        public DataBaseHelper(Context context) {
            super(context, Folders.getDataFolder(context) + File.separator + "data/eblagh.db", null, 2);
        }

        /**
         * Uses createTableIfNotExists, so it can run again from onUpgrade on a database where some
         * tables remain. Any failure is rethrown unchecked, which aborts opening the database.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
            try {
                Log.i("Service", "onCreate");

                TableUtils.createTableIfNotExists(connectionSource, NewENotice.class);
                TableUtils.createTableIfNotExists(connectionSource, ENotice.class);
                TableUtils.createTableIfNotExists(connectionSource, ENoticeCache.class);

            } catch (SQLException e) {
                Log.e("Service", "Can't create database", e);
                throw new RuntimeException(e);
            }
        }

        /**
         * Upgrading to version 2 drops all three tables, ignoring ones that are missing, and then
         * recreates them empty, so locally stored notices and cache rows are lost. For any other
         * target version, onCreate only adds tables that are missing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            try {
                Log.i("Service", "onUpgrade");

                if (newVersion == 2) {
                    TableUtils.dropTable(connectionSource, ENotice.class, true);
                    TableUtils.dropTable(connectionSource, NewENotice.class, true);
                    TableUtils.dropTable(connectionSource, ENoticeCache.class, true);
                }

            } catch (SQLException e) {
                Log.e("Service", "Can't drop databases", e);
                throw new RuntimeException(e);
            }

            // Runs after the drop step on every upgrade, so the schema is always recreated even
            // when no tables were dropped.
            onCreate(sqLiteDatabase, connectionSource);
        }
    }
}
