/*
 * Defines the Retrofit calls for login, notice listing and searching, document and attachment
 * download, visit reporting and the update check, along with the Gson-mapped bodies they send and
 * receive. Every call is a POST whose JSON body is built from one of the nested parameter classes.
 * Most calls also take the session as a raw Cookie header string that the caller supplies. The
 * three login calls share the LoginParam fields, and the two OTP calls also carry the session
 * cookie. The @SerializedName strings fix the JSON keys, so Java fields can be renamed freely but
 * those strings must keep matching the server.
 */
package com.fendenia.eblagh.service;

import com.google.gson.annotations.SerializedName;
import com.fendenia.eblagh.app.update.UpdateInfo;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Package-private, so only classes in this package can use it.
 */
interface WebApi {

    /**
     * Every endpoint except checkUpdate sends the fixed header X-Requested-With: XMLHttpRequest.
     */
    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Login/CheckPersonLogin")
    Call<WebResult<String>> login(@Body LoginParam loginParam);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Login/SendOtpPasswordForPerson")
    Call<WebResult<String>> requestOtpPassword(@Header("Cookie") String sessionId, @Body LoginParam loginParam);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Login/CheckPersonOtpLogin")
    Call<WebResult<String>> otpLogin(@Header("Cookie") String sessionId, @Body OtpParam otpParam);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Notice/Home/GetPersonPicture")
    Call<ResponseBody> getPersonPicture(@Header("Cookie") String sessionId);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Notice/Home/GetNewENoticeCount")
    Call<NewNoticeCountResponse> getNewENoticeCount(@Body NationalityCodeParam param);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Notice/Home/GetNewENotice")
    Call<ListResult<NewENotice>> getNewENotice(@Header("Cookie") String sessionId, @Body ENoticePageParam pageParam);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Notice/Home/GetAllENotice")
    Call<ListResult<ENotice>> getAllENotice(@Header("Cookie") String sessionId, @Body ENoticePageParam param);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Notice/Home/GetENoticeAttachmentDataFile")
    Call<ResponseBody> downloadAttachment(@Header("Cookie") String sessionId, @Body DownloadAttachmentParam param);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Notice/Home/GetENoticeDocumentAsPDF")
    Call<ResponseBody> downloadDocument(@Header("Cookie") String sessionId, @Body DownloadDocumentParam param);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Notice/Home/SetENoticeToView")
    Call<ResponseBody> notifyENoticeVisited(@Header("Cookie") String sessionId, @Body NotifyENoticeVisitParam visitParam);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Notice/Home/GetNewENoticeByCasePassword")
    Call<ListResult<NewENotice>> browseENoticeByDossierNo(@Header("Cookie") String sessionId, @Body BrowseENoticeByDossierNoParam param);

    @Headers("X-Requested-With:XMLHttpRequest")
    @POST("Notice/Home/GetNewENoticeByNoticeReferenceNo")
    Call<ListResult<NewENotice>> browseENoticeByDocNo(@Header("Cookie") String sessionId, @Body BrowseENoticeByDocNoParam browseParam);

    /**
     * Neither the fixed header nor a cookie is sent, and the reply is parsed straight into
     * UpdateInfo rather than a WebResult.
     */
    @POST("Notice/Home/CheckNoticeUpdate")
    Call<UpdateInfo> checkUpdate(@Body AppVersionParam versionParam);

    /**
     * Only ordinals reach the server, so reordering or inserting constants changes the numbers it
     * gets; PersonLogin is 1.
     */
    enum LoginType {
        None,
        PersonLogin,
        CaseLogin,
        LawyerLogin,
        ServiceProviderLogin,
        CMSLogin,
        ExpertManLogin,
        LawyerClubUser,
        ExpertClubUser,
        Certificate,
        FullCMSLogin,
        FullServiceProviderLogin,
        FullLawyerClubUserLogin,
        FullExpertClubUserLogin
    }

    class LoginParam {

