/*
 * Base notice record, read from JSON by Gson and stored by ORMLite in the NewENotice table, keyed
 * by the server's object id. It carries a change-set number and change kind plus document
 * identifiers and signed data. Subclasses reuse its fields and copy constructor, and equals and
 * hashCode depend only on the id. getDownloadPath builds the local path of the notice document as
 * a PDF named after the document number.
 */
package com.fendenia.eblagh.service;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.fendenia.eblagh.app.Folders;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

@DatabaseTable(tableName = "NewENotice")
public class NewENotice {

    @SerializedName("ChangeSet")
    @DatabaseField(columnName = "ChangeSet", index = true)
    private long changeSet;

    /**
     * ENUM_INTEGER stores the ordinal, which matches the numbers that DataChange's JSON adapter
     * uses.
     */
    @SerializedName("Change")
    @DatabaseField(columnName = "Change", dataType = DataType.ENUM_INTEGER)
    private DataChange change;

    /**
     * id = true makes this the primary key, so the same id identifies the same row in the table
     * and the same object for equals.
     */
    @SerializedName("ObjectId")
    @DatabaseField(id = true, columnName = "ObjectId")
    private int id;

    @SerializedName("NationalityCode")
    @DatabaseField(columnName = "NationalityCode", index = true)
    private String nationalityCode;

    @SerializedName("IssueDate")
    @DatabaseField(columnName = "IssueDate")
    private String issueDate;

    @SerializedName("NoticedDocNo")
    @DatabaseField(columnName = "NoticedDocNo", index = true)
    private String docNo;

    @SerializedName("NoticedDocId")
    @DatabaseField(columnName = "NoticedDocId")
    private String docId;

    @SerializedName("NoticeSignedData")
    @DatabaseField(columnName = "NoticeSignedData")
    private String signedData;

    public NewENotice() {
    }

    /**
     * The copy leaves changeSet at 0 and change at null; call setChange afterwards when they are
     * needed.
     */
    public NewENotice(NewENotice source) {
        id = source.id;
        nationalityCode = source.nationalityCode;
        issueDate = source.issueDate;
        docNo = source.docNo;
        docId = source.docId;
        signedData = source.signedData;
    }

    public int getId() {
        return id;
    }

    public String getNationalityCode() {
        return nationalityCode;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getDocNo() {
        return docNo;
    }

    public String getDocId() {
        return docId;
    }

    public String getSignedData() {
        return signedData;
    }

    public void setChange(long changeSet, DataChange change) {
        this.changeSet = changeSet;
        this.change = change;
    }

    public String getDownloadPath(Context context) {

        return Folders.getPublicDownloadFolder(context).getAbsolutePath() +
                File.separator + "Documents" +
                File.separator + FilenameUtils.getName(getDocNo()) + ".pdf";
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof NewENotice) {
            return ((NewENotice) o).getId() == getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returning the id gives equal hash codes to objects that equals treats as equal.
        return getId();
    }

}
