/*
 * Gson model of one attachment entry of a notice. Its content type string is mapped to a known
 * file extension, which is used to build a local download path under the public download folder.
 */
package com.fendenia.eblagh.service;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.fendenia.eblagh.app.Folders;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

public class Attachment {

    public enum Type {

        /**
         * The extensions include the leading dot, so the server's content type must look like
         * ".pdf" to match.
         */
        Pdf(".pdf"),
        Jpg(".jpg"),
        Unknown("");

        private String extension;

        Type(String extension) {
            this.extension = extension;
        }

        public static Attachment.Type fromExtension(String ext) {
            for (Attachment.Type type : Attachment.Type.values()) {
                // Matching ignores case, so ".PDF" gives Pdf; any other value, including null,
                // falls through to Unknown, whose extension is empty.
                if (type.extension.equalsIgnoreCase(ext)) {
                    return type;
                }
            }
            return Unknown;
        }

        public String getExtension() {
            return extension;
        }
    }

    @SerializedName("RowNum")
    private int rowNo;

    @SerializedName("AttachmentId")
    private String id;

    @SerializedName("AttachmentTitle")
    private String title;

    @SerializedName("AttachmentType")
    private int type;

    @SerializedName("ContentType")
    private String contentType;

    @SerializedName("AttachmentSignedData")
    private String signature;

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Attachment.Type getContentType() {
        return Attachment.Type.fromExtension(contentType);
    }

    public int getRowNo() {
        return rowNo;
    }

    public String getSignature() {
        return signature;
    }

    public String getDownloadPath(Context context) {

        // FilenameUtils.getName drops any directory part of the id. For example, id "a/b" with
        // content type ".jpg" gives a file named b.jpg under Attachments, and an Unknown type adds
        // no extension.
        return Folders.getPublicDownloadFolder(context).getAbsolutePath() +
                File.separator + "Attachments" +
                File.separator + FilenameUtils.getName(getId()) + getContentType().getExtension();
    }
}