        public LoginParam(String userName, String organizationId, String password) {
            // userName abc with organizationId 7 gives abc@7; with a null organization the name is
            // sent alone.
            this.userName = organizationId != null ? userName + "@" + organizationId : userName;
            this.password = password;
            // serializes the still unset device info field
            this.userDeviceInfo = Service.getGson().toJson(userDeviceInfo);
        }

        public LoginParam(String nationalityCode, String organizationId, String userPassword, UserDeviceInfo userDeviceInfo) {
            this.userName = organizationId != null ? nationalityCode + "@" + organizationId : nationalityCode;
            this.password = userPassword;
            // The device info is serialized to a JSON string with the shared Gson instance and
            // sent as a string value, not as a nested object.
            this.userDeviceInfo = Service.getGson().toJson(userDeviceInfo);
        }

        /**
         * Sent under the nationalityCode key, even when it carries the @ suffix.
         */
        @SerializedName("nationalityCode")
        private String userName;

        @SerializedName("userPassword")
        private String password;

        @SerializedName("userDeviceInfo")
        private String userDeviceInfo;
    }

    class OtpParam extends LoginParam {

        public OtpParam(String username, String orgId, String password, String otp) {
            // The three-argument parent constructor builds the name in the same way.
            super(username, orgId, password);
            otpPassword = otp;
            systemName = "ENoticeServices";
        }

        @SerializedName("loginType")
        private int loginType = LoginType.PersonLogin.ordinal();

        @SerializedName("otpPassword")
        private String otpPassword;

        @SerializedName("systemName")
        private String systemName;
    }

    /**
     * Gson leaves newCount at 0 if the reply has no NewNoticeCount key.
     */
    class NewNoticeCountResponse {

        @SerializedName("NewNoticeCount")
        private int newCount;

        public int getNoticeCount() {
            return newCount;
        }

    }

    class NationalityCodeParam {
        public NationalityCodeParam(String nationalityCode) {
            this.nationalityCode = nationalityCode;
        }

        @SerializedName("nationalityCode")
        private String nationalityCode;
    }

    /**
     * Filter for notice pages; each with-method sets one key and returns this, so the calls can be
     * chained. Date strings are sent exactly as given, with no formatting here.
     */
    class SearchCriteria {

        @SerializedName("FirstViewDateFrom")
        private String firstViewDateFrom;

        @SerializedName("FirstViewDateTo")
        private String firstViewDateTo;

        @SerializedName("NoticedDocNo")
        private String noticedDocNo;

        public SearchCriteria withDocNo(String docNo) {
            this.noticedDocNo = docNo;
            return this;
        }

        public SearchCriteria withFirstViewDateFrom(String dateFrom) {
            firstViewDateFrom = dateFrom;
            return this;
        }

        public SearchCriteria withFirstViewDateTo(String dateTo) {
            firstViewDateTo = dateTo;
            return this;
        }
    }

    class ENoticePageParam {

        @SerializedName("eNotifySearchCriteria")
        private SearchCriteria searchCriteria;

        @SerializedName("pageNumber")
        private int pageNumber;

        @SerializedName("pageSize")
        private int pageSize;

        public ENoticePageParam(int pageNumber, int pageSize) {
            this.pageNumber = pageNumber;
            this.pageSize = pageSize;
        }

        /**
         * Returns this for chaining, e.g. new ENoticePageParam(1, 20).setSearchCriteria(new
         * SearchCriteria().withDocNo(no)); without this call the criteria stay null.
         */
        public ENoticePageParam setSearchCriteria(SearchCriteria criteria) {
            searchCriteria = criteria;
            return this;
        }
    }

    /**
     * Names a document both by its string DocumentId and by the int noticeId sent as
     * enotifyDocumentId, together with the signed data string.
     */
    class DownloadDocumentParam {

        @SerializedName("DocumentId")
        private String documentId;

        @SerializedName("NoticeSignedData")
        private String signedData;

