/*
 * Full notice record, read from JSON by Gson and stored by ORMLite in the ENotice table. It adds
 * viewing, case, issuer and attachment details to the fields inherited from NewENotice. The copy
 * constructor copies the inherited fields through the parent's copy constructor and then this
 * class's own fields through fromNotice; ENoticeCache builds its rows this way. Equality compares
 * only the notice id.
 */
package com.fendenia.eblagh.service;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ENotice")
public class ENotice extends NewENotice {

    /**
     * The JSON key and the column name are spelled differently; each must stay as it is to keep
     * matching the server's key and the existing table column.
     */
    @SerializedName("FirrstViewDateTime")
    @DatabaseField(columnName = "FirstViewDateTime", index = true)
    private String firstViewTime;

    @SerializedName("NoticedDocCaseNo")
    @DatabaseField(columnName = "NoticedDocCaseNo")
    private String docCaseNo;

    @SerializedName("WebDateTime")
    @DatabaseField(columnName = "WebDateTime")
    private String webDateTime;

    @SerializedName("SubjectType")
    @DatabaseField(columnName = "SubjectType")
    private String subjectType;

    @SerializedName("DocumentType")
    @DatabaseField(columnName = "DocumentType")
    private String documentType;

    @SerializedName("IssuerUnitName")
    @DatabaseField(columnName = "IssuerUnitName")
    private String issuerUnitName;

    @SerializedName("IssuerUnitId")
    @DatabaseField(columnName = "IssuerUnitId")
    private String issuerUnitId;

    @SerializedName("ViewCount")
    @DatabaseField(columnName = "ViewCount")
    private int viewCount;

    /**
     * The whole array is kept in one column as JSON text by the AttachmentListType persister.
     */
    @SerializedName("AttachmentList")
    @DatabaseField(columnName = "AttachmentList", persisterClass = JsonDataTypes.AttachmentListType.class)
    private Attachment[] attachmentList;

    public ENotice() {
        super();
    }

    public ENotice(ENotice source) {
        super(source);
        fromNotice(source);
    }

    /**
     * Copies only the fields declared here and leaves the inherited ones unchanged, so on its own
     * it does not make a full copy.
     */
    public void fromNotice(ENotice source) {
        firstViewTime = source.firstViewTime;
        docCaseNo = source.docCaseNo;
        webDateTime = source.webDateTime;
        subjectType = source.subjectType;
        documentType = source.documentType;
        issuerUnitName = source.issuerUnitName;
        issuerUnitId = source.issuerUnitId;
        viewCount = source.viewCount;
        // The array reference is shared with the source, not copied, so changes to its elements
        // show in both objects.
        attachmentList = source.attachmentList;
    }

    public String getFirstViewTime() {
        return firstViewTime;
    }

    public String getDossierNo() {
        return docCaseNo;
    }

    public String getWebDateTime() {
        return webDateTime;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getIssuerUnitName() {
        return issuerUnitName;
    }

    public String getIssuerUnitId() {
        return issuerUnitId;
    }

    public int getViewCount() {
        return viewCount;
    }

    public Attachment[] getAttachmentList() {
        return attachmentList;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ENotice) {
            // Equality uses only the id; hashCode is inherited from NewENotice and returns the
            // same id, so the two stay consistent.
            return ((ENotice) o).getId() == getId();
        }
        return false;
    }

}