        @SerializedName("enotifyDocumentId")
        private int noticeId;

        public DownloadDocumentParam(String docId, String signData, int noticeId) {
            this.documentId = docId;
            this.signedData = signData;
            this.noticeId = noticeId;
        }

        public String getDocumentId() {
            return documentId;
        }

        public String getSignedData() {
            return signedData;
        }

        public int getNoticeId() {
            return noticeId;
        }
    }

    /**
     * The int id goes as objectId and the string docId as noticedObjectId.
     */
    class NotifyENoticeVisitParam {

        public NotifyENoticeVisitParam(int id, String docId, String signedData) {
            this.id = id;
            this.docId = docId;
            this.signedData = signedData;
        }

        @SerializedName("objectId")
        private int id;

        @SerializedName("noticedObjectId")
        private String docId;

        @SerializedName("NoticeSignedData")
        private String signedData;
    }

    /**
     * Wraps one prepared string under attachmentInputDataString; nothing here builds or checks it.
     */
    class DownloadAttachmentParam {

        public DownloadAttachmentParam(String inputData) {
            this.inputData = inputData;
        }

        @SerializedName("attachmentInputDataString")
        private String inputData;
    }

    /**
     * The password goes as a JSON number, so it holds digits only and any leading zeros are not
     * kept.
     */
    class BrowseENoticeByDossierNoParam {
        public BrowseENoticeByDossierNoParam(String dossierNo, int subRow, int password) {
            this.dossierNo = dossierNo;
            this.subRow = subRow;
            this.password = password;
        }

        @SerializedName("caseNo")
        private String dossierNo;

        @SerializedName("subno")
        private int subRow;

        @SerializedName("personPassword")
        private int password;
    }

    class BrowseENoticeByDocNoParam {
        public BrowseENoticeByDocNoParam(String noticeDocNo, String date) {
            this.noticeDocNo = noticeDocNo;
            this.issueDate = date;
        }

        @SerializedName("NoticedDocNo")
        private String noticeDocNo;

        @SerializedName("IssueDate")
        private String issueDate;
    }

    class AppVersionParam {
        /**
         * The version is sent as an int under currentVersion.
         */
        public AppVersionParam(int version) {
            this.currentVersion = version;
        }

        @SerializedName("currentVersion")
        private int currentVersion;
    }

    class UserDeviceInfo {
        /**
         * osVersion is stored as its decimal string, so 33 becomes "33"; browserKindAndVersion is
         * not set here and stays null.
         */
        public UserDeviceInfo(String kindName, int osVersion, String winSize, String clientId) {
            this.osKind = kindName;
            this.osVersion = String.valueOf(osVersion);
            this.winSize = winSize;
            this.clientId = clientId;
        }

        @SerializedName("browserKindAndVersion")
        private String browserKindAndVersion;

        @SerializedName("osKind")
        private String osKind;

        @SerializedName("osVersion")
        private String osVersion;

        @SerializedName("winSize")
        private String winSize;

        @SerializedName("clientId")
        private String clientId;
    }

    /**
     * Adds a totalCount key next to a result that is a list of T.
     */
    class WebResultList<T> extends WebResult<List<T>> {
        @SerializedName("totalCount")
        private int totalCount;
    }

    /**
     * Generic reply wrapper; the type argument given at the call site tells Gson how to parse
     * result, e.g. WebResult<String> for the login calls.
     */
    class WebResult<T> {

        @SerializedName("message")
        private String message;

        @SerializedName("result")
        private T result;

        @SerializedName("returnUrl")
        private String returnUrl;

        public T getResult() {
            return result;
        }

        public String getMessage() {
            return message;
        }

        public String getReturnUrl() {
            return returnUrl;
        }
    }

    /**
     * A reply shape whose result key holds only text; no call in this interface returns it
     * directly.
     */
    class ErrorResponse {

        @SerializedName("result")
        private String result;

        public String getResult() {
            return result;
        }
    }
}
